/*
 * Fills a list view with one row per SymphonyMode, showing its name and a step-count line, and
 * hands taps on each row's more button to the OnMoreClickListener passed to the constructor. The
 * row whose id matches the item stored by setSelectedItem is drawn in the highlight text color.
 * setSelectedItem only stores the item, so the highlight changes the next time getView runs for
 * each row.
 */
package com.welrerio.wifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Data.model.SymphonyMode;

import java.util.ArrayList;

/**
 * 注释说明：
 * 交响模式列表
 */
public class CustomSymphonyModeAdapter extends BaseAdapter {
    Context context;
    ArrayList<SymphonyMode> items;
    LayoutInflater inflater;
    /**
     * May be null, meaning no row is highlighted; it is matched against rows by id, not by
     * reference.
     */
    SymphonyMode selectedItem;
    private OnMoreClickListener listener;

    public CustomSymphonyModeAdapter(Context context, ArrayList<SymphonyMode> items, OnMoreClickListener listener) {
        this.context=context;
        this.items=items;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener=listener;
    }

    @Override
    public SymphonyMode getItem(int i) {
        return items.get(i);
    }

    public void setSelectedItem(SymphonyMode selectedItem){
        this.selectedItem=selectedItem;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View itemView;
        if(view == null){
            itemView = inflater.inflate(R.layout.list_item_custom_symphony_mode, null);
        }else itemView = view;
        TextView tvModeName = itemView.findViewById(R.id.list_item_custom_symphony_mode_tvModeName);
        TextView tvModeDetail = itemView.findViewById(R.id.list_item_custom_symphony_mode_tvDetail);
        ImageButton btnMore = itemView.findViewById(R.id.list_item_custom_symphony_mode_btnMore);

        final SymphonyMode mode = items.get(i);
        if(mode!=null){
            tvModeName.setText(mode.getName());
            // Swaps the literal {StepCount} placeholder in the string resource for the number of
            // steps; the braces are wrapped in character classes so the regex takes them
            // literally.
            tvModeDetail.setText(context.getString(R.string.symphony_stepCount).replaceAll("[{]StepCount[}]",String.valueOf(mode.getSteps().size())));
        }

        // Ids are compared ignoring case. Both branches set both text colors, so a reused row that
        // was highlighted before goes back to the normal colors.
        if(selectedItem!=null&&selectedItem.getId().equalsIgnoreCase(mode.getId())){
            tvModeName.setTextColor(context.getResources().getColor(R.color.dark_LightTextColor));
            tvModeDetail.setTextColor(context.getResources().getColor(R.color.dark_LightTextColor));
        }else {
            tvModeName.setTextColor(context.getResources().getColor(R.color.dark_ContentTextColor1));
            tvModeDetail.setTextColor(context.getResources().getColor(R.color.ContentTextColor2));
        }

        // A new click listener is set on every bind and captures this position's mode, so a reused
        // row reports its current mode, not the one it first showed.
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onMoreClick(mode);
            }
        });

        return itemView;
    }

    /**
     * Callback for the more button; it receives the row's SymphonyMode.
     */
    public interface OnMoreClickListener{
        void onMoreClick(SymphonyMode item);
    }
}
