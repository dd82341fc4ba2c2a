package com.welrerio.wifi.Data.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * A scene as stored in table SceneItemInfo. Its picture is a file in the app's external Pictures
 * directory named after fileMd5 with a ".png" extension, the name SceneEditPresenter and
 * ScenesEditActivity save it under and WidgetService reads it back by.
 */
public class SceneItem implements Serializable {
    private String uniId;
    private String sceneName;
    // Never null, because SceneItemDao stores it as epoch milliseconds.
    private Date createDate = new Date();
    private int defaultColor;
    private String userUniId;
    private String fileMd5;
    private String fileFormat;

    public SceneItem() {
    }

    /**
     * A new local scene with a fresh uniId. ScenesEditActivity passes its grid marker as userUniId
     * ("NEW_SYMPHONY_SCENES_ID" for saved images), which is how SceneItemDao.queryByUserId finds
     * them again.
     */
    public SceneItem(String sceneName, String userUniId) {
        this.uniId = UUID.randomUUID().toString();
        this.sceneName = sceneName;
        this.userUniId = userUniId;
    }

    public String getUniId() {
        return uniId;
    }

    public void setUniId(String uniId) {
        this.uniId = uniId;
    }

    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public int getDefaultColor() {
        return defaultColor;
    }

    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
    }

    public String getUserUniId() {
        return userUniId;
    }

    public void setUserUniId(String userUniId) {
        this.userUniId = userUniId;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public String getFileFormat() {
        return fileFormat;
    }

    public void setFileFormat(String fileFormat) {
        this.fileFormat = fileFormat;
    }

    /**
     * The name the picture is stored under, which is also the thumbnail cache key; "" when the
     * scene has no picture.
     */
    public String getImagePath() {
        return fileMd5 == null ? "" : fileMd5;
    }

    /**
     * Where a missing picture is fetched from: the scene's id, as in
     * ThumbnailLoader.downloadSceneImage(uniId, imageName).
     */
    public String getImageSource() {
        return uniId == null ? "" : uniId;
    }

    /**
     * Reads the picture from the Pictures directory; null when there is no picture, no directory
     * or the file can't be decoded.
     */
    public Bitmap loadImage(Context context) {
        if (TextUtils.isEmpty(fileMd5)) {
            return null;
        }
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            return null;
        }
        File file = new File(dir, fileMd5 + ".png");
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getPath());
    }

    /**
     * The text shown in place of a missing picture: the first character of the name, e.g. "k" or
     * "K" for "kitchen"; "" for an empty name.
     */
    public String getDefaultIconText(boolean upperCase) {
        if (TextUtils.isEmpty(sceneName)) {
            return "";
        }
        String text = sceneName.substring(0, 1);
        return upperCase ? text.toUpperCase() : text;
    }
}
