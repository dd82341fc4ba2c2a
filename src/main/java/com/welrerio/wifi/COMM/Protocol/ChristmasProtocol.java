package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.flutter.bean.CustomPickerParams;

import java.util.List;

/**
 * Frames for Christmas lights (ChristmasLight_0x10) that SceneEditPresenter stores in scene items,
 * in the layout ProtocolCodec describes: the colours of the multi-colour picker and the function
 * of the custom picker.
 */
public class ChristmasProtocol {

    /**
     * 56, the number of colours, each colour as R G B in the order picked, the end byte and the
     * checksum.
     */
    public static byte[] buildMultiColorCommand(List<Integer> colors) {
        int[] values = new int[colors.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = colors.get(i);
        }
        return ProtocolCodec.frame(0x56, false, ProtocolCodec.join(new int[]{values.length}, ProtocolCodec.rgbValues(values)));
    }

    /**
     * 57, the value of the picked function, the end byte and the checksum.
     */
    public static byte[] buildCustomCommand(CustomPickerParams params) {
        return ProtocolCodec.frame(0x57, false, params.function.funValue);
    }
}
