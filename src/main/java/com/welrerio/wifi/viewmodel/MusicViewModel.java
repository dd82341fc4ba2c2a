/*
 * Holds the music screen's state: the track list, the current track, the color list, the style,
 * and the play and music modes, each saved per user in AppSettings. loadState reads them on an io
 * thread, and then restoreLastPlayed restores the current track on the main thread. Track edits
 * run synchronously through setMusicList, which saves the list and keeps the current track when
 * its url is still present. Color edits run as synchronized io tasks that save the list and post
 * it. The progressText mapping also saves the current track as the last one played, and playNext
 * and playPrevious move through the list according to playModel.
 */
package com.welrerio.wifi.viewmodel;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Model.MusicStyle;
import com.welrerio.wifi.Model.PreventConfusionModels.Music;
import com.welrerio.wifi.Model.PreventConfusionModels.MusicColor;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Random;

public class MusicViewModel extends ViewModel {

    private Gson gson = new Gson();

    /**
     * Newest color list written by a color task, read before colorList because postValue reaches
     * colorList later. loadSavedState does not set it, so until the first color edit the tasks
     * read colorList instead.
     */
    private List<MusicColor> latestColors;

    public MusicColor[] defaultColors = new MusicColor[]{
            new MusicColor(255, 0, 0),
            new MusicColor(255, 165, 0),
            new MusicColor(0, 255, 0),
            new MusicColor(0, 127, 255),
            new MusicColor(0, 0, 255),
            new MusicColor(139, 0, 255),
            new MusicColor(255, 255, 0)
    };
    /**
     * Set by setMusicList: true when the current track's url was not in the new list and the first
     * track was chosen instead, false when the current track was kept.
     */
    public boolean fallbackUsed = false;

    public MutableLiveData<ArrayList<Music>> musicList = new MutableLiveData<>();

    public MutableLiveData<List<MusicColor>> colorList = new MutableLiveData<>();

    public MutableLiveData<MusicStyle> musicStyle = new MutableLiveData<>();

    /**
     * loadSavedState sets this to -1; no other method in this class writes it.
     */
    public MutableLiveData<Integer> playStatus = new MutableLiveData<>();
    public MutableLiveData<Music> currentMusic = new MutableLiveData<>();
    public MutableLiveData<Integer> musicMode = new MutableLiveData<>();

    /**
     * Loading defaults this to 1. pickNextMusic treats 2 as shuffle and 3 as repeat-one; any other
     * value steps through the list in order.
     */
    public MutableLiveData<Integer> playModel = new MutableLiveData<>();

    /**
     * formatPosition runs only while progressText has an active observer, and only then is the
     * last played track saved.
     */
    public LiveData<String> progressText = Transformations.map(currentMusic, this::formatPosition);

    private static <T> Observable<T> runOnIoThread(MusicViewModel.EmitterAction<T> action) {
        return Observable.create(action::emit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Saves an empty list for the user and clears the list and the current track at once, so this
     * must run on the main thread.
     */
    public void clearUserMusic() {
        AppSettings.getInstance().putString("MusicUser=" + ConnectionManager.getCurrent().getUserUniId(), gson.toJson(new ArrayList<>()));
        musicList.setValue(new ArrayList<>());
        currentMusic.setValue(null);
    }


    public void removeColor(MusicColor color) {
        runOnIoThread(emitter -> removeColorTask(color, emitter)).subscribe();
    }

    private synchronized void removeColorTask(MusicColor color, ObservableEmitter<Object> emitter) {
        List<MusicColor> before = readColors();
        List<MusicColor> newColors = before != null && !before.isEmpty() ? new ArrayList<>(before) : new ArrayList<>();
        // Removes the first element that MusicColor.equals matches. With no match, the copy is
        // still saved and posted.
        newColors.remove(color);
        AppSettings.getInstance().putString("SAVE_MUSICCOLOR_LIST" + ConnectionManager.getCurrent().getUserUniId(), gson.toJson(newColors));
        latestColors = newColors;
        colorList.postValue(newColors);
    }

    public void removeMusic(Music music) {
        // musicList must already hold a value, since the copy fails on null. Only the first track
        // with the same url is dropped, and Objects.equals lets two null urls match.
        ArrayList<Music> newList = new ArrayList<>(musicList.getValue());
        for (Iterator<Music> iterator = newList.iterator(); iterator.hasNext(); ) {
            Music item = iterator.next();
            if (Objects.equals(item.getUrl(), music.getUrl())) {
                iterator.remove();
                break;
            }
        }
        // A null source makes setMusicList replace the whole list with this one and then pick the
        // current track again.
        setMusicList(new ArrayList<>(newList), null);
    }

    public void setMusicList(ArrayList<Music> theMusicList, Music.SourceFrom sourceFrom) {
        ArrayList<Music> newList = new ArrayList<>(musicList.getValue());
        if (sourceFrom != null) {
            for (Iterator<Music> iterator = newList.iterator(); iterator.hasNext(); ) {
                Music item = iterator.next();
                // && binds tighter than ||. Entries from sourceFrom are removed, and for PHONE so
                // are entries with no source. Entries from other sources stay, and the new tracks
                // are appended after them.
                if (sourceFrom == Music.SourceFrom.PHONE && item.getSourceFrom() == null || Objects.equals(sourceFrom, item.getSourceFrom())) {
                    iterator.remove();
                }
            }
        } else {
            // With no source the old list is dropped entirely, so theMusicList becomes the full
            // list.
            newList.clear();
        }
        newList.addAll(theMusicList);
        AppSettings.getInstance().putString("MusicUser=" + ConnectionManager.getCurrent().getUserUniId(), gson.toJson(newList));
        musicList.setValue(newList);
        if (!newList.isEmpty()) {
            Music selected;
            Music current = currentMusic.getValue();
            selected = null;
            // There is no break, so if several tracks share the current url the last one wins.
            // With no current track the comparison is against null, so a track with a null url
            // would be chosen.
            for (Music other : newList) {
                if (Objects.equals(other.getUrl(),
                        current == null ? null : current.getUrl())) {
                    selected = other;
                }
            }

            // Example: the current url is absent from the new list, so the first track becomes
            // current and fallbackUsed is set to true.
            if (selected == null) {
                fallbackUsed = true;
                currentMusic.setValue(newList.get(0));
            } else {
                fallbackUsed = false;
                currentMusic.setValue(selected);
            }
        } else {
            currentMusic.setValue(null);
        }
    }

    public void setMusicMode(int mode) {
        AppSettings.getInstance().putInt("SAVE_MUSIC_MODE" + ConnectionManager.getCurrent().getUserUniId(), mode);
        musicMode.setValue(mode);
    }

    public void setMusicStyle(String style) {
        AppSettings.getInstance().putString("SAVE_MUSIC_STYLE" + ConnectionManager.getCurrent().getUserUniId(), style);
        // style must be the exact name of a MusicStyle constant, or valueOf throws.
        musicStyle.setValue(MusicStyle.valueOf(style));
    }

    public void addColor(MusicColor musicColor) {
        runOnIoThread(emitter -> addColorTask(musicColor, emitter)).subscribe();
    }

    public void addMusic(ArrayList<Music> theMusicList) {
        ArrayList<Music> before = new ArrayList<>(musicList.getValue());

        List<String> beforeUrlList = Observable.fromIterable(before)
                .map(Music::getUrl)
                .toList()
                .blockingGet();

        // Removes from the caller's own list every track whose url is already present. Duplicates
        // inside theMusicList itself are kept. Example: existing urls a and b, incoming a and c,
        // leaves c to append.
        Iterator<Music> iterator = theMusicList.iterator();
        while (iterator.hasNext()) {
            Music music = iterator.next();
            String url = music.getUrl();
            if (beforeUrlList.contains(url)) {
                iterator.remove();
            }
        }

        before.addAll(theMusicList);
        // Passing null replaces the list with the old tracks followed by the new ones, so the
        // existing order is kept.
        setMusicList(before, null);
    }


    private interface EmitterAction<T> {
        void emit(ObservableEmitter<T> emitter);
    }

    /**
     * Prefers latestColors and falls back to colorList only until a color task has run.
     */
    private List<MusicColor> readColors() {
        return latestColors != null ? latestColors : colorList.getValue();
    }

    private synchronized void addColorTask(MusicColor musicColor, ObservableEmitter<Object> emitter) {
        List<MusicColor> before = readColors();
        List<MusicColor> newColors = before != null && !before.isEmpty() ? new ArrayList<>(before) : new ArrayList<>();
        newColors.add(musicColor);
        AppSettings.getInstance().putString("SAVE_MUSICCOLOR_LIST" + ConnectionManager.getCurrent().getUserUniId(), gson.toJson(newColors));
        latestColors = newColors;
        colorList.postValue(newColors);
    }

    public void switchPlayMode() {
        // Cycles 1 → 2 → 3 → 1; any other value just goes up by one, for example 0 → 1. Unboxing
        // fails if playModel has no value yet, so loadState must have delivered it first.
        int mode = playModel.getValue();
        if (mode == 3) mode = 1;
        else mode += 1;

        playModel.setValue(mode);
        AppSettings.getInstance().putInt("SAVE_MUSIC_PLAY_MODEL" + ConnectionManager.getCurrent().getUserUniId(), mode);
    }

    public void updateColor(int index, int r, int g, int b) {
        runOnIoThread(emitter -> updateColorTask(index, r, g, b, emitter)).subscribe();
    }

    /**
     * index must lie in 0..size-1, and a list must already exist, because the copy is taken
     * without a null check.
     */
    private synchronized void updateColorTask(int index, int r, int g, int b, ObservableEmitter<Object> emitter) {
        List<MusicColor> before = readColors();
        List<MusicColor> newColors = new ArrayList<>(before);
        newColors.set(index, new MusicColor(r, g, b));
        AppSettings.getInstance().putString("SAVE_MUSICCOLOR_LIST" + ConnectionManager.getCurrent().getUserUniId(), gson.toJson(newColors));
        latestColors = newColors;
        colorList.postValue(newColors);
    }

    public void loadState() {
        // The source only completes, and observeOn moves that completion to the main thread.
        // restoreLastPlayed therefore runs there after all values have been posted, but it reads
        // musicList with getValue, so it sees the loaded list only once that posted value has been
        // applied.
        runOnIoThread(this::loadSavedState)
                .doOnComplete(this::restoreLastPlayed)
                .subscribe();
    }

    private void loadSavedState(ObservableEmitter<Object> emitter) {
        // The color and track lists load only while their LiveData is empty, so repeated calls
        // keep in-memory edits. Style, modes and play status are read again on every call.
        if (this.colorList.getValue() == null) {
            String colorListSerial = AppSettings.getInstance().getString("SAVE_MUSICCOLOR_LIST" + ConnectionManager.getCurrent().getUserUniId(), null);
            List<MusicColor> colors = new ArrayList<>();
            if (!TextUtils.isEmpty(colorListSerial)) {
                colors.addAll(gson.fromJson(colorListSerial, new TypeToken<ArrayList<MusicColor>>() {
                }.getType()));

                // All-zero entries are treated as invalid and dropped
                for (Iterator<MusicColor> iterator = colors.iterator(); iterator.hasNext(); ) {
                    MusicColor color = iterator.next();
                    if (color.red == 0 && color.green == 0 && color.blue == 0 && color.warm == 0) {
                        iterator.remove();
                    }
                }

                // If every saved color was all zero, the defaults are used so the posted list is
                // never empty.
                if (colors.size() == 0) {
                    colors.addAll(Arrays.asList(defaultColors));
                }
            } else {
                colors.addAll(Arrays.asList(defaultColors));
            }
            this.colorList.postValue(colors);
        }

        if (this.musicList.getValue() == null) {
            ArrayList<Music> musicList = new ArrayList<>();
            String musicListSerial = AppSettings.getInstance().getString("MusicUser=" + ConnectionManager.getCurrent().getUserUniId(), null);
            if (!TextUtils.isEmpty(musicListSerial)) {
                ArrayList<Music> beforeMusicList = gson.fromJson(musicListSerial, new TypeToken<ArrayList<Music>>() {
                }.getType());

                for (Iterator<Music> iterator = beforeMusicList.iterator(); iterator.hasNext(); ) {
                    Music music = iterator.next();
                    // Tracks without a url are dropped, because matching, de-duplication and
                    // restoring all go by url.
                    if (TextUtils.isEmpty(music.getUrl())) {
                        iterator.remove();
                    }
                }
                if (beforeMusicList.size() > 0) {
                    musicList.addAll(beforeMusicList);
                }
            }
            this.musicList.postValue(musicList);
        }


        // The default is MusicStyle.DEFAULT. A saved name that is not a constant makes valueOf
        // throw here.
        String musicStyleSerial = AppSettings.getInstance().getString("SAVE_MUSIC_STYLE" + ConnectionManager.getCurrent().getUserUniId(), MusicStyle.DEFAULT.name());
        this.musicStyle.postValue(MusicStyle.valueOf(musicStyleSerial));

        int musicMode = AppSettings.getInstance().getInt("SAVE_MUSIC_MODE" + ConnectionManager.getCurrent().getUserUniId(), 0);
        this.musicMode.postValue(musicMode);


        int playModel = AppSettings.getInstance().getInt("SAVE_MUSIC_PLAY_MODEL" + ConnectionManager.getCurrent().getUserUniId(), 1);
        this.playModel.postValue(playModel);
        this.playStatus.postValue(-1);

        // Completing is what triggers restoreLastPlayed through doOnComplete.
        emitter.onComplete();
    }

    private void restoreLastPlayed() {
        List<Music> tempMusicList = musicList.getValue();

        // If no last track is saved, currentMusic is left unchanged.
        String lastPlayServer = AppSettings.getInstance().getString("SAVE_LAST_PLAY_MUSIC" + ConnectionManager.getCurrent().getUserUniId(), null);
        if (!TextUtils.isEmpty(lastPlayServer)) {
            try {
                Music lastPlayMusic = gson.fromJson(lastPlayServer, new TypeToken<Music>() {
                }.getType());
                for (Music music : tempMusicList) {
                    // A null url in the list, a parse failure or a null list all throw and end in
                    // the catch, the same way as a saved track that is not found.
                    if (music.getUrl().equals(lastPlayMusic.getUrl())) {
                        this.currentMusic.setValue(music);
                        return;
                    }
                }
                throw new RuntimeException("music not in list");
            } catch (Exception e) {
                // The fallback takes the first track whenever the list has one.
                if (tempMusicList != null && !tempMusicList.isEmpty()) {
                    this.currentMusic.setValue(tempMusicList.get(0));
                }
            }
        }
    }

    private String formatPosition(Music music) {
        List<Music> musicList = this.musicList.getValue();

        if (music == null || musicList == null || musicList.isEmpty()) {
            return "";
        }

        String lastPlayedMusic = gson.toJson(music);
        // Every new current track is saved as the last one played, which restoreLastPlayed reads
        // on the next load.
        AppSettings.getInstance().putString("SAVE_LAST_PLAY_MUSIC" + ConnectionManager.getCurrent().getUserUniId(), lastPlayedMusic);

        // indexOf uses Music.equals, and a track not in the list gives -1 and so shows "0 of N".
        // Example: the third of five tracks gives "3 of 5".
        int index = musicList.indexOf(music);

        return String.format("%d of %d", index + 1, musicList.size());
    }

    // Play mode 2 shuffles while avoiding the current track, mode 3 repeats it;
    // any other mode returns null so the caller steps through the list.
    private Music pickNextMusic() {
        List<Music> theMuiscList = musicList.getValue();
        int playModel = this.playModel.getValue();
        int index = theMuiscList.indexOf(currentMusic.getValue());

        Random random = new Random();
        // Repeat needs the current track to be in the list. With index -1, mode 3 returns null and
        // the caller steps in order.
        if (playModel == 3 && index >= 0) {
            return theMuiscList.get(index);
        } else if (playModel == 2) {
            int randomIndex = 0;
            if (theMuiscList.size() > 2) {
                randomIndex = random.nextInt(theMuiscList.size());
                // A pick equal to the current track moves by one. It moves up when it is above
                // half and not last, or when it is 0, and down otherwise. With size 5: 3 → 4, 4 →
                // 3, 0 → 1, 2 → 1, so the result stays in 0..size-1.
                if (randomIndex == index) {
                    if (randomIndex > theMuiscList.size() / 2 && randomIndex != theMuiscList.size() - 1 || randomIndex == 0) {
                        randomIndex++;
                    } else {
                        randomIndex--;
                    }
                }
            } else if (theMuiscList.size() > 1) {
                // With two tracks the pick alternates: index 0 gives 1, and anything else,
                // including -1, leaves 0. With one track the pick is always 0.
                if (index == 0) {
                    randomIndex = 1;
                }
            }

            return theMuiscList.get(randomIndex);
        }

        return null;
    }

    public void playNext() {
        List<Music> theMuiscList = musicList.getValue();
        // An empty or missing list leaves everything unchanged.
        if (theMuiscList == null || theMuiscList.isEmpty()) return;

        int index = theMuiscList.indexOf(currentMusic.getValue());

        Music music = pickNextMusic();
        if (music == null) {
            // Steps forward with wrap-around: the last index goes to 0, and a current track not in
            // the list (-1) also gives 0.
            music = theMuiscList.get(index == theMuiscList.size() - 1 ? 0 : index + 1);
        }
        currentMusic.setValue(music);
    }

    public void playPrevious() {
        List<Music> theMuiscList = musicList.getValue();
        if (theMuiscList == null || theMuiscList.isEmpty()) return;
        int index = theMuiscList.indexOf(currentMusic.getValue());

        // Shuffle and repeat apply when going back as well.
        Music music = pickNextMusic();
        if (music == null) {
            // index > 0 gives index - 1, while index 0, index -1 or a one-track list give size -
            // 1. Example with 4 tracks: index 0 → 3, index 2 → 1.
            music = theMuiscList.get((index > 0 && theMuiscList.size() != 1 ? index : theMuiscList.size()) - 1);
        }

        currentMusic.setValue(music);
    }

}
