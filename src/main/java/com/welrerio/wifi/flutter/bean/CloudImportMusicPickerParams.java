package com.welrerio.wifi.flutter.bean;

import java.util.List;

/**
 * The cloud music import page starts from the tracks already imported.
 */
public class CloudImportMusicPickerParams extends PickerParams {
    private List<String> musics;

    public CloudImportMusicPickerParams(List<String> musics) {
        this.musics = musics;
    }
}
