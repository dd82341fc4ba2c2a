/*
 * Lets the user build a list of colors and hands their RGB values to the subclass's onConfirm. A
 * hue slider keeps currentColor up to date. Tapping the add item appends that color, tapping an
 * entry overwrites it, and a long press removes it. Every edit replaces colors with a new copy and
 * submits it to the MusicColorAdapter that fills the RecyclerView. Confirm closes the popup and
 * converts the list; cancel only closes it.
 */
package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import common.util.color.ColorMath;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Model.PreventConfusionModels.MusicColor;
import com.welrerio.wifi.adapter.MusicColorAdapter;

import java.util.ArrayList;

public abstract class MusicColorPopup extends BasePopup {
    public abstract void onConfirm(int[] rgbs);

    /**
     * Working list shown by the adapter. It is reassigned to a fresh copy on every edit, so read
     * the field each time instead of keeping an old reference.
     */
    private ArrayList<MusicColor> colors = new ArrayList<>();
    SeekBar lightSeekBar;

    RecyclerView colorList;
    int currentColor = Color.WHITE;//默认白色
    View.OnClickListener clickListener =view -> onButtonClick(view);

    public MusicColorPopup(Context context, int[] initColors) {
        super(context);
        setContentLayout(R.layout.pop_mode_selector_rgb_mic);

        // Each initial int is split into its red, green and blue channels; any alpha bits are
        // dropped.
        for (int i = 0; i < initColors.length; i++){
            colors.add(new MusicColor(Color.red(initColors[i]), Color.green(initColors[i]), Color.blue(initColors[i])));
        }

        initViews();
    }

    private void initViews() {
        lightSeekBar = getContentView().findViewById(R.id.sb_color);
        TextView btnCancel = getContentView().findViewById(R.id.pop_mode_seletor_rgb_btnCancel);
        TextView btnConfirm = getContentView().findViewById(R.id.pop_mode_seletor_rgb_btnConfirm);
        colorList = getContentView().findViewById(R.id.recyclerView);




        btnConfirm.setOnClickListener(clickListener);
        btnCancel.setOnClickListener(clickListener);

        // Replaces the white default with the color for the slider's starting position, so adding
        // a color before touching the slider uses that hue. Hue is 359 minus progress, at full
        // saturation and value: progress 0 gives hue 359, and progress 120 gives hue 239.
        currentColor = ColorMath.hsvToColor(359 - lightSeekBar.getProgress(),1.0,1.0);


        lightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentColor = ColorMath.hsvToColor(359 - seekBar.getProgress(),1.0,1.0);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        MusicColorAdapter adapter = new MusicColorAdapter();
        colorList.setAdapter(adapter);
        adapter.setListener(new MusicColorAdapter.ColorActionListener() {
            @Override
            public void onAddColor() {
                // Once the list holds twenty entries, an addition is refused with a toast.
                if(colors.size() >= 20){
                    Toast.makeText(getContext(), getContext().getString(R.string.str_color_tips1), Toast.LENGTH_SHORT).show();
                }else{
                    // Each edit builds a new ArrayList before changing it, so submitList gets a
                    // different list instance from the one the adapter already holds.
                    colors = new ArrayList<>(colors);
                    colors.add(new MusicColor(Color.red(currentColor), Color.green(currentColor), Color.blue(currentColor)));
                    adapter.submitList(colors);
                }
            }

            @Override
            public void onColorSelected(int position) {
                    // Overwrites the tapped entry with the slider's current color; it does not
                    // make that entry the active color.
                    colors = new ArrayList<>(colors);
                    colors.set(position,new MusicColor(Color.red(currentColor), Color.green(currentColor), Color.blue(currentColor)));
                    adapter.submitList(colors);
            }

            @Override
            public void onColorLongPress(MusicColor color) {
                // At least one entry must remain, so the last one cannot be removed.
                if (colors.size() <= 1) {
                    Toast.makeText(getContext(), getContext().getString(R.string.str_color_tips2), Toast.LENGTH_SHORT).show();
                } else {
                    colors = new ArrayList<>(colors);
                    // List.remove(Object) removes the first entry equal to the pressed color.
                    colors.remove(color);
                    adapter.submitList(colors);
                }
			}
        });
        // Shows the initial colors once the listener is in place.
        adapter.submitList(colors);
    }

    private void onButtonClick(View view) {
        if (view.getId() == R.id.pop_mode_seletor_rgb_btnConfirm) {
            // The popup closes before the list is converted, then onConfirm gets one getRGB value
            // per entry, in list order.
            dismissPopup();
            int[] rgbs = new int[colors.size()];
            for (int i = 0; i < rgbs.length; i++) {
                rgbs[i] = colors.get(i).getRGB();
            }
            onConfirm(rgbs);
        } else if (view.getId() == R.id.pop_mode_seletor_rgb_btnCancel) {
            dismissPopup();
        }
    }

    @Override
    public void showPopup(View parent) {
        // Builds a new PopupWindow around the content view on every show and stores it in the
        // inherited window field, with a translucent black background (alpha 200).
        window = new PopupWindow(this.getContentView(), -1, -1, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        window.setOutsideTouchable(true);
        window.setFocusable(true);
        window.setSoftInputMode(16);
        window.showAtLocation(parent, 17, 0, 0);
    }
}
