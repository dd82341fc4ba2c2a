/*
 * Bottom sheet that lists music tracks and lets the user edit that list. onCreateView binds the
 * views, gets the shared view model and wires the adapter. The adapter's remove and play callbacks
 * write to the view model, and LiveData observers push the list, the play mode and the current
 * track back into the UI. Tracks come from a local picker dialog or from a Flutter cloud picker
 * started with request code 5. The cloud picker's JSON result is turned into Music objects on an
 * IO thread and then added on the main thread. onStart sizes the sheet to half the screen and
 * expands it.
 */
package com.welrerio.wifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.PIX01.blev2.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.PreventConfusionModels.Music;
import com.welrerio.wifi.UserControl.LocalMusicPickerDialog;
import com.welrerio.wifi.UserControl.ListPickerDialog;
import com.welrerio.wifi.WebService.NewHttp.JsonConverter;
import com.welrerio.wifi.adapter.MusicListAdapter;
import com.welrerio.wifi.viewmodel.MusicViewModel;
import com.welrerio.wifi.flutter.bean.CloudImportMusicPickerParams;
import com.welrerio.wifi.flutter.utils.FlutterUtil;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Bottom sheet that shows and edits the music list held in MusicViewModel. The view model comes
 * from the ViewModelStore of the parent fragment, not this fragment's own store, so every add,
 * remove and clear acts on that instance.
 */
public class MusicListBottomSheetFragment extends BottomSheetDialogFragment {

    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    @BindView(R.id.music_play_model)
    ImageView playModelImageView;

    @BindView(R.id.tv_music_model)
    TextView musicModelTextView;

    private Unbinder unbinder;

    private MusicViewModel viewModel;

    private MusicListAdapter adapter;


    public static MusicListBottomSheetFragment newInstance() {
        return new MusicListBottomSheetFragment();
    }

    /**
     * Handles only request code 5 with RESULT_OK, which is the cloud picker started from onClick.
     * The "content" extra is parsed as JSON holding a "musics" array of maps that carry uid, name
     * and url.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            String content = data.getStringExtra("content");
            Map map = JsonConverter.getInstance().fromJson(content, Map.class);
            MusicViewModel vm = viewModel;
            // subscribeOn puts every map step, with its blocking metadata reads, on an IO thread.
            // toList emits once with all tracks in input order, and that whole list goes to
            // addMusic in one call posted to the main looper.
            Observable.fromIterable((List<Map>) map.get("musics")).map(m -> {
                Music music = new Music();

                // The uid is stored as the title, while the display name goes into name.
                music.setTitle(m.get("uid").toString());
                music.setName(m.get("name").toString());
                music.setUrl(m.get("url").toString());
                music.setSourceFrom(Music.SourceFrom.CLOUD_LIB);

                // Reads the duration by opening the URL. On any failure the exception is caught,
                // including a null duration that makes parseLong throw, so time stays unset and
                // the track is still returned.
                MediaMetadataRetriever mr = new MediaMetadataRetriever();
                try {
                    mr.setDataSource(music.getUrl());
                    music.setTime(Long.parseLong(mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Release runs in finally so the retriever is freed whether or not extraction
                    // worked; its own errors are ignored.
                    try {
                        mr.release();
                    } catch (Exception ignore) {
                    }
                }

                return music;
            }).toList()
                    .subscribeOn(Schedulers.io())
                    .subscribe(musics -> new Handler(Looper.getMainLooper()).post(() ->
                            vm.addMusic(new ArrayList<>(musics))));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_bottomsheet_music_list, container, false);


        // Binding must happen before setupRecycler, which uses recyclerView. It is undone in onDestroyView.
        unbinder = ButterKnife.bind(this, view);

        ViewModelProvider.AndroidViewModelFactory factory = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().getApplication());
        // getParentFragment() must be non-null, so this sheet has to be shown from a fragment's
        // child FragmentManager; otherwise this line throws NullPointerException.
        viewModel = new ViewModelProvider(getParentFragment().getViewModelStore(), factory).get(MusicViewModel.class);


        setupRecycler();


        // Must follow setupRecycler. The adapter::submitList and adapter::setCurrentMusic
        // references are bound when observe is called, so a null adapter would throw here.
        observeViewModel();


        return view;
    }

    private void observeViewModel() {
        // Observers are tied to the view lifecycle, so they stop at onDestroyView and register
        // afresh on each new view.
        viewModel.musicList.observe(getViewLifecycleOwner(), adapter::submitList);
        viewModel.playModel.observe(getViewLifecycleOwner(), this::updatePlayModeUi);
        viewModel.currentMusic.observe(getViewLifecycleOwner(), adapter::setCurrentMusic);
    }

    private void setupRecycler() {
        adapter = new MusicListAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setItemListener(new MusicListAdapter.MusicItemListener() {
            @Override
            public void onRemove(Music data) {
                viewModel.removeMusic(data);
            }

            @Override
            public void onPlay(Music data) {
                // The flag is set before setValue, which notifies active observers synchronously,
                // so any observer that reads fallbackUsed already sees it true.
                viewModel.fallbackUsed = true;
                viewModel.currentMusic.setValue(data);
            }
        });
    }

    // Mode 2 is random play, 3 is single loop, anything else is list loop.
    private void updatePlayModeUi(Integer mode) {
        // mode must be non-null, because switching on an Integer unboxes it.
        switch (mode) {
            case 2:
                playModelImageView.setImageResource(R.drawable.music_list_random_blue);
                musicModelTextView.setText(R.string.str_random_play);
                break;
            case 3:
                playModelImageView.setImageResource(R.drawable.music_sing_cycle_blue);
                musicModelTextView.setText(R.string.str_single_cycle);
                break;
            default:
                playModelImageView.setImageResource(R.drawable.music_list_cycle_blue);
                musicModelTextView.setText(R.string.str_list_loop);
                break;
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this call recyclerView, playModelImageView and musicModelTextView are null, so
        // nothing may touch them until the next onCreateView binds again.
        unbinder.unbind();


    }

    /**
     * One handler serves all four views. The generated binding forwards each click here, and the
     * view id picks the action.
     */
    @OnClick({R.id.music_play_model, R.id.btn_close, R.id.btn_music_add, R.id.music_delete_all})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_close:
                dismiss();

                break;
            case R.id.btn_music_add:

                ListPickerDialog listPickerDialog = new ListPickerDialog(requireActivity()) {
                    @Override
                    public void onItemSelected(int position, ListValueItem item) {
                        // Positions match the order of the items built below: 0 is local and 1 is
                        // the cloud library.
                        if (position == 0) {
                            new LocalMusicPickerDialog(requireActivity(), new LocalMusicPickerDialog.OnPickerSelectMusicListener() {

                                @Override
                                public void OnPickerSelectMusic(ArrayList<Music> musics) {
                                    // Local picks go straight to the view model on the calling
                                    // thread, with no duration lookup.
                                    viewModel.addMusic(musics);
                                }
                            }, false).show();
                        } else if (position == 1) {
                            CloudImportMusicPickerParams entity = new CloudImportMusicPickerParams(Collections.emptyList());

                            Intent i = FlutterUtil.createFlutterPickerIntent(requireActivity(), FlutterUtil.ROUTE_CLOUD_IMPORT_MUSIC_PICK, entity);

                            // Started from this fragment rather than from the activity, so the
                            // result arrives in this fragment's onActivityResult.
                            MusicListBottomSheetFragment.this.startActivityForResult(i, 5);


                        }
                    }
                };
                ArrayList<ListValueItem> list = new ArrayList<ListValueItem>();
                list.add(new ListValueItem(0, getString(R.string.str_music_select_local)));
                list.add(new ListValueItem(1, getString(R.string.str_music_select_cloud_lib)));
                listPickerDialog.setItems(list);
                listPickerDialog.showPopup(recyclerView);

                break;
            case R.id.music_delete_all:

                // Clearing needs confirmation: only the OK button runs onClearConfirmed, and
                // Cancel just closes the dialog.
                new AlertDialog.Builder(requireActivity())
                        .setMessage(R.string.str_sure_clear_music_list)
                        .setPositiveButton(android.R.string.ok, (d, w) -> onClearConfirmed(d, w))
                        .setNegativeButton(R.string.str_cancel, (dd, ww) -> dd.dismiss())
                        .show();


                break;
            case R.id.music_play_model:
                // The icon and label do not change here; they are updated only by the playModel
                // observer through updatePlayModeUi.
                viewModel.switchPlayMode();

                break;
        }
    }

    /**
     * Clears through the view model, then closes the confirm dialog and then the sheet itself.
     */
    private void onClearConfirmed(DialogInterface dialog, int which) {
        viewModel.clearUserMusic();
        dialog.dismiss();
        dismiss();

    }

    @Override
    public void onStart() {
        super.onStart();
        // requireDialog throws if there is no dialog. The container is looked up by the Material
        // library's design_bottom_sheet id.
        FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) requireDialog()).getDelegate().findViewById(R.id.design_bottom_sheet);
        if (null != bottomSheet) {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
            int windowHeight = requireContext().getResources().getDisplayMetrics().heightPixels;
            // Integer division gives half the screen height, for example 2401 px gives 1200 px.
            // The same value is passed to the behavior's peek height.
            layoutParams.height = windowHeight / 2;
            bottomSheet.setLayoutParams(layoutParams);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(layoutParams.height);

            // With the height fixed at half the screen and the state set to expanded, the sheet
            // opens at exactly that height.
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }


}
