/*
 * Drives a screen that plays local or cloud music and turns it into light colors on connected
 * devices. The fragment owns a MusicPlayer and a fragment-scoped MusicViewModel. It feeds the
 * player from LiveData observers and sends button, menu and color-list actions to the view model
 * or the player. A private Handler loops message 4, which picks a random color from the view
 * model's list, pushes it to playStatus and reschedules itself. onCreateView must run before any
 * observer or click callback, because they use the player, adapter and views it creates. onStop
 * starts MusicService while the player is in state 1, and onStart and onDestroyView stop it;
 * permission and picker results come back through request codes 1, 110 and 5.
 */
package com.welrerio.wifi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import core.util.format.TimeFormatter;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.AppLog;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.MusicStyle;
import com.welrerio.wifi.Model.PreventConfusionModels.Music;
import com.welrerio.wifi.Model.PreventConfusionModels.MusicColor;
import com.welrerio.wifi.Record.MusicPlayer;
import com.welrerio.wifi.Record.MusicService;
import com.welrerio.wifi.UserControl.LocalMusicPickerDialog;
import com.welrerio.wifi.UserControl.ListPickerDialog;
import com.welrerio.wifi.UserControl.RgbColorPopup;
import com.welrerio.wifi.WebService.NewHttp.JsonConverter;
import com.welrerio.wifi.adapter.MusicColorAdapter;
import com.welrerio.wifi.viewmodel.MusicViewModel;
import com.welrerio.wifi.flutter.bean.CloudImportMusicPickerParams;
import com.welrerio.wifi.flutter.utils.FlutterUtil;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public class FragmentMusic2 extends BaseFragment {

    /**
     * Created in setupViews and set to null in onDestroyView. Delayed tasks posted to the app-wide
     * handler test it for null before use.
     */
    private MusicPlayer musicPlayer;
    private Unbinder unbinder;
    @BindView(R.id.tv_unable)
    TextView tvUnable;

    @BindView(R.id.ll_unable)
    LinearLayout llUnable;

    @BindView(R.id.tv_current_m)
    TextView currentTimeTextView;
    @BindView(R.id.tv_max_m)
    TextView maxTimeTextView;
    @BindView(R.id.tvMusicName)
    TextView musicNameTextView;
    @BindView(R.id.btnMusicMode)
    Button musicModeButton;
    @BindView(R.id.sb_m_s)
    SeekBar mSeekBar;
    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;
    @BindView(R.id.btnMusicStyle)
    Button musicStyleButton;
    @BindView(R.id.tvMusicTime)
    TextView musicInstructionTextView;
    @BindView(R.id.ivMusicPlayModel)
    ImageView playModelImageView;
    @BindView(R.id.btn_music_state)
    ImageView playStateButton;
    @BindView(R.id.control_root)
    View controlRootView;
    @BindView(R.id.btn_add_music)
    Button addMusicButton;

    private MusicViewModel viewModel;
    private MusicColorAdapter adapter;
    /**
     * Last value passed to setUserVisibleHint. applyPlayMode sends brightness to the devices only
     * while this is true.
     */
    private boolean userVisible2 = false;
    /**
     * Set only in onCreateView. setUserVisibleHint reads viewModel only once this is true.
     */
    private boolean viewCreated = false;
    /**
     * Shared by the auto-change handler for both the color index and the delay.
     */
    private Random random = new Random();
    private Observer<Music> musicObserver = this::onMusicUpdated;

    /**
     * The handler is built here, so it exists before onCreateView and setUserVisibleHint can use
     * it. It binds to the constructing thread's Looper, and requireNonNull throws if that thread
     * has none.
     */
    public FragmentMusic2() {
        handler = new Handler(Objects.requireNonNull(Looper.myLooper())) {
            @Override
            public void handleMessage(Message msg) {
                // Message 4 is the only one handled. It is the auto color change tick queued by
                // updateStyleText and scheduleNextAutoChange, and each tick queues the next one.
                if (msg.what == 4) {
                    MusicStyle musicStyle = viewModel.musicStyle.getValue();
                    List<MusicColor> colors = viewModel.colorList.getValue();
                    if (colors != null && !colors.isEmpty()) {
                        Log.i("FragmentMusic2", "handleMessage: " + colors.size());
                        // Index is uniform over the list; with 3 colors it is 0, 1 or 2. An empty
                        // or unset list skips the color push but still reschedules.
                        MusicColor color = colors.get(random.nextInt(colors.size()));
                        viewModel.playStatus.setValue(color.getRGB());
                    }

                    // The delay stays 2 s while all devices are connected. Otherwise ROCK gives 0
                    // or 1 s, DEFAULT gives 0 to 4 s, and any other style, null included, gives 0
                    // to 9 s. Example: DEFAULT with nextInt(5) returning 3 schedules the next tick
                    // at 3000 ms; a result of 0 runs it at once.
                    int sec = 2;
                    if (!getTabActivity().isAllConnected()) {
                        if (musicStyle == MusicStyle.ROCK) {
                            sec = random.nextInt(2);
                        } else if (musicStyle == MusicStyle.DEFAULT) {
                            sec = random.nextInt(5);
                        } else {
                            sec = random.nextInt(10);
                        }
                    }
                    scheduleNextAutoChange(sec * 1000);
                }
            }
        };

    }

    private Handler handler;

    /**
     * An empty list shows only the add button, and a non-empty list shows only the player
     * controls. The list must not be null.
     */
    private void updateEmptyState(ArrayList list) {
        addMusicButton.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        controlRootView.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Every style update also queues a tick after one second. A null style leaves the button text
     * as it was.
     */
    private void updateStyleText(MusicStyle style) {
        handler.sendEmptyMessageDelayed(4, 1000);
        if (style == MusicStyle.CLASSICAL) {
            musicStyleButton.setText(R.string.music_classical);
        } else if (style == MusicStyle.DEFAULT) {
            musicStyleButton.setText(R.string.music_normal);
        } else if (style == MusicStyle.ROCK) {
            musicStyleButton.setText(R.string.music_rock);
        }
    }

    /**
     * Modes 0 to 3 each get a label, and any other value keeps the old text.
     */
    private void onPlayModeChanged(Integer mode) {
        switch (mode) {
            case 0:
                musicModeButton.setText(R.string.txt_breathe);
                break;
            case 1:
                musicModeButton.setText(R.string.txt_gradual);
                break;
            case 2:
                musicModeButton.setText(R.string.txt_transition);
                break;
            case 3:
                musicModeButton.setText(R.string.txt_Strobe);
                break;
        }
        if (musicPlayer == null) {
            return;
        }
        // Visualization is paused, the mode is applied at 200 ms, and visualization resumes at 300
        // ms, so the mode switch happens while no visualization output is running. The tasks go to
        // the app-wide handler, which is not cleared in onDestroyView. That is why each task
        // checks musicPlayer for null, which onDestroyView sets.
        musicPlayer.setVisualizeEnabled(false);
        App.getHandler().postDelayed(() -> applyPlayMode(mode), 200);
        App.getHandler().postDelayed(this::resumePlayer, 300);
    }

    /**
     * Runs 200 ms after the mode change.
     */
    private void applyPlayMode(Integer mode) {
        if (musicPlayer == null) {
            return;
        }
        if (userVisible2) {
            getTabActivity().sendBrightnessOnly(mode, false);
        }
        musicPlayer.setMode(mode);
    }

    private void resumePlayer() {
        if (musicPlayer == null) {
            return;
        }
        musicPlayer.setVisualizeEnabled(true);
    }

    /**
     * Mode 2 shows the random icon and 3 the single-cycle icon. Mode 1 and every other value fall
     * back to the list-cycle icon.
     */
    private void updatePlayModeIcon(Integer mode) {
        switch (mode) {
            case 2:
                playModelImageView.setImageResource(R.drawable.music_list_random);
                break;
            case 3:
                playModelImageView.setImageResource(R.drawable.music_sing_cycle);
                break;
            case 1:
            default:
                playModelImageView.setImageResource(R.drawable.music_list_cycle);
                break;
        }
    }

    /**
     * Click handler for the text in the remote-only overlay; the view argument is not read.
     */
    private void openFaqPage(View view) {
        getTabActivity().openUrl("http://help.example:8089/wifi/faqLocalOffline?webType=Android&appFrom=DEMO01");
    }

    /**
     * Menu keys 0, 1 and 2 map to CLASSICAL, DEFAULT and ROCK. The enum's name string goes to the
     * view model, whose musicStyle observer then calls updateStyleText. Any other key is ignored.
     */
    private void showStyleMenu(View view) {
        ListPickerDialog dialog = new ListPickerDialog(activity) {
            @Override
            public void onItemSelected(int key, ListValueItem value) {
                MusicStyle style;
                switch (key) {
                    case 0:
                        style = MusicStyle.CLASSICAL;
                        break;
                    case 1:
                        style = MusicStyle.DEFAULT;
                        break;
                    case 2:
                        style = MusicStyle.ROCK;
                        break;
                    default:
                        return;
                }
                viewModel.setMusicStyle(style.name());
            }

        };
        ArrayList<ListValueItem> list = new ArrayList<>();
        list.add(new ListValueItem(0, getString(R.string.music_classical)));
        list.add(new ListValueItem(1, getString(R.string.music_normal)));
        list.add(new ListValueItem(2, getString(R.string.music_rock)));
        dialog.setItems(list);
        dialog.showPopup(mRecyclerView);
    }

    /**
     * The key is passed through unchanged, so keys 0 to 3 line up with the labels set in
     * onPlayModeChanged.
     */
    private void showModeMenu(View view) {
        ListPickerDialog dialog = new ListPickerDialog(activity) {
            @Override
            public void onItemSelected(int key, ListValueItem value) {
                viewModel.setMusicMode(key);
            }
        };
        ArrayList<ListValueItem> list = new ArrayList<>();
        list.add(new ListValueItem(0, getString(R.string.txt_breathe)));
        list.add(new ListValueItem(1, getString(R.string.txt_gradual)));
        list.add(new ListValueItem(2, getString(R.string.txt_transition)));
        list.add(new ListValueItem(3, getString(R.string.txt_Strobe)));
        dialog.setItems(list);
        dialog.showPopup(mRecyclerView);
    }

    /**
     * Registered with observeForever, so it can run while the fragment is hidden, until
     * onDestroyView removes it.
     */
    private void onMusicUpdated(Music music) {
        showMusicInfo(music);
    }

    /**
     * Callback of the confirm dialog shown after a denied permission. Only a true argument opens
     * this app's system details screen, built from its package name.
     */
    private void openAppSettings(boolean granted) {
        if (granted) {
            Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.setData(Uri.parse("package:" + App.getInstance().packageName));
            startActivity(localIntent);
        }
    }

    private void requestPermissionsAndPlay() {
        // Below API 23 this method does nothing. On API 23 and higher, a status of 0 is
        // PERMISSION_GRANTED. Request code 110 is handled in onRequestPermissionsResult, which
        // calls back here once both permissions are granted.
        if (Build.VERSION.SDK_INT >= 23) {
            String[] permissions = {"android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE"};
            int recordStatus = activity.checkSelfPermission("android.permission.RECORD_AUDIO");
            int writeStatus = activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
            if (recordStatus != 0 || writeStatus != 0) {
                requestPermissions(permissions, 110);
                return;
            }
            // Reached only when both permissions already report 0.
            musicPlayer.play();
        }
    }

    /**
     * Passing null clears every message and callback queued on this handler, so after the call
     * exactly one tick is pending.
     */
    private void scheduleNextAutoChange(int delayMillis) {
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessageDelayed(4, delayMillis);
    }

    /**
     * A null item shows the no-music text and is still handed to the player. fallbackUsed is set
     * by the next and previous buttons and by player state 5. It is read here so that only a track
     * change caused by those starts playback, and it is cleared right after.
     */
    private void showMusicInfo(Music item) {
        if (item == null) {
            musicNameTextView.setText(R.string.str_no_add_music);
        } else {
            musicNameTextView.setText(item.getName());
        }

        musicPlayer.setMusic(item);
        if (viewModel.fallbackUsed) {
            Log.i("FragmentMusic2", "playMusic");
            requestPermissionsAndPlay();
            viewModel.fallbackUsed = false;
        }
    }

    /**
     * Shown through the child fragment manager, tagged with the dialog's simple class name.
     */
    private void showMusicListSheet() {
        DialogFragment dialogFragment = MusicListBottomSheetFragment.newInstance();
        dialogFragment.show(getChildFragmentManager(), dialogFragment.getClass().getSimpleName());
    }

    /**
     * Below API 23 this method shows nothing.
     */
    private void showAddMusicMenu() {
        if (Build.VERSION.SDK_INT >= 23) {
            String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
            int writeStatus = activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
            if (writeStatus != 0) {
                // Request code 1 is handled in onRequestPermissionsResult, which reopens this menu
                // once the permission is granted.
                requestPermissions(permissions, 1);
                return;
            }

            ListPickerDialog dialog = new ListPickerDialog(activity) {
                // Forwards the tracks chosen in the local picker to the view model.
                private void addMusicList(ArrayList list) {
                    viewModel.addMusic(list);
                }

                @Override
                public void onItemSelected(int key, ListValueItem value) {
                    if (key == 0) {
                        LocalMusicPickerDialog dialog1 = new LocalMusicPickerDialog(FragmentMusic2.this.activity, list -> addMusicList(list), false);
                        dialog1.show();
                    } else if (key == 1) {
                        // The cloud picker is opened with an empty parameter list.
                        CloudImportMusicPickerParams pickerParams = new CloudImportMusicPickerParams(Collections.emptyList());
                        Intent intent = FlutterUtil.createFlutterPickerIntent(FragmentMusic2.this.requireActivity(), FlutterUtil.ROUTE_CLOUD_IMPORT_MUSIC_PICK, pickerParams);
                        // Request code 5 is handled in onActivityResult.
                        FragmentMusic2.this.startActivityForResult(intent, 5);
                    }
                }
            };
            ArrayList<ListValueItem> list = new ArrayList<>();
            list.add(new ListValueItem(0, getString(R.string.str_music_select_local)));
            list.add(new ListValueItem(1, getString(R.string.str_music_select_cloud_lib)));

            dialog.setItems(list);
            dialog.showPopup(mRecyclerView);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 5 with RESULT_OK is handled. The "content" extra is JSON whose
        // "musics" entry is a list of maps with "uid", "name" and "url" keys. Each map becomes a
        // Music marked CLOUD_LIB, with uid as title.
        if (requestCode == 5) {
            if (resultCode == Activity.RESULT_OK) {
                String content = data.getStringExtra("content");
                List<Map<String, Object>> musicList = (List) JsonConverter.getInstance().fromJson(content, Map.class).get("musics");
                Observable.fromIterable(musicList).map(item -> {
                    Music music = new Music();
                    music.setTitle(item.get("uid").toString());
                    music.setName(item.get("name").toString());
                    music.setUrl(item.get("url").toString());
                    music.setSourceFrom(Music.SourceFrom.CLOUD_LIB);
                    // Reading metadata opens the remote URL, so the whole chain is subscribed on
                    // the io scheduler. If reading or parsing fails, the track keeps no time but
                    // stays in the list; errors from release are ignored.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(music.getUrl());
                        music.setTime(Long.parseLong(retriever.extractMetadata(9)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            retriever.release();
                        } catch (Exception e) {
                        }
                    }
                    return music;
                }).toList().subscribeOn(Schedulers.io()).subscribe(musics -> App.getHandler().post(() -> {
                    ArrayList<Music> addList = new ArrayList<>(musics);
                    viewModel.addMusic(addList);
                }), Throwable::printStackTrace);
            }
        }
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        AppLog.log("FragmentMusic2", "  onCreateView");
        // The order matters. setupViews needs viewModel to build the player. bindViewModel needs
        // the adapter and player, because its observers call onMusicListChanged and showMusicInfo.
        // loadState comes last so the observers are in place when the values arrive.
        View view = inflater.inflate(R.layout.fragment_music2, container, false);
        unbinder = ButterKnife.bind(this, view);
        bindViews(view);
        ViewModelProvider.AndroidViewModelFactory factory = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().getApplication());
        // Scoped to this fragment's own ViewModelStore, so it is not shared with the activity or
        // other fragments.
        viewModel = new ViewModelProvider(this.getViewModelStore(), factory).get(MusicViewModel.class);
        viewCreated = true;
        setupViews();
        bindViewModel();
        viewModel.loadState();
        return view;
    }

    /**
     * The fragment has no generated binder, so ButterKnife.bind leaves its fields empty; the
     * annotated views and clicks are bound here instead.
     */
    private void bindViews(View view) {
        tvUnable = view.findViewById(R.id.tv_unable);
        llUnable = view.findViewById(R.id.ll_unable);
        currentTimeTextView = view.findViewById(R.id.tv_current_m);
        maxTimeTextView = view.findViewById(R.id.tv_max_m);
        musicNameTextView = view.findViewById(R.id.tvMusicName);
        musicModeButton = view.findViewById(R.id.btnMusicMode);
        mSeekBar = view.findViewById(R.id.sb_m_s);
        mRecyclerView = view.findViewById(R.id.recyclerView);
        musicStyleButton = view.findViewById(R.id.btnMusicStyle);
        musicInstructionTextView = view.findViewById(R.id.tvMusicTime);
        playModelImageView = view.findViewById(R.id.ivMusicPlayModel);
        playStateButton = view.findViewById(R.id.btn_music_state);
        controlRootView = view.findViewById(R.id.control_root);
        addMusicButton = view.findViewById(R.id.btn_add_music);
        for (int id : new int[]{R.id.btn_music_state, R.id.btn_add_music, R.id.btn_music_previous,
                R.id.btn_music_next, R.id.btn_music_play_model, R.id.btn_music_list}) {
            view.findViewById(id).setOnClickListener(this::onClick);
        }
    }

    /**
     * Every observer except currentMusic is tied to the view lifecycle and ends with the view.
     */
    private void bindViewModel() {
        viewModel.colorList.observe(this.getViewLifecycleOwner(), list -> {
            onMusicListChanged(list);
        });
        viewModel.musicList.observe(this.getViewLifecycleOwner(), list -> {
            updateEmptyState(list);
        });
        // The observer is kept in a field so the same instance can be passed to the removal call
        // in onDestroyView.
        viewModel.currentMusic.observeForever(musicObserver);
        viewModel.musicStyle.observe(this.getViewLifecycleOwner(), style -> {
            updateStyleText(style);
        });
        viewModel.musicMode.observe(this.getViewLifecycleOwner(), mode -> {
            onPlayModeChanged(mode);
        });
        viewModel.playModel.observe(this.getViewLifecycleOwner(), mode -> {
            updatePlayModeIcon(mode);
        });
        // The progress text is set on the view as is.
        viewModel.progressText.observe(this.getViewLifecycleOwner(), musicInstructionTextView::setText);
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroyView() {
        // Must be removed by hand, since observeForever is not tied to any lifecycle.
        viewModel.currentMusic.removeObserver(musicObserver);
        AppLog.log("FragmentMusic2", "  onDestroyView");
        // Stops the tick loop before the player is released. Setting musicPlayer to null also
        // makes the tasks still queued by onPlayModeChanged return early.
        handler.removeCallbacksAndMessages(null);
        if (musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer = null;
        }
        unbinder.unbind();
        Intent intent = new Intent(App.getInstance(), MusicService.class);
        App.getInstance().stopService(intent);
        super.onDestroyView();
    }

    /**
     * The adapter listener takes three color actions. Add builds a MusicColor from the popup's RGB
     * values. A long press offers a delete item only, key 0. A tap edits the color at the tapped
     * index.
     */
    private void setupViews() {
        adapter = new MusicColorAdapter();
        mRecyclerView.setAdapter(adapter);
        adapter.setListener(new MusicColorAdapter.ColorActionListener() {

            @Override
            public void onAddColor() {
                RgbColorPopup popup = new RgbColorPopup(activity) {
                    @Override
                    public void onColorConfirm(int red, int green, int blue) {
                        MusicColor pick = new MusicColor();
                        pick.red = red;
                        pick.green = green;
                        pick.blue = blue;
                        viewModel.addColor(pick);
                    }
                };
                popup.setLightVisibility(View.GONE);
                popup.showPopup(mRecyclerView);
            }

            @Override
            public void onColorLongPress(MusicColor item) {
                ListPickerDialog listPicker = new ListPickerDialog(activity) {
                    @Override
                    public void onItemSelected(int key, ListValueItem value) {
                        if (key == 0) {
                            viewModel.removeColor(item);
                        }
                    }
                };
                ArrayList<ListValueItem> listValueItems = new ArrayList<>();
                listValueItems.add(new ListValueItem(0, getString(R.string.txt_delete)));
                listPicker.setItems(listValueItems);
                listPicker.showPopup(mRecyclerView);
            }

            @Override
            public void onColorSelected(int item) {
                RgbColorPopup popup = new RgbColorPopup(activity) {
                    @Override
                    public void onColorConfirm(int red, int green, int blue) {
                        viewModel.updateColor(item, red, green, blue);
                    }
                };
                // The index comes from the adapter and is used to read the current color into the
                // popup. colorList must already hold a value at that point.
                MusicColor rgb1 = viewModel.colorList.getValue().get(item);
                popup.setColor(rgb1.getRGB());
                popup.setLightVisibility(View.GONE);
                popup.showPopup(mRecyclerView);
            }
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking happens only when the thumb is released, using the same units the player
                // reports in onProgress.
                musicPlayer.seekTo(seekBar.getProgress());
            }
        });
        // The player is given the connection state as it was when the view was created.
        musicPlayer = new MusicPlayer(getTabActivity(), viewModel, getTabActivity().isAllConnected());
        musicPlayer.setListener(new MusicPlayer.PlaybackCallback() {
            @Override
            public void onProgress(int current, int duration) {
                mSeekBar.setProgress(current);
                mSeekBar.setMax(duration);
                // Both times are formatted with TimeFormatter on every progress callback.
                maxTimeTextView.setText(TimeFormatter.formatTime(duration));
                currentTimeTextView.setText(TimeFormatter.formatTime(current));
            }

            @Override
            public void onState(int state) {
                // State 1 is treated as playing here and in setUserVisibleHint and onStop, and the selected button
                // is what makes the next click pause. State 5 advances to the next track and marks
                // it to auto-play. State 3 only shows an error.
                switch (state) {
                    case 1:
                        playStateButton.setSelected(true);
                        break;
                    case 4:
                        playStateButton.setSelected(false);
                        break;
                    case 2:
                        playStateButton.setSelected(false);
                        break;
                    case 5: {
                        viewModel.fallbackUsed = true;
                        viewModel.playNext();
                        break;
                    }
                    case 3:
                        activity.showToastResource(R.string.str_play_music_error);
                        break;
                }
            }
        });
        musicStyleButton.setOnClickListener(this::showStyleMenu);
        musicModeButton.setOnClickListener(this::showModeMenu);
        // With all devices connected, the style button is hidden but keeps its layout space, the
        // mode button is shown, and pending ticks are dropped. Otherwise both keep their layout
        // visibility.
        if (getTabActivity().isAllConnected()) {
            musicStyleButton.setVisibility(View.INVISIBLE);
            musicModeButton.setVisibility(View.VISIBLE);
            handler.removeCallbacksAndMessages(null); // 停止自动切换
        }
        // The first device that is remote-only shows the overlay with its FAQ link, and the loop
        // stops there.
        for (BaseDeviceInfo device : getTabActivity().getDevices()) {
            if (device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
                tvUnable.setOnClickListener(this::openFaqPage);
                // swallow clicks so the overlay blocks the controls beneath it
                llUnable.setOnClickListener(view -> {});
                llUnable.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * The same list goes to the adapter for display and to the player as its color set.
     */
    private void onMusicListChanged(List list) {
        adapter.submitList(list);
        musicPlayer.setColors(list);
    }

    /**
     * This can run before onCreateView, so viewModel is read only once viewCreated is true. If the
     * view exists but musicMode has no value yet, the method returns before scheduling a tick or
     * changing auto stop query.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Log.i("FragmentMusic2", new StringBuilder().append("setUserVisibleHint: ").append(isVisibleToUser ? "true" : "false").toString());
        userVisible2 = isVisibleToUser;
        if (!isVisibleToUser) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null); // 停止自动切换
            }
            // Pauses only when the player reports state 1.
            if (musicPlayer != null && musicPlayer.getState() == 1) {
                musicPlayer.pause();
            }
        } else {
            if (viewCreated) {
                if (viewModel.musicMode.getValue() == null) {
                    return;
                }
                getTabActivity().sendBrightnessOnly(viewModel.musicMode.getValue(), false);
            }
            if (handler != null) {
                // Restarts the color loop one second after the fragment becomes visible.
                scheduleNextAutoChange(1000);
            }
            if (getTabActivity() != null) {
                getTabActivity().setAutoStopQuery(false);
            }
        }
        // The base class is updated only after this fragment's own handling.
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Bound by hand in bindViews as well. Next and previous set fallbackUsed, so the currentMusic
     * update they cause starts playback in showMusicInfo. The state button is selected only while
     * onState last reported 1, so a selected button pauses and an unselected one asks for
     * permissions and plays.
     */
    @OnClick({
            R.id.btn_music_state,
            R.id.btn_add_music,
            R.id.btn_music_previous,
            R.id.btn_music_next,
            R.id.btn_music_play_model,
            R.id.btn_music_list,
    })
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_add_music:
                showAddMusicMenu();
                break;
            case R.id.btn_music_list:
                showMusicListSheet();
                break;
            case R.id.btn_music_play_model:
                viewModel.switchPlayMode();
                break;
            case R.id.btn_music_previous:
                viewModel.fallbackUsed = true;
                viewModel.playPrevious();
                break;
            case R.id.btn_music_next:
                viewModel.fallbackUsed = true;
                viewModel.playNext();
                break;
            case R.id.btn_music_state:
                if (view.isSelected()) {
                    musicPlayer.pause();
                } else {
                    requestPermissionsAndPlay();
                }
                break;
        }
    }

    /**
     * Stops MusicService each time the fragment starts, so playback is driven by this fragment's
     * player while it is on screen.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.i("FragmentMusic2", "onStart: ");
        getTabActivity().setAutoStopQuery(false);
        App.getInstance().stopService(new Intent(App.getInstance(), MusicService.class));
    }

    /**
     * Acts only when the player is in state 1. It records the device type as 1 for a bulb tab
     * activity and 2 for an RGB one, or leaves it as it was for any other activity. It then starts
     * MusicService with the start-app-control extra.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (musicPlayer.getState() == 1) {
            if (activity instanceof ActivityTabForBulb) {
                App.getInstance().musicDeviceType = 1;
            } else if (activity instanceof ActivityTabForRGB) {
                App.getInstance().musicDeviceType = 2;
            }
            Intent intent = new Intent(App.getInstance(), MusicService.class);
            intent.putExtra("INTENT_FLAG_KEY", "INTENT_START_APP_CONTROL");
            App.getInstance().startService(intent);
        }
    }

    /**
     * Code 1 reopens the add-music menu if its single permission was granted. Code 110 retries
     * requestPermissionsAndPlay, which checks both permissions again, when both results are
     * granted. In any other case the rationale check uses WRITE_EXTERNAL_STORAGE for code 1 and
     * RECORD_AUDIO otherwise. When that check returns false, as after a permanent denial, a dialog
     * offers the app settings.
     */
    @Override // androidx.fragment.app.Fragment
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = false;
        if (requestCode != 1) {
            if (requestCode == 110) {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    requestPermissionsAndPlay();
                    granted = true;
                }
            }
        } else if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showAddMusicMenu();
            granted = true;
        }
        if (!granted) {
            if (!shouldShowRequestPermissionRationale(requestCode == 1 ? "android.permission.WRITE_EXTERNAL_STORAGE" : "android.permission.RECORD_AUDIO")) {
                String title = getString(R.string.permission_apply);
                String message = getString(R.string.apply_permission_message);
                activity.showConfirmDialog(title, message, this::openAppSettings);
            }
        }
    }
}
