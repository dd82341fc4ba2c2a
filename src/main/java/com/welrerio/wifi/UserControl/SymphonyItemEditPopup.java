/*
 * Shows a full-screen editor for one SymphonyStep, animating the chosen effect on a StripView
 * while the user edits it. It copies the step's effect number, speed and two colours into working
 * fields, and changes them through an effect picker dialog, RGB colour popups, a speed seek bar
 * and direction and section controls. refreshItemViews is the one place that rebuilds the visible
 * state from those fields and swaps the running effect. The 33 effect presets live in a static
 * list shared by every instance and by presetAt, and initPresets rebuilds that list. Confirm
 * writes the fields back to the step before calling onConfirmEdit, while cancel and preview pass
 * the step, or a new preview step, to the other abstract callbacks.
 */
package com.welrerio.wifi.UserControl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.PIX01.blev2.R;

import common.util.color.ColorMath;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.SymphonyStep;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.activity.NewSymphony.view.StripView;
import com.welrerio.wifi.activity.NewSymphony.view.effect.EffectBase;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect1;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect2;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect3;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect4;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect5;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect6;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect7;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect8;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect9;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect10;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect11;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect12;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect13;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect14;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect15;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect16;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect17;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect18;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect19;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect20;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect21;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect22;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect23;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect24;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect25;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect26;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect27;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect28;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect29;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect30;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect31;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect32;
import com.welrerio.wifi.activity.NewSymphony.view.effect.SymphonyEffect33;
import com.welrerio.wifi.view.BorderTextView;

import java.util.ArrayList;

/**
 * Subclasses supply the three callbacks. The constructor already inflates and fills the views but
 * creates no window, so showPopup must be called to display it.
 */
public abstract class SymphonyItemEditPopup extends BasePopup {
    /**
     * Shared by all instances and by static callers, and index i holds effect number i+1. Each
     * initPresets call releases and replaces every entry, so a reference taken before the call is
     * no longer in the list afterwards.
     */
    private static ArrayList<EffectBase> effects = new ArrayList<>();
    /**
     * Placeholder so effectItem is never null before refreshItemViews picks a preset; it has no
     * task and refresh does nothing. Once a valid effect index is shown, this field points at an
     * entry of effects.
     */
    private EffectBase effectItem = new EffectBase() {
        @Override
        protected Runnable createTask() {
            return null;
        }

        @Override
        public void refresh() {

        }
    };
    Context context;
    SymphonyStep step;
    /**
     * Null until showPopup runs; the cancel and confirm handlers check for that before dismissing.
     */
    PopupWindow popupWindow;
    /**
     * Anchor given to showPopup, reused when the RGB colour popups are shown.
     */
    View anchorView;
    /**
     * Working copies of the step's values, written back to the step only in the confirm handler.
     * effectIndex 1..33 is a real effect, and any other value means nothing is chosen.
     */
    int effectIndex;
    int speed;
    int foregroundColor;
    int backgroundColor;

    ListView pickerList;
    StepAdapter adapter;
    AlertDialog pickerDialog;
    View pickerView;

    TextView titleText;
    TextView cancelButton;
    TextView confirmButton;
    TextView previewButton;
    LinearLayout effectLayout;
    TextView effectNameText;
    StripView stripView;

    View foregroundLine;
    TextView foregroundLabel;
    LinearLayout foregroundActionLayout;
    BorderTextView foregroundRgbView;
    TextView foregroundBrightnessText;

    View backgroundLine;
    TextView backgroundLabel;
    LinearLayout backgroundActionLayout;
    BorderTextView backgroundRgbView;
    TextView backgroundBrightnessText;

    TextView speedText;
    SeekBar speedSeekBar;
    RelativeLayout directionLayout;
    RelativeLayout sectionLayout;
    private BaseDeviceInfo deviceInfo;
    View sectionLine;
    View directionLine;
    SwitchCompat sectionSwitch;
    ImageView directionIcon;

    /**
     * Order matters here. The content layout must be set before bindViews looks up views in it,
     * and the working fields must be copied before refreshItemViews reads them. initPickerDialog
     * also fills effects, so presetAt finds a non-empty list. The colours are pushed last because
     * refreshItemViews may have replaced effectItem.
     */
    public SymphonyItemEditPopup(Context context, SymphonyStep step, BaseDeviceInfo deviceInfo) {
        super(context);
        this.context = context;
        this.step = step;
        this.deviceInfo = deviceInfo;
        setContentLayout(R.layout.pop_symphony_item_edit_new);
        initPickerDialog();
        bindViews();
        effectIndex = step.getEffectIndex();
        speed = step.getSpeed();
        foregroundColor = step.getForegroundColor();
        backgroundColor = step.getBackgroundColor();
        refreshItemViews();
        effectItem.setForegroundColor(this.foregroundColor);
        effectItem.setBackgroundColor(this.backgroundColor);
    }

    /**
     * Shows or hides all five views of the background colour row together; refreshItemViews
     * decides which.
     */
    private void setBackgroundVisibility(int visibility) {
        backgroundLine.setVisibility(visibility);
        backgroundLabel.setVisibility(visibility);
        backgroundActionLayout.setVisibility(visibility);
        backgroundRgbView.setVisibility(visibility);
        backgroundBrightnessText.setVisibility(visibility);
    }

    /**
     * Same grouping as setBackgroundVisibility, for the foreground colour row.
     */
    private void setForegroundVisibility(int visibility) {
        foregroundLine.setVisibility(visibility);
        foregroundLabel.setVisibility(visibility);
        foregroundActionLayout.setVisibility(visibility);
        foregroundRgbView.setVisibility(visibility);
        foregroundBrightnessText.setVisibility(visibility);
    }

    /**
     * Opens an RGB popup seeded with the current background colour. On confirm the colour is
     * rebuilt as opaque with Color.rgb and the views refresh. Both colours are then pushed to the
     * running effect, because refreshItemViews may have restarted it.
     */
    private void pickBackgroundColor() {
        RgbColorPopup rgbColorPopup = new RgbColorPopup(getContext()) {
            @Override
            public void onColorConfirm(int r, int g, int b) {
                backgroundColor = Color.rgb(r, g, b);
                refreshItemViews();
                effectItem.setForegroundColor(foregroundColor);
                effectItem.setBackgroundColor(backgroundColor);
            }
        };
        rgbColorPopup.setColor(backgroundColor);
        rgbColorPopup.showPopup(anchorView);
    }

    /**
     * Mirror of pickBackgroundColor, for the foreground colour; the background colour is re-sent
     * unchanged.
     */
    private void pickForegroundColor() {
        RgbColorPopup rgbColorPopup = new RgbColorPopup(getContext()) {
            @Override
            public void onColorConfirm(int r, int g, int b) {
                foregroundColor = Color.rgb(r, g, b);
                refreshItemViews();
                effectItem.setForegroundColor(foregroundColor);
                effectItem.setBackgroundColor(backgroundColor);
            }
        };
        rgbColorPopup.setColor(foregroundColor);
        rgbColorPopup.showPopup(anchorView);
    }

    /**
     * Rebuilds the presets so the list rows bind fresh effect instances, then shows the dialog.
     * The list jumps to row 8 and, 30 ms later on the app handler, back to row 0.
     */
    private void showEffectList() {
        initPresets();
        pickerDialog.show();
        pickerList.setSelection(8);
        App.getHandler()
                .postDelayed(this::scrollPickerToTop, 30L);
        // Any key event on the dialog restarts the current preview effect. Returning false leaves
        // the key unconsumed, so the dialog still handles it itself, for example dismissing on
        // back.
        pickerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                effectItem.start();
                return false;
            }
        });
    }

    /**
     * Releases every old preset before clearing, then adds 33 effects in order, so list position p
     * holds effect p+1. Some presets take one or two int arguments at construction, the rest none.
     */
    public static void initPresets() {
        for (EffectBase effectBase : effects) {
            effectBase.release();
        }
        effects.clear();
        effects.add(new SymphonyEffect1(-1, -16776961));
        effects.add(new SymphonyEffect2(-1, -16776961));
        effects.add(new SymphonyEffect3(-1));
        effects.add(new SymphonyEffect4(-1, -16776961));
        effects.add(new SymphonyEffect5(-1));
        effects.add(new SymphonyEffect6(-1));
        effects.add(new SymphonyEffect7());
        effects.add(new SymphonyEffect8());
        effects.add(new SymphonyEffect9());
        effects.add(new SymphonyEffect10());
        effects.add(new SymphonyEffect11());
        effects.add(new SymphonyEffect12());
        effects.add(new SymphonyEffect13());
        effects.add(new SymphonyEffect14());
        effects.add(new SymphonyEffect15());
        effects.add(new SymphonyEffect16());
        effects.add(new SymphonyEffect17(-1));
        effects.add(new SymphonyEffect18(-1));
        effects.add(new SymphonyEffect19(-1));
        effects.add(new SymphonyEffect20());
        effects.add(new SymphonyEffect21());
        effects.add(new SymphonyEffect22());
        effects.add(new SymphonyEffect23());
        effects.add(new SymphonyEffect24());
        effects.add(new SymphonyEffect25(-1,-16776961));
        effects.add(new SymphonyEffect26());
        effects.add(new SymphonyEffect27());
        effects.add(new SymphonyEffect28());
        effects.add(new SymphonyEffect29());
        effects.add(new SymphonyEffect30());
        effects.add(new SymphonyEffect31(-1, -16776961));
        effects.add(new SymphonyEffect32(-1, -16776961));
        effects.add(new SymphonyEffect33());
    }

    /**
     * Rebuilds the editor from effectIndex, the two colours, speed and the step's direction and
     * section flags. For a valid index it stops the old effect, takes the shared preset, attaches
     * it to stripView and starts it, and it shows each optional row only if the step reports that
     * the effect uses it. For any other index only the effect prompt and cancel remain, so an
     * unchosen step can't be confirmed or previewed.
     */
    private void refreshItemViews() {
        int stepNo = step.getStepIndex() + 1;
        String template = context.getString(R.string.symphony_pop_item_edit_StepNo);
        // The pattern uses character classes for the literal braces, so "{StepNo}" is replaced;
        // with step index 0 the title gets 1.
        template = template.replaceAll("[{]StepNo[}]", String.valueOf(stepNo));
        titleText.setText(template);
        if (effectIndex >= 1 && effectIndex <= 33) {
            effectItem.stop();
            // For effectIndex 5 this returns effects.get(4). That is the same object a picker row
            // may have drawn to, so it is re-bound to this editor's stripView here.
            effectItem = presetAt(effectIndex);
            effectItem.setStripView(stripView);
            effectNameText.setVisibility(View.GONE);
            stripView.setVisibility(View.VISIBLE);
            effectItem.start();
            if (SymphonyStep.hasForegroundColor(effectIndex)) {
                setForegroundVisibility(View.VISIBLE);
                foregroundLabel.setText(R.string.symphony_edit_item_ForegroundCorlor);
                // The swatch shows the colour at full brightness, and the text shows its stored
                // brightness as a rounded percent. A brightness of 0 shows a black swatch instead,
                // and 0.456 prints 46%.
                int foregroundFullColor = ColorMath.applyBrightness(foregroundColor, 1.0F);
                float brightness = ColorMath.getBrightness(foregroundColor);
                int foregroundDisplayColor = brightness == 0.0F ? Color.BLACK : foregroundFullColor;
                foregroundRgbView.setBackgroundColor(foregroundDisplayColor);
                foregroundBrightnessText.setText(Math.round(brightness * 100.0F) + "%");
            } else {
                setForegroundVisibility(View.GONE);
            }
            // Same swatch and percent logic as the foreground row, driven by backgroundColor.
            if (step.hasBackgroundColor(effectIndex)) {
                setBackgroundVisibility(View.VISIBLE);
                backgroundLabel.setText(R.string.symphony_edit_item_BackgroundCorlor);
                int backgroundFullColor = ColorMath.applyBrightness(backgroundColor, 1.0F);
                float brightness = ColorMath.getBrightness(backgroundColor);
                int backgroundDisplayColor = brightness == 0.0F ? Color.BLACK : backgroundFullColor;
                backgroundRgbView.setBackgroundColor(backgroundDisplayColor);
                backgroundBrightnessText.setText(Math.round(brightness * 100.0F) + "%");
            } else {
                setBackgroundVisibility(View.GONE);
            }
            confirmButton.setVisibility(View.VISIBLE);
            previewButton.setVisibility(View.VISIBLE);
            if (!step.hasDirection(effectIndex)) {
                directionLine.setVisibility(View.GONE);
                directionLayout.setVisibility(View.GONE);
            } else {
                directionLine.setVisibility(View.VISIBLE);
                directionLayout.setVisibility(View.VISIBLE);
                // Direction 1 shows the left icon; any other value shows the right one.
                directionIcon.setImageResource(step.getDirection() == 1 ? R.drawable.left : R.drawable.right);
            }
            if (!step.hasSection(effectIndex)) {
                sectionLine.setVisibility(View.GONE);
                sectionLayout.setVisibility(View.GONE);
            } else {
                sectionLine.setVisibility(View.VISIBLE);
                // With no device info the section row is shown. For device type 167 the row is
                // hidden, while its divider line stays visible.
                if (deviceInfo == null || deviceInfo.getDeviceType() != 167) {
                    sectionLayout.setVisibility(View.VISIBLE);
                } else {
                    sectionLayout.setVisibility(View.GONE);
                }
                // setChecked fires onSectionChecked when the state changes, which writes the same
                // value back to the step.
                sectionSwitch.setChecked(step.isSectionEnabled());
            }
        } else {
            effectNameText.setVisibility(View.VISIBLE);
            stripView.setVisibility(View.GONE);
            effectNameText.setText(R.string.symphony_pop_item_PleaseSelect);
            setForegroundVisibility(View.GONE);
            setBackgroundVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
            previewButton.setVisibility(View.GONE);
            directionLine.setVisibility(View.GONE);
            directionLayout.setVisibility(View.GONE);
            sectionLine.setVisibility(View.GONE);
            sectionLayout.setVisibility(View.GONE);
        }
        // Runs in both branches, so the seek bar and label always match the speed field.
        updateSpeedUi();
    }

    /**
     * Sets progress programmatically. Because onProgressChanged ignores fromUser, this also
     * re-derives speed through readSpeedProgress.
     */
    private void updateSpeedUi() {
        // Speed 1..100 is shown on a 0..100 seek bar
        int speedProgress = Math.round(ColorMath.mapRange(1.0F, 100.0F, 0.0F, 100.0F, speed));
        speedSeekBar.setProgress(speedProgress);
        speedText.setText(Math.round(speed) + "%");
    }

    /**
     * Fills the list on first use, so static callers need no instance. effectIndex must be 1..33,
     * since 0 or 34 makes ArrayList.get throw IndexOutOfBoundsException.
     */
    public static EffectBase presetAt(int effectIndex) {
        if (effects.size() == 0) {
            initPresets();
        }
        return effects.get(effectIndex - 1);
    }

    /**
     * Inverse of updateSpeedUi: the seek bar's 0..100 is mapped back onto speed 1..100 and rounded
     * to an int.
     */
    private int readSpeedProgress() {
        return Math.round(ColorMath.mapRange(0.0F, 100.0F, 1.0F, 100.0F, speedSeekBar.getProgress()));
    }

    /**
     * The picker view is inflated with a null parent because AlertDialog.setView supplies the
     * container. The adapter reads the static effects list, which initPresets fills at the end of
     * this method.
     */
    private void initPickerDialog() {
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pickerView = layoutInflater.inflate(R.layout.dialog_single_item_picker, null);
        pickerList = pickerView.findViewById(R.id.d_single_item_picker_ListView);
        adapter = new StepAdapter();
        pickerList.setAdapter(adapter);
        pickerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // List position 0 becomes effect 1, matching presetAt's effectIndex - 1 lookup.
                effectIndex = position + 1;
                // Stops every preset and detaches its strip view, so the closing rows stop
                // animating. This leaves the chosen preset free for refreshItemViews to bind to
                // the editor's strip.
                for (int i = 0; i < effects.size(); i++) {
                    EffectBase effectBase = effects.get(i);
                    effectBase.stop();
                    effectBase.setStripView(null);
                }
                pickerDialog.dismiss();
                // Effects that take two colours start on a blue background, the rest on black
                backgroundColor = effectIndex != 1 && effectIndex != 2 && effectIndex != 4 && effectIndex != 25 && effectIndex != 31 && effectIndex != 32
                        ? Color.BLACK : Color.BLUE;
                // refreshItemViews swaps effectItem to the newly chosen preset, so direction and
                // colours must be set after it to reach the new effect. Step direction 1 maps to
                // false here.
                refreshItemViews();
                effectItem.setDirection(step.getDirection() != 1);
                effectItem.setForegroundColor(foregroundColor);
                effectItem.setBackgroundColor(backgroundColor);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        pickerDialog = builder.create();
        pickerDialog.setView(pickerView);
        initPresets();
    }

    private void bindViews() {
        directionLine = getContentView().findViewById(R.id.line_direction);
        sectionLine = getContentView().findViewById(R.id.line_section);
        sectionLayout = getContentView().findViewById(R.id.rl_section);
        directionLayout = getContentView().findViewById(R.id.rl_direction);
        sectionSwitch = getContentView().findViewById(R.id.sw_section);
        directionIcon = getContentView().findViewById(R.id.iv_direction);
        // Both handlers write to the step directly rather than to working fields.
        sectionSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onSectionChecked(buttonView, isChecked));
        directionLayout.setOnClickListener(view -> onDirectionClick(view));
        cancelButton = getContentView().findViewById(R.id.pop_symphony_item_edit_btnCancel);
        confirmButton = getContentView().findViewById(R.id.pop_symphony_item_edit_btnConfirm);
        previewButton = getContentView().findViewById(R.id.pop_symphony_item_edit_btnPreview);
        titleText = getContentView().findViewById(R.id.pop_symphony_item_edit_tvTitle);
        effectLayout = getContentView().findViewById(R.id.pop_symphony_item_edit_layoutBtnEffect);
        effectNameText = getContentView().findViewById(R.id.pop_symphony_item_edit_tvEffectName);
        stripView = getContentView().findViewById(R.id.sv);
        foregroundLine = getContentView().findViewById(R.id.pop_symphony_item_edit_viewForegroundLine);
        foregroundLabel = getContentView().findViewById(R.id.pop_symphony_item_edit_tvForegroundLable);
        foregroundActionLayout = getContentView().findViewById(R.id.pop_symphony_item_edit_layoutForegroundAction);
        foregroundRgbView = getContentView().findViewById(R.id.pop_symphony_item_edit_tvForegroundRGB);
        foregroundBrightnessText = getContentView().findViewById(R.id.pop_symphony_item_edit_tvForegroundBrightness);
        backgroundLine = getContentView().findViewById(R.id.pop_symphony_item_edit_viewBackgroundLine);
        backgroundLabel = getContentView().findViewById(R.id.pop_symphony_item_edit_tvBackgroundLable);
        backgroundActionLayout = getContentView().findViewById(R.id.pop_symphony_item_edit_layoutBackgroundAction);
        backgroundRgbView = getContentView().findViewById(R.id.pop_symphony_item_edit_tvBackgroundRGB);
        backgroundBrightnessText = getContentView().findViewById(R.id.pop_symphony_item_edit_tvBackgroundBrightness);
        speedText = getContentView().findViewById(R.id.pop_symphony_item_edit_tvSpeed);
        speedSeekBar = getContentView().findViewById(R.id.pop_symphony_item_edit_seekBarSpeed);
        // Cancel leaves the step's effect, speed and colours as they were, but direction and
        // section have already been written to it by their handlers.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                effectItem.release();
                onCancelEdit(step);
            }
        });
        // Copies the four working fields onto the same step object and passes that object to
        // onConfirmEdit.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                effectItem.release();
                step.setEffectIndex(effectIndex);
                step.setSpeed(speed);
                step.setForegroundColor(foregroundColor);
                step.setBackgroundColor(backgroundColor);
                onConfirmEdit(step);
            }
        });
        // Builds a separate step from the working values, so the original step is not changed.
        // Section and direction are read from step because their handlers store them there.
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SymphonyStep previewStep = new SymphonyStep(true);
                previewStep.setEffectIndex(effectIndex);
                previewStep.setSpeed(speed);
                previewStep.setForegroundColor(foregroundColor);
                previewStep.setBackgroundColor(backgroundColor);
                previewStep.setSectionEnabled(step.isSectionEnabled());
                previewStep.setDirection(step.getDirection());
                onPreviewEdit(previewStep);
            }
        });
        effectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEffectList();
            }
        });
        foregroundActionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickForegroundColor();
            }
        });
        backgroundActionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickBackgroundColor();
            }
        });
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so the programmatic setProgress in updateSpeedUi also
                // lands here.
                speed = readSpeedProgress();
                speedText.setText(Math.round(speed) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Repeats the update on release, which gives the same speed as the last
                // onProgressChanged.
                speed = readSpeedProgress();
                speedText.setText(Math.round(speed) + "%");
            }
        });
    }

    /**
     * Stored on the step at once, so the value stays even if the edit is later cancelled.
     */
    private void onSectionChecked(CompoundButton buttonView, boolean isChecked) {
        step.setSectionEnabled(isChecked);
    }

    /**
     * Toggles direction between 1 and 0, with any other value becoming 1. The icon follows the
     * same rule as refreshItemViews, and the running effect restarts with its direction flag
     * flipped.
     */
    private void onDirectionClick(View view) {
        step.setDirection(step.getDirection() == 1 ? 0 : 1);
        directionIcon.setImageResource(step.getDirection() == 1 ? R.drawable.left : R.drawable.right);
        effectItem.stop();
        effectItem.setDirection(!effectItem.getDirection());
        effectItem.start();
    }

    /**
     * Adapter over the static effects list; each row shows the effect number and a live animation
     * of that preset.
     */
    private class StepAdapter extends BaseAdapter {
        @Override
        public EffectBase getItem(int i) {
            return effects.get(i);
        }

        @Override
        public int getCount() {
            return effects.size();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call and the recycled view is ignored, so each row
            // gets its own StripView. The shared preset for that position is bound to it and
            // started, replacing any strip it drew to before.
            View convertView = View.inflate(getContext(), R.layout.list_item_settled_custom, null);
            StripView stripView = convertView.findViewById(R.id.sv);
            TextView sort = convertView.findViewById(R.id.sort);
            sort.setText(String.valueOf(i + 1));
            EffectBase model = getItem(i);
            model.setStripView(stripView);
            model.start();
            return convertView;
        }
    }

    /**
     * Posted from showEffectList shortly after the dialog appears.
     */
    private void scrollPickerToTop() {
        pickerList.setSelection(0);
    }

    /**
     * Called after the window is dismissed and the running effect released.
     */
    public abstract void onCancelEdit(SymphonyStep step);

    /**
     * Receives the same step object with the edited values already set on it.
     */
    public abstract void onConfirmEdit(SymphonyStep step);

    /**
     * Receives a new step built from the working values; the edited step is untouched.
     */
    public abstract void onPreviewEdit(SymphonyStep step);

    /**
     * Builds a new window on each call over the same content view, with a translucent black
     * backdrop of alpha 200 out of 255. The window is made focusable so it receives touch and key
     * input, and the anchor is stored for later colour popups.
     */
    @Override
    public void showPopup(View anchor) {
        anchorView = anchor;
        popupWindow = new PopupWindow(getContentView(), -1, -1, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(16);
        popupWindow.showAtLocation(anchor, 17, 0, 0);
    }
}
