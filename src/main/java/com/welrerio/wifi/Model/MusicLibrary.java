package com.welrerio.wifi.Model;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Model.PreventConfusionModels.Music;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Finds a track again when its saved URL no longer plays: on the phone by its name, and in the
 * playlist MusicViewModel saves for the current user ("MusicUser=" and the user's id).
 */
public class MusicLibrary {

    /**
     * The first phone track (MusicLoader) with the given name, or null.
     */
    public static Music findMusicByName(String name, Context context) {
        for (Music music : MusicLoader.getMusics(context)) {
            if (Objects.equals(music.getName(), name)) {
                return music;
            }
        }
        return null;
    }

    /**
     * The saved playlist; empty when none is saved.
     */
    public static ArrayList<Music> getSavedMusicList() {
        String json = AppSettings.getInstance().getString("MusicUser=" + ConnectionManager.getCurrent().getUserUniId(), null);
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        }
        ArrayList<Music> list = new Gson().fromJson(json, new TypeToken<ArrayList<Music>>() {
        }.getType());
        return list != null ? list : new ArrayList<>();
    }

    /**
     * Puts music in place of the first entry with the same name. False when no entry has it.
     */
    public static boolean replaceMusic(ArrayList<Music> list, Music music) {
        for (int i = 0; i < list.size(); i++) {
            if (Objects.equals(list.get(i).getName(), music.getName())) {
                list.set(i, music);
                return true;
            }
        }
        return false;
    }
}
