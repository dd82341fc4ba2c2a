/*
 * Keeps the microphone music screen's color list and mode in per-user AppSettings entries.
 * loadState fills both from storage. addColor, updateColor and removeColor each run a synchronized
 * task on an RxJava io thread; the task copies the newest list, applies one change, saves the list
 * as JSON under the user's key and posts it to colorList. pendingColors holds that newest list, so
 * back-to-back edits build on each other even before a posted value reaches colorList. setMicMode
 * saves the mode and sets it at once, so it must be called on the main thread.
 */
package com.welrerio.wifi.viewmodel;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Model.PreventConfusionModels.MusicColor;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class MicMusicViewModel extends ViewModel {

    private Gson gson = new Gson();

    /**
     * Seven RGB colors that loadSavedState uses when nothing is saved or every saved entry is all
     * zero.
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
     * Captured once at construction. Loading and the writers look up the current user's id on
     * each call.
     */
    private String userUniId;

    /**
     * Newest list written by a task or by loading. postValue reaches colorList later on the main
     * thread, so colorList.getValue() can lag behind a finished task; the tasks read this field
     * first for that reason.
     */
    private List<MusicColor> pendingColors;

    public MutableLiveData<List<MusicColor>> colorList = new MutableLiveData<>();

    public MutableLiveData<Integer> micMode = new MutableLiveData<>();

    public void addColor(MusicColor musicColor) {
        runOnIoThread(emitter -> addColor(musicColor, emitter)).subscribe();
    }

    public void updateColor(int index, int r, int g, int b) {
        runOnIoThread(emitter -> updateColor(index, r, g, b, emitter)).subscribe();
    }

    /**
     * Replaces the color at index with one built from r, g and b. index must lie in 0..size-1, and
     * a list must already exist from loadState or addColor, because the copy is taken without a
     * null check.
     */
    private synchronized void updateColor(int index, int r, int g, int b, ObservableEmitter<Object> emitter) {
        List<MusicColor> before = pendingColors != null ? pendingColors : colorList.getValue();
        List<MusicColor> newColors = new ArrayList<>(before);
        newColors.set(index, new MusicColor(r, g, b));
        pendingColors = newColors;
        AppSettings.getInstance().putString("SAVE_MUSICCOLOR_LIST_MIC" + ConnectionManager.getCurrent().getUserUniId(), gson.toJson(newColors));
        colorList.postValue(newColors);
    }

    /**
     * The action runs on the io scheduler when subscribed, and anything it emits is delivered on
     * the Android main thread.
     */
    private static <T> Observable<T> runOnIoThread(MicMusicViewModel.EmitterAction<T> action) {
        return Observable.create(action::emit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public MicMusicViewModel() {
        this.userUniId = ConnectionManager.getCurrent().getUserUniId();
    }

    private interface EmitterAction<T> {
        void emit(ObservableEmitter<T> emitter);
    }

    private synchronized void addColor(MusicColor musicColor, ObservableEmitter<Object> emitter) {
        List<MusicColor> before = pendingColors != null ? pendingColors : colorList.getValue();
        // Copies the list so the value already handed to colorList observers is never changed in
        // place. A missing or empty list starts fresh, so adding the first color gives a one-entry
        // list.
        List<MusicColor> newColors = before != null && !before.isEmpty() ? new ArrayList<>(before) : new ArrayList<>();
        newColors.add(musicColor);
        pendingColors = newColors;
        AppSettings.getInstance().putString("SAVE_MUSICCOLOR_LIST_MIC" + ConnectionManager.getCurrent().getUserUniId(), gson.toJson(newColors));
        colorList.postValue(newColors);
    }

    public void loadState() {
        runOnIoThread(this::loadSavedState).subscribe();
    }

    private synchronized void loadSavedState(ObservableEmitter<Object> emitter) {
        // A missing entry gives null here; TextUtils.isEmpty treats that like an empty string and
        // sends it to the defaults branch.
        String colorListSerial = AppSettings.getInstance().getString("SAVE_MUSICCOLOR_LIST_MIC" + ConnectionManager.getCurrent().getUserUniId(), null);
        List<MusicColor> colors = new ArrayList<>();
        if (!TextUtils.isEmpty(colorListSerial)) {
            colors.addAll(gson.fromJson(colorListSerial, new TypeToken<ArrayList<MusicColor>>() {
            }.getType()));

            // All-zero entries are treated as invalid and dropped
            for (Iterator<MusicColor> iterator = colors.iterator(); iterator.hasNext(); ) {
                MusicColor color = iterator.next();
                // warm is checked as well, so an entry with only a warm value is kept.
                if (color.red == 0 && color.green == 0 && color.blue == 0 && color.warm == 0) {
                    iterator.remove();
                }
            }

            // If filtering removed every entry, the defaults are used, so loading never posts an
            // empty list.
            if (colors.size() == 0) {
                colors.addAll(Arrays.asList(defaultColors));
            }
        } else {
            colors.addAll(Arrays.asList(defaultColors));
        }

        // Setting pendingColors here lets an edit issued right after loading build on the loaded
        // list before the posted value arrives.
        pendingColors = colors;
        this.colorList.postValue(colors);

        // Mode 0 is used when the user has no saved mode.
        int musicMode = AppSettings.getInstance().getInt("SAVE_MUSIC_MODE_MIC" + ConnectionManager.getCurrent().getUserUniId(), 0);
        this.micMode.postValue(musicMode);
    }


    public void removeColor(MusicColor color) {
        runOnIoThread(emitter -> removeColorTask(color, emitter)).subscribe();
    }

    private synchronized void removeColorTask(MusicColor color, ObservableEmitter<Object> emitter) {
        List<MusicColor> before = pendingColors != null ? pendingColors : colorList.getValue();
        List<MusicColor> newColors = before != null && !before.isEmpty() ? new ArrayList<>(before) : new ArrayList<>();
        // List.remove(Object) drops only the first element that MusicColor.equals matches. When
        // nothing matches, the unchanged copy is still saved and posted.
        newColors.remove(color);
        pendingColors = newColors;
        AppSettings.getInstance().putString("SAVE_MUSICCOLOR_LIST_MIC" + ConnectionManager.getCurrent().getUserUniId(), gson.toJson(newColors));
        colorList.postValue(newColors);
    }

    public void setMicMode(int mode) {
        // The value is saved first and then applied with setValue, which throws when called off
        // the main thread.
        AppSettings.getInstance().putInt("SAVE_MUSIC_MODE_MIC" + ConnectionManager.getCurrent().getUserUniId(), mode);
        micMode.setValue(mode);
    }

}
