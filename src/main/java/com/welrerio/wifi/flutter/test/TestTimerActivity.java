/*
 * Shows buttons that each open a Flutter picker through FlutterUtil.startFlutterPickerActivity,
 * then shows the picker's returned "content" extra in a toast. onCreate wires the buttons. The
 * route each button uses decides the request code, and onActivityResult switches on that code to
 * label the toast. The preset and plant-light buttons fill parameter objects first, while the
 * other pickers get an empty PickerParams.
 */
package com.welrerio.wifi.flutter.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Common.AppLog;
import com.welrerio.wifi.flutter.bean.PickerParams;
import com.welrerio.wifi.flutter.bean.PlantLightPickerParams;
import com.welrerio.wifi.flutter.bean.PresetPickerParams;
import com.welrerio.wifi.flutter.utils.FlutterUtil;

public class TestTimerActivity extends AppCompatActivity {
    /**
     * Runs after a picker opened from this screen closes. Only RESULT_OK results are handled, so a
     * cancelled picker shows nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // The content extra is logged before the switch, so a request code with no case below
            // is still logged but shows no toast.
            AppLog.e("TAG", "result content:" + data.getStringExtra("content"));
            // Request codes come from the route-to-code mapping in
            // FlutterUtil.startFlutterPickerActivity; for example ROUTE_PRESET_PICK gives 1003 and
            // lands in the preset case.
            switch (requestCode) {
                case FlutterUtil.REQUEST_CODE_SINGLE:
                    Toast.makeText(this, "single content:" + data.getStringExtra("content"), Toast.LENGTH_LONG).show();
                    break;
                case FlutterUtil.REQUEST_CODE_MULTI:
                    Toast.makeText(this, "multi content:" + data.getStringExtra("content"), Toast.LENGTH_LONG).show();
                    break;
                case FlutterUtil.REQUEST_CODE_PRESET:
                    Toast.makeText(this, "preset content:" + data.getStringExtra("content"), Toast.LENGTH_LONG).show();
                    break;
                case FlutterUtil.REQUEST_CODE_CUSTOM:
                    Toast.makeText(this, "custom content:" + data.getStringExtra("content"), Toast.LENGTH_LONG).show();
                    break;
                case FlutterUtil.REQUEST_CODE_PLANT_LIGHT:
                    Toast.makeText(this, "plant_light content:" + data.getStringExtra("content"), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain every button id looked up below, because each findViewById
        // result has a listener set on it directly.
        setContentView(R.layout.activity_test_timer);

        findViewById(R.id.btn_single_picker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Single, multi and custom pickers start with a default PickerParams, which is
                // still serialized into the route's params query because the object is non-null.
                FlutterUtil.startFlutterPickerActivity(TestTimerActivity.this, FlutterUtil.ROUTE_SINGLE_PICK, new PickerParams());
            }
        });

        findViewById(R.id.btn_multi_picker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlutterUtil.startFlutterPickerActivity(TestTimerActivity.this, FlutterUtil.ROUTE_MULTI_PICK, new PickerParams());
            }
        });

        findViewById(R.id.btn_custom_picker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ROUTE_CUSTOM_PICK has no branch of its own in startFlutterPickerActivity; it
                // reaches the final else, which yields REQUEST_CODE_CUSTOM.
                FlutterUtil.startFlutterPickerActivity(TestTimerActivity.this, FlutterUtil.ROUTE_CUSTOM_PICK, new PickerParams());
            }
        });

        findViewById(R.id.btn_preset_picker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sample preset with function value 5 and speed 80, serialized as JSON into the
                // route so the Flutter page starts with these values.
                PresetPickerParams params = new PresetPickerParams();
                PresetPickerParams.Function function = new PresetPickerParams.Function();
                function.funValue = 5;
                params.function = function;
                params.speed = 80;
                FlutterUtil.startFlutterPickerActivity(TestTimerActivity.this, FlutterUtil.ROUTE_PRESET_PICK, params);
            }
        });

        findViewById(R.id.btn_plant_light_picker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlantLightPickerParams params = new PlantLightPickerParams();
                // Sample first item built from the constructor's four arguments 0, true, 200 and
                // 200, whose meaning is defined by PlantLightItemBean.
                PlantLightPickerParams.PlantLightItemBean item0 = new PlantLightPickerParams.PlantLightItemBean(
                        0,
                        true,
                        200,
                        200
                );
                params.setItem0(item0);
                FlutterUtil.startFlutterPickerActivity(TestTimerActivity.this, FlutterUtil.ROUTE_PLANT_LIGHT_PICK, params);
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the test screen without setting a result.
                finish();
            }
        });
    }
}
