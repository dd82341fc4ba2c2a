package com.welrerio.wifi.viewmodel;

import android.text.TextUtils;

import androidx.lifecycle.q;
import androidx.lifecycle.z;

import com.google.gson.d_2;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Model.PreventConfusionModels.MusicColor;

import io.reactivex.f_2;
import io.reactivex.g_2;
import io.reactivex.r.b.a;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Colour list and mic mode for microphone music, saved under _MIC keys kept apart from
 * MusicViewModel's.
 */
public class MicMusicViewModel extends z {

    private d_2 gson = new d_2();

    /**
     * Same fallback palette as MusicViewModel.
     */
    private MusicColor[] defaultColors = new MusicColor[]{
            new MusicColor(255, 0, 0),
            new MusicColor(255, 165, 0),
            new MusicColor(0, 255, 0),
            new MusicColor(0, 127, 255),
            new MusicColor(0, 0, 255),
            new MusicColor(139, 0, 255),
            new MusicColor(255, 255, 0)
    };
    /**
     * Captured once at construction and read only by loadSavedState. The writers look up the
     * current user's id on each call.
     */
    private String userUniId;

    public q<List<MusicColor>> colorList = new q<>();

    public q<Integer> micMode = new q<>();

    public void addColor(MusicColor musicColor) {
        runOnIoThread(emitter -> addColor(musicColor, emitter)).P();
    }

    public void updateColor(int index, int r, int g, int b) {
        runOnIoThread(emitter -> updateColor(index, r, g, b, emitter)).P();
    }

    /**
     * index must be within the loaded list, or set throws.
     */
    private void updateColor(int index, int r, int g, int b, g_2<Object> emitter) {
        List<MusicColor> before = colorList.d();
        List<MusicColor> newColors = new ArrayList<>(before);
        newColors.set(index, new MusicColor(r, g, b));
        AppSettings.getInstance().putString("SAVE_MUSICCOLOR_LIST_MIC" + ConnectionManager.getCurrent().getUserUniId(), gson.t(newColors));
        colorList.k(newColors);
    }

    private static <T> f_2<T> runOnIoThread(MicMusicViewModel.EmitterAction<T> action) {
        return f_2.i(action::emit)
                .V(io.reactivex.z.a.b())
                .D(a.a());
    }

    public MicMusicViewModel() {
        this.userUniId = ConnectionManager.getCurrent().getUserUniId();
    }

    private interface EmitterAction<T> {
        void emit(g_2<T> emitter);
    }

    /**
     * Appends to a copy so the published list is a new instance. A missing or empty list counts as
     * empty.
     */
    private void addColor(MusicColor musicColor, g_2<Object> emitter) {
        List<MusicColor> before = colorList.d();
        List<MusicColor> newColors = before != null && !before.isEmpty() ? new ArrayList<>(before) : new ArrayList<>();
        newColors.add(musicColor);
        AppSettings.getInstance().putString("SAVE_MUSICCOLOR_LIST_MIC" + ConnectionManager.getCurrent().getUserUniId(), gson.t(newColors));
        colorList.k(newColors);
    }

    public void loadState() {
        runOnIoThread(this::loadSavedState).P();
    }

    /**
     * Unlike MusicViewModel's guarded load, this always reloads and replaces colours held in
     * memory.
     */
    private void loadSavedState(g_2<Object> emitter) {
        String colorListSerial = AppSettings.getInstance().getString("SAVE_MUSICCOLOR_LIST_MIC" + userUniId, null);
        List<MusicColor> colors = new ArrayList<>();
        if (!TextUtils.isEmpty(colorListSerial)) {
            colors.addAll(gson.l(colorListSerial, new com.google.gson.u.a<ArrayList<MusicColor>>() {
            }.getType()));

            // All-zero entries are treated as invalid and dropped
            for (Iterator<MusicColor> iterator = colors.iterator(); iterator.hasNext(); ) {
                MusicColor color = iterator.next();
                if (color.red == 0 && color.green == 0 && color.blue == 0 && color.warm == 0) {
                    iterator.remove();
                }
            }

            if (colors.size() == 0) {
                colors.addAll(Arrays.asList(defaultColors));
            }
        } else {
            colors.addAll(Arrays.asList(defaultColors));
        }

        this.colorList.k(colors);

        int musicMode = AppSettings.getInstance().getInt("SAVE_MUSIC_MODE_MIC" + ConnectionManager.getCurrent().getUserUniId(), 0);
        this.micMode.k(musicMode);
    }


    public void removeColor(MusicColor color) {
        runOnIoThread(emitter -> removeColorTask(color, emitter)).P();
    }

    /**
     * Only the first equal colour is removed.
     */
    private void removeColorTask(MusicColor color, g_2<Object> emitter) {
        List<MusicColor> before = colorList.d();
        List<MusicColor> newColors = before != null && !before.isEmpty() ? new ArrayList<>(before) : new ArrayList<>();
        newColors.remove(color);
        AppSettings.getInstance().putString("SAVE_MUSICCOLOR_LIST_MIC" + ConnectionManager.getCurrent().getUserUniId(), gson.t(newColors));
        colorList.k(newColors);
    }

    public void setMicMode(int mode) {
        AppSettings.getInstance().putInt("SAVE_MUSIC_MODE_MIC" + ConnectionManager.getCurrent().getUserUniId(), mode);
        micMode.m(mode);
    }

}
