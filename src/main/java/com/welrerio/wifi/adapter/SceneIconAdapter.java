/*
 * Renders a flat list of MultiItemEntity in a RecyclerView, picking the layout by getItemType: 0
 * gives the header layout and any other value the icon layout. Binding then goes by the item's
 * class, not its type number, so a ThemeHeaderItem gets its theme name and an IconItem its name
 * and click handler. Because the list is shared by reference, whoever changes it must call a
 * RecyclerView notify method for the rows to follow.
 */
package com.welrerio.wifi.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.PIX01.blev2.R;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.welrerio.wifi.activity.Scene.sceneIcon.model.IconItem;
import com.welrerio.wifi.activity.Scene.sceneIcon.model.ThemeHeaderItem;

import java.util.List;

/**
 * The built-in scene icons, grouped by theme: a header row (view type 0) per theme, then its icons
 * (view type 1), each with its name. Tapping an icon reports its MD5. The list is kept by
 * reference.
 */
public class SceneIconAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<MultiItemEntity> items;
    /**
     * Read at click time; while null, taps on icons are ignored.
     */
    private OnIconSelectedListener onIconSelectedListener;

    public interface OnIconSelectedListener {
        void onIconSelected(String iconMd5);
    }

    public SceneIconAdapter(List<MultiItemEntity> items) {
        this.items = items;
    }

    public void setOnIconSelectedListener(OnIconSelectedListener listener) {
        this.onIconSelectedListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getItemType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every view type other than 0 falls through to the icon layout, so an item's type must
        // agree with its class or its views will not be found.
        int layout = viewType == 0 ? R.layout.list_item_scene_icon_header : R.layout.list_item_scene_icon;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // An empty anonymous subclass is needed because ViewHolder is abstract; the holder keeps
        // no view references, so onBindViewHolder looks views up on each bind.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MultiItemEntity item = items.get(position);
        if (item instanceof ThemeHeaderItem) {
            TextView themeText = holder.itemView.findViewById(R.id.list_item_scene_icon_header_tvTheme);
            themeText.setText(((ThemeHeaderItem) item).themeName);
        } else if (item instanceof IconItem) {
            IconItem icon = (IconItem) item;
            TextView nameText = holder.itemView.findViewById(R.id.list_item_scene_icon_tvName);
            nameText.setText(icon.iconName);
            // Set on every bind so a recycled row reports the icon now in it; header rows never
            // get a listener.
            holder.itemView.setOnClickListener(v -> {
                if (onIconSelectedListener != null) {
                    onIconSelectedListener.onIconSelected(icon.iconMd5);
                }
            });
        }
    }
}
