package com.welrerio.wifi.COMM.Protocol;

/**
 * Frames for Christmas lights (ChristmasLight_0x10) that SceneEditPresenter stores in scene
 * items: buildMultiColorCommand(selected colours) and buildCustomCommand(CustomPickerParams). Both
 * join once the Flutter picker parameter classes (flutter.bean.MultiColorPickerParams,
 * CustomPickerParams) exist.
 */
public class ChristmasProtocol {
}
