/*
 * Lets the user pick tracks from the phone's music, ticked by row position. The list is loaded
 * once, when the dialog is built, and is not changed afterwards, so a position keeps pointing at
 * the same track. Tapping a row flips its position in the set, and the adapter draws ticks from
 * that set. Confirm collects the ticked tracks, closes the dialog and then hands the tracks to the
 * listener.
 */
package com.welrerio.wifi.UserControl;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Model.MusicLoader;
import com.welrerio.wifi.Model.PreventConfusionModels.Music;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Lists the music on the phone, from the media store, to pick tracks from: one track with
 * singleChoice, else any number. Confirm reports the ticked tracks in list order.
 */
public class LocalMusicPickerDialog extends Dialog {
    private final OnPickerSelectMusicListener listener;
    private final boolean singleChoice;
    private final ArrayList<Music> musics;
    /**
     * Positions index musics; they stay valid because musics is loaded once and never replaced.
     */
    private final HashSet<Integer> checkedPositions = new HashSet<>();
    private final MusicAdapter adapter = new MusicAdapter();

    public interface OnPickerSelectMusicListener {
        void OnPickerSelectMusic(ArrayList<Music> musics);
    }

    public LocalMusicPickerDialog(Context context, OnPickerSelectMusicListener listener, boolean singleChoice) {
        super(context);
        this.listener = listener;
        this.singleChoice = singleChoice;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_local_music_picker);
        // Loaded in the constructor, on the thread that builds the dialog; tracks added later
        // appear only in a new dialog.
        musics = MusicLoader.getMusics(context);
        ListView listView = findViewById(R.id.dialog_local_music_picker_listView);
        // With no music found, the list shows this view instead of rows.
        listView.setEmptyView(findViewById(R.id.dialog_local_music_picker_tvEmpty));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> toggle(position));
        findViewById(R.id.dialog_local_music_picker_btnCancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.dialog_local_music_picker_btnConfirm).setOnClickListener(v -> onConfirmClick());
    }

    private void toggle(int position) {
        // In single choice, with row 2 ticked, tapping row 5 clears the set and ticks 5, leaving
        // {5}. Tapping 5 again unticks it, leaving nothing ticked, so confirm can report an empty
        // list.
        if (!checkedPositions.remove(position)) {
            if (singleChoice) {
                checkedPositions.clear();
            }
            checkedPositions.add(position);
        }
        adapter.notifyDataSetChanged();
    }

    private void onConfirmClick() {
        ArrayList<Music> selected = new ArrayList<>();
        // Walking positions in order gives the listener the tracks in list order, not in tap
        // order.
        for (int i = 0; i < musics.size(); i++) {
            if (checkedPositions.contains(i)) {
                selected.add(musics.get(i));
            }
        }
        // Closes first, so the listener runs with the dialog already dismissed.
        dismiss();
        listener.OnPickerSelectMusic(selected);
    }

    private class MusicAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return musics.size();
        }

        @Override
        public Music getItem(int position) {
            return musics.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row gets its name, singer and tick set again, so nothing stale remains
            // from another position.
            View view = convertView != null ? convertView
                    : View.inflate(getContext(), R.layout.list_item_local_music, null);
            Music music = musics.get(position);
            ((TextView) view.findViewById(R.id.list_item_local_music_tvName)).setText(music.getName());
            ((TextView) view.findViewById(R.id.list_item_local_music_tvSinger)).setText(music.getSinger());
            ((CheckBox) view.findViewById(R.id.list_item_local_music_checkBox)).setChecked(checkedPositions.contains(position));
            return view;
        }
    }
}
