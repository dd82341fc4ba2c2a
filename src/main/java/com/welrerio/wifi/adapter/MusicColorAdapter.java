/*
 * Shows a grid of music colours as tinted image cells, followed by one extra cell that adds a
 * colour. ListAdapter diffs the submitted lists, while getItemCount and getItemViewType append the
 * add cell after the last colour and onBindViewHolder binds it by its view type. A colour tap
 * reports the cell's current adapter position and a long press reports the colour object. The add
 * cell calls onAddColor, and all three go through the listener from setListener.
 */
package com.welrerio.wifi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Model.PreventConfusionModels.MusicColor;

public class MusicColorAdapter extends ListAdapter<MusicColor, BaseViewHolder> {
    private ColorActionListener listener;
    /**
     * Number of grid columns used in onAttachedToRecyclerView.
     */
    private static int spanCount=4;
    /**
     * getItemViewType returns this for the last position, and onBindViewHolder binds a holder of
     * this type as the add button.
     */
    private static int addViewType=-1;
    private int[][] colorStates = new int[][]{new int[]{16842910}};
    public MusicColorAdapter() {
        // Items count as the same only when they are the same object, and their contents as
        // unchanged when equals holds, so an equal but new instance is treated as a replaced item.
        super(new DiffUtil.ItemCallback<MusicColor>() {
            @Override
            public boolean areContentsTheSame(MusicColor oldItem, MusicColor newItem) {
                return oldItem.equals(newItem);
            }

            @Override
            public boolean areItemsTheSame(MusicColor oldItem, MusicColor newItem) {
                return oldItem==newItem;
            }
        });
    }
    public void setListener(ColorActionListener listener)
    {
        this.listener=listener;
    }
    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // The add cell shares the colour cell layout and draws the add icon with no tint.
        if(holder.getItemViewType()==addViewType){
            AppCompatImageView addView = (AppCompatImageView) holder.getView(R.id.imageView);
            addView.setImageResource(R.drawable.ic_add);
            addView.setColorFilter(Color.TRANSPARENT);
            addView.setOnClickListener(this::onAddClick);
        }else {
            final MusicColor color = getItem(position);
            AppCompatImageView imageView = (AppCompatImageView) holder.getView(R.id.imageView);
            imageView.setColorFilter(color.getRGB());
            // The index is read from getAdapterPosition() when tapped, not taken from the bind-time
            // position; -1 is ignored.
            imageView.setOnClickListener(v -> onColorClick(holder,v));
            imageView.setOnLongClickListener(v -> onColorLongClick(color,v));
        }
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_music_color, parent, false);
        return new BaseViewHolder(view);
    }
    private void onAddClick(View view){
        if(listener!=null)
            listener.onAddColor();
    }
    /**
     * Consumes the long press only when a listener is set; otherwise it returns false and the view
     * handles the event as usual.
     */
    private boolean onColorLongClick(MusicColor color,View view){
        if(listener!=null) {
            listener.onColorLongPress(color);
            return true;
        }else
            return false;
    }
    private void onColorClick(BaseViewHolder holder,View view){
        if(listener!=null){
            if(holder.getAdapterPosition()==-1)
                return;
            listener.onColorSelected(holder.getAdapterPosition());
        }

    }

    @Override
    public int getItemCount() {
        // One more than super.getItemCount() for the add cell: a count of 5 gives 6, and position 5
        // becomes the add cell.
        return super.getItemCount()+1;
    }
    /**
     * Colour cells keep the default type, which is 0 for RecyclerView adapters, so they never
     * match the add cell's -1; with 5 colours, position 5 gets -1.
     */
    @Override
    public int getItemViewType(int position) {
        if(position==this.getItemCount()-1){
            return addViewType;
        }
        return super.getItemViewType(position);
    }
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Installs a 4-column GridLayoutManager and the spacing decoration on the given
        // RecyclerView before calling super.onAttachedToRecyclerView.
        recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(),spanCount));
        recyclerView.addItemDecoration(new SpacingItemDecoration());
        super.onAttachedToRecyclerView(recyclerView);
    }

    static class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * Converts dp to pixels rounded to the nearest pixel: 16 dp at density 2.75 gives 44 +
         * 0.5, which the cast turns into 44.
         */
        private int dpToPx(Context context,int dp) {
            final float scale = context.getResources().getDisplayMetrics().density;
            return (int) (dp * scale + 0.5f);
        }

        /**
         * Adds space below every cell only; the other sides keep the zero offsets RecyclerView
         * starts with.
         */
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            outRect.bottom = dpToPx(view.getContext(), 16); // 设置底部间距
        }
    }
    /**
     * Callbacks for the three cell actions; onColorSelected receives the position within the
     * submitted list, since every colour cell comes before the add cell.
     */
    public interface ColorActionListener{
        void onAddColor();
        void onColorSelected(int position);
        void onColorLongPress(MusicColor color);
    }
}
