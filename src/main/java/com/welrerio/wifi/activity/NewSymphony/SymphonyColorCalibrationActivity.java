/*
 * Walks the user through identifying the color channel order of the first device and writes the
 * result back to it. On start it queries the device, reads the current order index from byte 9 of
 * the reply, and lights the first channel. For each lit channel the user picks the color they see.
 * Next records step 0 and lights the second channel, Prev undoes that, and Complete records step
 * 1, fills step 2 with the remaining color, converts colorOrder to an order index and sends it.
 * Radio buttons for colors already chosen are hidden, so each color is picked once.
 */
package com.welrerio.wifi.activity.NewSymphony;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.PIX01.blev2.R;
import com.welrerio.wifi.ActivityCMDBase;
import com.welrerio.wifi.COMM.Protocol.PowerCommandBuilder;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.Device.BaseDeviceInfo;

public class SymphonyColorCalibrationActivity extends ActivityCMDBase {

    private String tag = SymphonyColorCalibrationActivity.class.getSimpleName();

    @BindView(R.id.rb_red)
    RadioButton rb_red;
    @BindView(R.id.rb_green)
    RadioButton rb_green;
    @BindView(R.id.rb_blue)
    RadioButton rb_blue;

    @BindView(R.id.rg_color)
    RadioGroup rg_color;

    @BindView(R.id.btn_prev)
    Button btn_prev;
    @BindView(R.id.btn_next)
    Button btn_next;
    @BindView(R.id.btn_complete)
    Button btn_complete;

    BaseDeviceInfo device;
    /**
     * Order index reported by the device, 0–5 as in buildColorOrder; stays -1 until the query
     * succeeds.
     */
    int sortType = -1;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    private final int unsetIndex = -1;
    private final int redIndexRaw = 0;
    private final int greenIndexRaw = 1;
    private final int blueIndexRaw = 2;
    private final int colorStep3 = 3;
    private final int colorStep4 = 4;
    private final int colorStep5 = 5;
    private final int unsetColor = -1;
    private final int redColorIndex = 0;
    private final int greenColorIndex = 1;
    private final int blueColorIndex = 2;

    /**
     * Slot in colorOrder that the next pick is written to: 0 at start, 1 after Next.
     */
    int calibrationStep = 0;
    /**
     * Color index of the checked radio button, -1 when none; set by the group listener.
     */
    int selectedColor = -1;
    //use r subscript to mark the color corresponding to calibrationStep
    int[] colorOrder = new int[]{-1, -1, -1};
    /**
     * The device's current order, used to choose which color to light at each step; null when the
     * reported index is outside 0–5, in which case every step lights white.
     */
    int[] sortedColorOrder;

    /**
     * Index i lists the channels in position order, and getSortTypeIndex maps the same six arrays
     * back to i, so the two are inverses; for example, 3 gives green, blue, red.
     */
    private int[] buildColorOrder(int sortType){
        switch (sortType){
            case 0: return new int[]{redIndexRaw, greenIndexRaw, blueIndexRaw};
            case 1: return new int[]{redIndexRaw, blueIndexRaw, greenIndexRaw};
            case 2: return new int[]{greenIndexRaw, redIndexRaw, blueIndexRaw};
            case 3: return new int[]{greenIndexRaw, blueIndexRaw, redIndexRaw};
            case 4: return new int[]{blueIndexRaw, redIndexRaw, greenIndexRaw};
            case 5: return new int[]{blueIndexRaw, greenIndexRaw, redIndexRaw};
            default: return null;
        }
    }

    /**
     * Returns -1 whenever colorOrder is not one of the six permutations, for example while a slot
     * is still -1.
     */
    private int getSortTypeIndex(){
        if (colorOrder[0] == redIndexRaw && colorOrder[1] == greenIndexRaw && colorOrder[2] == blueIndexRaw){
            return 0;
        }
        if (colorOrder[0] == redIndexRaw && colorOrder[1] == blueIndexRaw && colorOrder[2] == greenIndexRaw){
            return 1;
        }
        if (colorOrder[0] == greenIndexRaw && colorOrder[1] == redIndexRaw && colorOrder[2] == blueIndexRaw){
            return 2;
        }
        if (colorOrder[0] == greenIndexRaw && colorOrder[1] == blueIndexRaw && colorOrder[2] == redIndexRaw){
            return 3;
        }
        if (colorOrder[0] == blueIndexRaw && colorOrder[1] == redIndexRaw && colorOrder[2] == greenIndexRaw){
            return 4;
        }
        if (colorOrder[0] == blueIndexRaw && colorOrder[1] == greenIndexRaw && colorOrder[2] == redIndexRaw){
            return 5;
        }
        return -1;
    }

    /**
     * Maps the channel index at the given step to the color to show; an unknown index or a missing
     * order falls back to white.
     */
    private int getCalibrationColor(int[] sortType, int step){
        //return the color according to the index of sequence.
        int color;
        // With sortType 2 the order is {1,0,2}, so step 0 shows GREEN and step 1 shows RED.
        switch (sortType == null ? -1 : sortType[step]){
            case 0: color = Color.RED; break;
            case 1: color = Color.GREEN; break;
            case 2: color = Color.BLUE; break;
            default: color = Color.WHITE; break;
        }

        Log.i(tag, "getSendRGBColorInt: " + Integer.toHexString(color));

        return color;
    }


    /**
     * Used only to build log messages.
     */
    private String getSortTypeName(int sortType){
        switch (sortType){
            case 0: return "SORT_RGB";
            case 1: return "SORT_RBG";
            case 2: return "SORT_GRB";
            case 3: return "SORT_GBR";
            case 4: return "SORT_BRG";
            case 5: return "SORT_BGR";
            default: return "SORT_NULL";
        }
    }

    private void initViews(){
        ButterKnife.bind(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // clearCheck also fires this with -1, which matches no case, so selectedColor keeps its
        // value.
        rg_color.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_red: selectedColor = redColorIndex; break;
                    case R.id.rb_green: selectedColor = greenColorIndex; break;
                    case R.id.rb_blue: selectedColor = blueColorIndex; break;
                }
            }
        });
    }

    /**
     * With a color selected, it hides that button so the color cannot be picked at a later step.
     * With none selected, it shows every hidden button again, which Prev relies on after resetting
     * selectedColor. Either way the selection is cleared afterwards.
     */
    private void updateColorRadioButtons(){
        //to hide invalid radio buttons according to the selectedColor.
        if (selectedColor == unsetColor){
            if (rb_red.getVisibility() == View.GONE) rb_red.setVisibility(View.VISIBLE);
            if (rb_green.getVisibility() == View.GONE) rb_green.setVisibility(View.VISIBLE);
            if (rb_blue.getVisibility() == View.GONE) rb_blue.setVisibility(View.VISIBLE);
        }else {
            switch (selectedColor){
                case redColorIndex: rb_red.setVisibility(View.GONE); break;
                case greenColorIndex: rb_green.setVisibility(View.GONE); break;
                case blueColorIndex: rb_blue.setVisibility(View.GONE); break;
            }
        }
        selectedColor = -1;
        rg_color.clearCheck();
    }

    /**
     * The order is read and the first color sent only on a non-null reply. An error just hides the
     * loading indicator and leaves sortedColorOrder null, so later steps light white.
     */
    private void startCalibration(){
        if (device == null) {
            Log.e(tag, "startCalibrateAction: no device!");
            return;
        }

        showLoading();
        requestDeviceData(SymphonyColorCalibrationActivity.this, device,
                ProtocolCodec.buildQueryCommand(),
                9, new ResponseCallback<byte[]>() {
                    @Override
                    public void onError(String message, int code) {
                        dismissLoading();
                        Log.e(tag, "onError: " + message);
                    }

                    @Override
                    public void onSuccess(byte[] data) {
                        dismissLoading();

                        if (data != null){
                            // data[9] is a signed byte; any value outside 0–5 makes
                            // buildColorOrder return null.
                            sortType = data[9];
                            sortedColorOrder = buildColorOrder(sortType);
                            Log.i(tag, "sendQueryCommand Success: "
                                    +"sortType:"+getSortTypeName(sortType)
                            );
                            //set for begin the 1st step color.
                            sendRawBytes(PowerCommandBuilder.buildColorCommand(getCalibrationColor(sortedColorOrder, 0),
                                    30));
                        }
                    }
                });
    }

    /**
     * Example: green picked at step 0 and red here hides both buttons, so blue fills step 2,
     * colorOrder becomes {1,0,2} and index 2 is sent before closing. If no order matches, only a
     * log line is written and the screen stays open.
     */
    @OnClick(R.id.btn_complete)
    public void onBtnCompleteClick(View view){
        if (rg_color.getCheckedRadioButtonId() == -1) {
            Toast.makeText(SymphonyColorCalibrationActivity.this,
                    getResources().getText(R.string.tips_choose_light_trips_color),
                    Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        colorOrder[calibrationStep] = selectedColor;
        calibrationStep = calibrationStep + 1;
        updateColorRadioButtons();

        // The first button still visible supplies the third color without user input.
        if (rb_red.getVisibility() == View.VISIBLE){
            selectedColor = 0;
        }
        else if (rb_green.getVisibility() == View.VISIBLE){
            selectedColor = 1;
        }
        else if (rb_blue.getVisibility() == View.VISIBLE){
            selectedColor = 2;
        }
        colorOrder[calibrationStep] = selectedColor;
        calibrationStep = calibrationStep + 1;
        updateColorRadioButtons();

        int sort = getSortTypeIndex();
        if (sort == -1) Log.e(tag, "onBtnCompleteClick: SORT_NULL");
        else{
            Log.i(tag, "complete: " + getSortTypeName(sort));
            sendRawBytes(ProtocolCodec.buildSortCommand(sort));
            finish();
        }
    }

    /**
     * Records the pick for the current step, advances, and lights the channel for the new step; it
     * then swaps Next for Prev and Complete, so only two steps are chosen by hand.
     */
    @OnClick(R.id.btn_next)
    public void onBtnNextClick(View view){
        if (rg_color.getCheckedRadioButtonId() == -1) {
            Toast.makeText(SymphonyColorCalibrationActivity.this,
                    getResources().getText(R.string.tips_choose_light_trips_color),
                    Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        colorOrder[calibrationStep] = selectedColor;
        calibrationStep = calibrationStep + 1;

        updateColorRadioButtons();
        //set color according to the calibrationStep.
        sendRawBytes(PowerCommandBuilder.buildColorCommand(getCalibrationColor(sortedColorOrder, calibrationStep), 30));

        btn_next.setVisibility(View.GONE);
        btn_prev.setVisibility(View.VISIBLE);
        btn_complete.setVisibility(View.VISIBLE);
    }

    /**
     * Steps back one slot, clears its pick and shows all three buttons again, then relights that
     * step's channel and restores Next.
     */
    @OnClick(R.id.btn_prev)
    public void onBtnPrevClick(View view){
        calibrationStep = calibrationStep - 1;
        colorOrder[calibrationStep] = unsetColor;
        selectedColor = -1;

        updateColorRadioButtons();
        sendRawBytes(PowerCommandBuilder.buildColorCommand(getCalibrationColor(sortedColorOrder, calibrationStep), 30));

        btn_next.setVisibility(View.VISIBLE);
        btn_prev.setVisibility(View.GONE);
        btn_complete.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_symphony_color_calibration);
        initViews();

        // Calibration always works on the first entry from getDevices.
        device = getDevices().get(0);

        startCalibration();
    }
}
