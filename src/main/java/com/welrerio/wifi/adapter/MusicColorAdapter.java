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
import androidx.recyclerview.widget.h_2;
import androidx.recyclerview.widget.r;

import c.e.a.c.a.d_2;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Model.PreventConfusionModels.MusicColor;

/**
 * Grid of music color swatches plus one trailing add cell. Taps are forwarded to
 * ColorActionListener.
 */
public class MusicColorAdapter extends r<MusicColor, d_2> {
    private ColorActionListener listener;
    /**
     * Number of grid columns used in q.
     */
    private static int spanCount=4;
    /**
     * e returns this for the last position, and r binds a holder whose l() equals it as the add
     * button.
     */
    private static int addViewType=-1;
    private int[][] colorStates = new int[][]{new int[]{16842910}};
    public MusicColorAdapter() {
        super(new h_2.d_2<MusicColor>() {
            @Override
            public boolean a(MusicColor oldItem, MusicColor newItem) {
                return oldItem.equals(newItem);
            }

            @Override
            public boolean b(MusicColor oldItem, MusicColor newItem) {
                return oldItem==newItem;
            }
        });
    }
    public void setListener(ColorActionListener listener)
    {
        this.listener=listener;
    }
    @Override
    public void r(d_2 holder, int position) {
        // The color filter is cleared so ic_add keeps its own colors. Swatch cells are tinted with
        // getRGB() from the color at this position.
        if(holder.l()==addViewType){
            AppCompatImageView addView = (AppCompatImageView) holder.M(R.id.imageView);
            addView.setImageResource(R.drawable.ic_add);
            addView.setColorFilter(Color.TRANSPARENT);
            addView.setOnClickListener(this::onAddClick);
        }else {
            final MusicColor color = C(position);
            AppCompatImageView imageView = (AppCompatImageView) holder.M(R.id.imageView);
            imageView.setColorFilter(color.getRGB());
            // The index is read from holder.j() when tapped, not taken from the bind-time
            // position; -1 is ignored.
            imageView.setOnClickListener(v -> onColorClick(holder,v));
            imageView.setOnLongClickListener(v -> onColorLongClick(color,v));
        }
    }

    @NonNull
    @Override
    public d_2 t(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_music_color, parent, false);
        return new d_2(view);
    }
    private void onAddClick(View view){
        if(listener!=null)
            listener.onAddColor();
    }
    /**
     * Returns false with no listener, so the long press is not consumed.
     */
    private boolean onColorLongClick(MusicColor color,View view){
        if(listener!=null) {
            listener.onColorLongPress(color);
            return true;
        }else
            return false;
    }
    private void onColorClick(d_2 holder,View view){
        if(listener!=null){
            if(holder.j()==-1)
                return;
            listener.onColorSelected(holder.j());
        }

    }

    @Override
    public int c() {
        // One more than super.c() for the add cell: a super.c() of 5 gives 6, and position 5
        // becomes the add cell.
        return super.c()+1;
    }
    @Override
    public int e(int position) {
        if(position==this.c()-1){
            return addViewType;
        }
        return super.e(position);
    }
    @Override
    public void q(RecyclerView recyclerView) {
        // Installs a 4-column GridLayoutManager and the spacing decoration on the given
        // RecyclerView before calling super.q.
        recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(),spanCount));
        recyclerView.h(new SpacingItemDecoration());
        super.q(recyclerView);
    }

    static class SpacingItemDecoration extends RecyclerView.n {
        private int dpToPx(Context context,int dp) {
            final float scale = context.getResources().getDisplayMetrics().density;
            // Adding 0.5 before the int cast rounds to the nearest pixel: 16 dp at density 1.33 is
            // 21.28, which becomes 21.
            return (int) (dp * scale + 0.5f);
        }

        @Override
        public void g(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.y state) {
            // Only outRect.bottom is set; the other sides are left unchanged.
            outRect.bottom = dpToPx(view.getContext(), 16); // 设置底部间距
        }
    }
    public interface ColorActionListener{
        void onAddColor();
        void onColorSelected(int position);
        void onColorLongPress(MusicColor color);
    }
}
