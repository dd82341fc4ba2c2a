/*
 * Feeds a RecyclerView with Music rows through ListAdapter, which diffs each new list using the
 * callback given in the constructor: rows are matched by url, and a matched row is rebound only
 * when its name or singer differs. The playing track is kept outside the list in currentMusic and
 * compared by url at bind time. The listener is read when a click happens, not when the row is
 * bound, so setting it later still takes effect on existing rows.
 */
package com.welrerio.wifi.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Model.PreventConfusionModels.Music;

/**
 * The play list: each track's name and singer, the playing track highlighted. A tap on a row asks
 * to play it, the remove button to take it off the list. Tracks are told apart by url.
 */
public class MusicListAdapter extends ListAdapter<Music, MusicListAdapter.MusicViewHolder> {
    /**
     * May stay null; clicks on rows and remove buttons then do nothing.
     */
    private MusicItemListener itemListener;
    private Music currentMusic;

    public interface MusicItemListener {
        void onRemove(Music data);

        void onPlay(Music data);
    }

    public MusicListAdapter() {
        super(new DiffUtil.ItemCallback<Music>() {
            @Override
            public boolean areItemsTheSame(@NonNull Music oldItem, @NonNull Music newItem) {
                // TextUtils.equals counts two null urls as equal, so tracks without a url all
                // match each other.
                return TextUtils.equals(oldItem.getUrl(), newItem.getUrl());
            }

            @Override
            public boolean areContentsTheSame(@NonNull Music oldItem, @NonNull Music newItem) {
                // The url is not compared here because areItemsTheSame already matched it; a
                // change to any other field leaves the row as it was.
                return TextUtils.equals(oldItem.getName(), newItem.getName())
                        && TextUtils.equals(oldItem.getSinger(), newItem.getSinger());
            }
        });
    }

    public void setItemListener(MusicItemListener listener) {
        this.itemListener = listener;
    }

    /**
     * Highlights the track with the same url; null highlights none.
     */
    public void setCurrentMusic(Music music) {
        this.currentMusic = music;
        // The highlight is not part of the list, so the diff cannot see it change; without a full
        // rebind the old row would keep the accent colour.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MusicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_music, parent, false);
        return new MusicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MusicViewHolder holder, int position) {
        Music music = getItem(position);
        // Example: currentMusic with url "a" and a row with url "a" gives the accent colour, and a
        // null currentMusic gives TitleTextColor on every row.
        boolean playing = currentMusic != null && TextUtils.equals(currentMusic.getUrl(), music.getUrl());
        holder.nameText.setText(music.getName());
        holder.singerText.setText(music.getSinger());
        holder.nameText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                playing ? R.color.colorAccent : R.color.TitleTextColor));
        // Both handlers are set on every bind so a recycled holder reports the track now bound to
        // it, captured as music.
        holder.itemView.setOnClickListener(v -> {
            if (itemListener != null) {
                itemListener.onPlay(music);
            }
        });
        holder.removeButton.setOnClickListener(v -> {
            if (itemListener != null) {
                itemListener.onRemove(music);
            }
        });
    }

    static class MusicViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView singerText;
        final View removeButton;

        MusicViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.list_item_music_tvName);
            singerText = itemView.findViewById(R.id.list_item_music_tvSinger);
            removeButton = itemView.findViewById(R.id.list_item_music_btnRemove);
        }
    }
}
