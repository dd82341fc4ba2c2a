/*
 * Reads the audio entries in the device's external MediaStore collection, sorted by title, and
 * turns each row into a PlaybackTrack whose path is a content URI for that entry. queryMusics
 * walks the cursor row by row and closes it in a finally block. strip is a helper that cuts a file
 * name at its last dot.
 */
package com.welrerio.welrerio_audio_player;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.welrerio.welrerio_audio_player.plugin.track.PlaybackTrack;

import java.util.ArrayList;

public class MusicLibrary {


  /**
   * Returns the text before the last '.': "song.mp3" gives "song" and "a.b.flac" gives "a.b".
   * Null, empty and dot-free names come back unchanged.
   */
  public static String strip(String aName) {
    //strip extension
    if (aName != null && aName.length() > 0) {
      int dot = aName.lastIndexOf('.');
      if (dot > -1 && dot < aName.length()) {
        return aName.substring(0, dot);
      }
    }
    return aName;
  }


  public static ArrayList<PlaybackTrack> queryMusics(Context context) {
    ArrayList<PlaybackTrack> result = new ArrayList<>();

    ContentResolver resolver = context.getContentResolver();
    if (resolver == null) {
      return result;
    }
    // A null projection asks for all columns, a null selection matches every row, and rows come
    // back ordered by TITLE.
    Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.TITLE);

    if (cursor == null) {
      return result;
    }
    try {
    int count = cursor.getCount();
    for (int i = 0; i < count; i++) {
      cursor.moveToPosition(i);
      PlaybackTrack track = new PlaybackTrack();
      String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
      String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
      // Only the exact string "<unknown>" is replaced with a readable label; a null artist passes
      // through as null.
      if ("<unknown>".equals(artist)) {
        artist = "Unknown Artist";
      }
      String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
      long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
      long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
      long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
      Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
      String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
      fileName = strip(fileName);
      track.setTitle(name);
      track.setArtist(artist);
      track.setAlbum(album);
      track.setDurationMs(duration);
      track.setPath(uri.toString());
      result.add(track);
    }
    } finally {
      // Closing in finally releases the cursor even when a column lookup or getter throws partway
      // through the loop.
      cursor.close();
    }

    return result;
  }

}
