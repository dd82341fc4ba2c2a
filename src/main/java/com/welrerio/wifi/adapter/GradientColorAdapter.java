/*
 * Runs a RecyclerView of gradient color stops. A ListAdapter diffs ColorfulItem lists, and after
 * the items it adds a spacer row and an add-button row. Each color row shows the stop's 1-based
 * number, its color, and a seek bar from 0 to maxCount. Drags and plus/minus taps are kept inside
 * the range StaticColorfulViewModel.getColorRange gives for that stop and are written back with
 * updateColorPosition. The swatch, delete and add buttons call updateColor, removeColor and
 * addRandomColor. Rows whose view type is -2 show only the number and the swatch.
 */
package com.welrerio.wifi.adapter;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.util.Pair;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Model.colorful.ColorfulItem;
import com.welrerio.wifi.UserControl.RgbColorPopup;
import com.welrerio.wifi.viewmodel.StaticColorfulViewModel;

/**
 * 注释说明：
 * 颜色选择器列表
 */
public class GradientColorAdapter extends ListAdapter<ColorfulItem, RecyclerView.ViewHolder> {
    private static String TAG = "n0";

    /**
     * Gets every edit from the rows. Only the color, delete and add paths check it for null.
     */
    private StaticColorfulViewModel listener;
    /**
     * The seek bar maximum, and also the factor that turns a stop's stored position into seek bar
     * progress in bind.
     */
    private int maxCount;

    /**
     * Each row's seek bar runs from 0 to maxCount. Positions are clamped by
     * listener.getColorRange, so listener must be non-null before any drag or plus/minus tap.
     */
    public GradientColorAdapter(StaticColorfulViewModel listener, int maxCount) {
        super(new DiffUtil.ItemCallback<ColorfulItem>() {

            @Override
            public boolean areContentsTheSame(@NonNull ColorfulItem oldItem, @NonNull ColorfulItem newItem) {

                //oldItem 和 newItem 里面存储的数据是否一样
                Log.i(TAG, "areContentsTheSame: oldItem:" + oldItem.getColorfulColor().toString() + " newItem:" + newItem.getColorfulColor().toString());

                // A new item not marked isNeedUpdate always counts as unchanged, so it is not
                // rebound. A marked item counts as changed if its index, color or position
                // differs; a position going from 0.5 to 0.6 returns false and the row is rebound.
                if (newItem.getColorfulColor().isNeedUpdate()) {
                    if (oldItem.getColorfulColor().getIndex() == newItem.getColorfulColor().getIndex() && oldItem.getColorfulColor().getColor() == newItem.getColorfulColor().getColor()
                            && oldItem.getColorfulColor().getPosition() == newItem.getColorfulColor().getPosition()
                    ) {
                        return true;
                    } else {
                        return false;
                    }
                }

                return true;
            }

            @Override
            public boolean areItemsTheSame(@NonNull ColorfulItem oldItem, @NonNull ColorfulItem newItem) {
                //oldItem newItem 是否表示同一个item——通过index来判断
                Log.i(TAG, "areItemsTheSame: oldItem:" + oldItem.getColorfulColor().toString() + " newItem:" + newItem.getColorfulColor().toString() + " isSame:" + (oldItem.getColorfulColor().getIndex() == newItem.getColorfulColor().getIndex() ? "true" : "false"));
                // Items are matched by stop index only, so two items with the same index are
                // treated as the same row.
                return oldItem.getColorfulColor().getIndex() == newItem.getColorfulColor().getIndex();
            }
        });
        this.listener = listener;
        this.maxCount = maxCount;
    }

    public int getItemCount() {
        // Adds two rows after the submitted items: the spacer and the add button.
        return super.getItemCount() + 2;
    }

    /**
     * With n items the count is n+2: position n+1 is the add button (-3) and position n is the
     * spacer (-4). For 3 items, positions 0 to 2 are colors, 3 is the spacer and 4 is the add
     * button. Only positions below n reach getItem.
     */
    public int getItemViewType(int position) {
        if (position == this.getItemCount() - 1) {
            return -3;
        } else if (position == this.getItemCount() - 2) {
            return -4;
        }
        ColorfulItem item = this.getItem(position);
        return item.getViewType();
    }

    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // Adds the decoration that puts a dp_30 gap above adapter position 0.
        recyclerView.addItemDecoration(new SpacingDecoration());
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Only color rows (-1, -2) are bound. The spacer and add-button positions lie past the end
        // of the submitted list, so getItem must not be called for them.
        if (holder.getItemViewType() == -1 || holder.getItemViewType() == -2)
            Log.i("ColorfulColorAdapter", "onBindViewHolder: index" + getItem(position).getColorfulColor().toString() + "  position:" + position);
        if (holder.getItemViewType() == -1 || holder.getItemViewType() == -2) {
            ColorViewHolder viewHolder1 = (ColorViewHolder) holder;
            viewHolder1.bind(getItem(position), maxCount);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        // Both color types use the same layout; bind hides the editing controls for -2.
        if (viewType == -1 || viewType == -2) {
            Log.i(TAG, "onCreateViewHolder: ");
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gradient_color, parent, false);
            return new ColorViewHolder(view);
        }

        if (viewType == -3) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_static_colorful_add_btn, parent, false);

            return new AddButtonViewHolder(view);
        }
        if (viewType == -4) {
            // The spacer is an empty FrameLayout dp_30 tall with no bound data.
            FrameLayout layout = new FrameLayout(parent.getContext());
            int height = (int) parent.getContext().getResources().getDimension(R.dimen.dp_30);
            layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            return new RecyclerView.ViewHolder(layout) {
            };
        }
        // Any other type throws, so item view types must be -1 or -2 to get past this method.
        throw new IllegalArgumentException("Unknow ItemType:" + viewType);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        Log.i(TAG, "onDetachedFromRecyclerView: ");
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Rebinds the last bound item to restore the seek bar listener that
        // onViewDetachedFromWindow removed. boundItem is null for a holder that was never bound,
        // which skips this.
        if (holder instanceof ColorViewHolder && ((ColorViewHolder) holder).boundItem != null) {
            ColorViewHolder viewHolder1 = (ColorViewHolder) holder;
            viewHolder1.bind(viewHolder1.boundItem, maxCount);
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        Log.i(TAG, "onViewDetachedFromWindow: ");
        if (holder instanceof ColorViewHolder) {
            ColorViewHolder viewHolder1 = (ColorViewHolder) holder;
            // With the listener gone, no progress events reach the view model while the row is off
            // screen.
            viewHolder1.seekBar.setOnSeekBarChangeListener(null);
        }
    }

    class ColorViewHolder extends RecyclerView.ViewHolder {
        TextView indexText;
        ImageView colorImage;
        TextView positionText;
        SeekBar seekBar;
        ImageView removeButton;
        ImageView reduceButton;
        ImageView plusButton;
        TextView maxNumText;
        /**
         * The last item given to bind, kept so the row can be bound again when it is reattached.
         */
        ColorfulItem boundItem;
        View itemView;

        public ColorViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            indexText = itemView.findViewById(R.id.index_text);
            colorImage = itemView.findViewById(R.id.color_image);
            positionText = itemView.findViewById(R.id.color_position_text);
            seekBar = itemView.findViewById(R.id.seekBar);
            removeButton = itemView.findViewById(R.id.remove_btn);
            reduceButton = itemView.findViewById(R.id.reduce_btn);
            plusButton = itemView.findViewById(R.id.plus_btn);
            maxNumText = itemView.findViewById(R.id.max_num_txt);

        }

        public void bind(ColorfulItem item, int maxCount) {
            this.boundItem = item;
            // The listener is removed before setMax and setProgress run below, so these changes
            // made by the code itself do not call updateColorPosition with old data.
            seekBar.setOnSeekBarChangeListener(null);

            maxNumText.setText("" + maxCount);

            indexText.setText("" + (item.getColorfulColor().getIndex() + 1));
            colorImage.setColorFilter(item.getColorfulColor().getColor());

            colorImage.setOnClickListener((v) -> {
                showColorPicker(item, v);
            });
            // Type -2 rows hide the seek bar, labels and buttons and clear the button listeners,
            // so a reused holder cannot act on an item it no longer shows.
            if (item.getViewType() == -2) {
                seekBar.setEnabled(false);
                seekBar.setVisibility(View.INVISIBLE);
                positionText.setVisibility(View.INVISIBLE);
                removeButton.setVisibility(View.INVISIBLE);
                removeButton.setOnClickListener(null);
                reduceButton.setOnClickListener(null);
                plusButton.setOnClickListener(null);
                plusButton.setVisibility(View.INVISIBLE);
                reduceButton.setVisibility(View.INVISIBLE);

                itemView.findViewById(R.id.min_num_txt).setVisibility(View.INVISIBLE);
                itemView.findViewById(R.id.max_num_txt).setVisibility(View.INVISIBLE);

            } else {
                itemView.findViewById(R.id.min_num_txt).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.max_num_txt).setVisibility(View.VISIBLE);

                seekBar.setEnabled(true);
                if (maxCount != seekBar.getMax()) {
                    seekBar.setMax(maxCount);
                }
                // Scales the stored position by maxCount and rounds it; a position of 0.25 with
                // maxCount 100 gives progress 25.
                int position = Math.round(item.getColorfulColor().getPosition() * maxCount);
                if (position != seekBar.getProgress()) {
                    seekBar.setProgress(position);
                }

                // Reads the progress back from the seek bar, which keeps setProgress inside
                // 0..max, so the label matches what the bar shows.
                String positionText = itemView.getContext().getString(R.string.str_color_position, "" + seekBar.getProgress());
                if (!positionText.equals(this.positionText.getText().toString())) {
                    this.positionText.setText(positionText);
                }

                removeButton.setOnClickListener((v) -> {
                    showDeleteDialog(item, v);
                });


                reduceButton.setOnClickListener((v) -> {
                    onReduceClicked(item, v);
                });
                plusButton.setOnClickListener((v) -> {
                    onPlusClicked(item, v);

                });
            }
            // Attached after all progress changes made in bind, so it only sees later changes.
            // Type -2 rows get it too, though their bar is disabled.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    Log.i(TAG, "onProgressChanged: " + item.getColorfulColor());
                    // Keeps progress inside this stop's range. With range (10, 40), a drag to 20
                    // stores 20. A drag to 45 stores nothing and sets the bar back to 40, and
                    // setProgress fires this method again with 40, which is in range and is then
                    // stored.
                    Pair<Integer, Integer> range = listener.getColorRange(item.getColorfulColor().getIndex());
                    if (progress < range.first) {
                        progress = range.first;
                    } else if (progress > range.second) {
                        progress = range.second;
                    } else {
                        listener.updateColorPosition(item, progress);
                    }
                    updateProgress(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    //do nothing
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Calls refreshSelected once per drag, when the touch is released, not on
                    // every progress step.
                    listener.refreshSelected();
                }
            });
        }

        private void showColorPicker(ColorfulItem item, View v) {
            // The confirmed r, g, b values become an opaque color (alpha 255) for the view model.
            RgbColorPopup colorPickerDialog = new RgbColorPopup(itemView.getContext()) {
                @Override
                public void onColorConfirm(int r, int g, int b) {
                    if (listener != null) {
                        listener.updateColor(item, Color.argb(255, r, g, b));
                    }
                }
            };

            colorPickerDialog.setColor(item.getColorfulColor().getColor());
            colorPickerDialog.showPopup(itemView);
        }

        private void showDeleteDialog(ColorfulItem item, View v) {
            String format = itemView.getContext().getString(R.string.symphony_DeleteNote);
            // Puts the color item's label into the {ModeName} placeholder of the delete prompt.
            format = format.replace("{ModeName}", itemView.getContext().getString(R.string.symphony_edit_item_Color));
            AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
            // Cancel only closes the dialog; confirm sends the item to removeColor.
            builder.setMessage(format)
                    .setNegativeButton(R.string.str_cancel, (DialogInterface dialog, int which) -> {

                    })
                    .setPositiveButton(R.string.str_confirm, (DialogInterface dialog, int which) -> {
                        onDeleteConfirmed(item, dialog, which);
                    })
                    .show();
        }

        private void onDeleteConfirmed(ColorfulItem item, DialogInterface dialog, int which) {
            if (listener != null) {

                listener.removeColor(item);
            }
        }

        private void onPlusClicked(ColorfulItem item, View v) {
            Pair<Integer, Integer> range = listener.getColorRange(item.getColorfulColor().getIndex());
            // Moves up by 1 only if that stays at or below range.second; at progress 40 with range
            // (10, 40) the tap does nothing.
            if (seekBar.getProgress() + 1 > range.second)
                return;
            listener.updateColorPosition(item, seekBar.getProgress() + 1);
            // setProgress inside updateProgress fires onProgressChanged, which stores the same
            // in-range value a second time.
            updateProgress(seekBar.getProgress() + 1);
        }

        private void onReduceClicked(ColorfulItem item, View v) {
            Pair<Integer, Integer> range = listener.getColorRange(item.getColorfulColor().getIndex());
            // Mirrors onPlusClicked: moves down by 1 only if the result is at least range.first.
            if (seekBar.getProgress() - 1 < range.first)
                return;
            listener.updateColorPosition(item, seekBar.getProgress() - 1);
            updateProgress(seekBar.getProgress() - 1);
        }

        /**
         * Only moves the bar if the value differs, but always rewrites the position label.
         */
        private void updateProgress(int progress) {
            if (progress != seekBar.getProgress()) {
                seekBar.setProgress(progress);
            }
            positionText.setText(itemView.getContext().getString(R.string.str_color_position, "" + progress));
        }

    }

    class AddButtonViewHolder extends RecyclerView.ViewHolder {

        public AddButtonViewHolder(@NonNull View itemView) {
            super(itemView);
            // The add button adds a random color stop through the view model when one is set.
            itemView.findViewById(R.id.add_btn).setOnClickListener(this::onAddClicked);
        }

        private void onAddClicked(View v) {
            if (listener != null) {
                listener.addRandomColor();
            }
        }
    }

    class SpacingDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // The view at adapter position 0 gets a dp_30 top gap. Every other view gets no top
            // or bottom offset.
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = (int) parent.getContext().getResources().getDimension(R.dimen.dp_30);
            } else {
                outRect.top = 0;
                outRect.bottom = 0;
            }
        }
    }
}
