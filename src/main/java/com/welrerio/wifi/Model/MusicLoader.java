package com.welrerio.wifi.Model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.welrerio.wifi.Model.PreventConfusionModels.Music;

import java.util.ArrayList;

/**
 * Reads the music stored on the phone from the media store.
 */
public class MusicLoader {

    /**
     * Every audio entry of the external media store, sorted by title. Each track's url is its
     * content URI, which MusicPlayer opens through the content resolver. An empty list is
     * returned when the store can't be queried.
     */
    public static ArrayList<Music> getMusics(Context context) {
        ArrayList<Music> result = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            return result;
        }
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null,
                MediaStore.Audio.Media.TITLE);
        if (cursor == null) {
            return result;
        }
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                // The media store reports a missing artist as "<unknown>".
                if ("<unknown>".equals(artist)) {
                    artist = "";
                }
                Music music = new Music();
                music.setName(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
                music.setSinger(artist);
                music.setUrl(uri.toString());
                music.setTime(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)));
                music.setSourceFrom(Music.SourceFrom.PHONE);
                result.add(music);
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}
