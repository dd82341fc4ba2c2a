/*
 * Shows a grid of scene images, returns the chosen one to the caller, and lets the user add scenes
 * from the gallery or camera or delete the scenes they added. reloadSceneItems builds the list
 * from four built-in entries plus the stored entries with user id NEW_SYMPHONY_SCENES_ID, sorts
 * them by creation date and appends an add tile; SceneAdapter2 renders that list. Adding runs
 * through a storage permission check, a source picker, an optional camera permission check and
 * capture, then a square UCrop into cropFile, with onActivityResult chaining each step to the
 * next. The cropped image is saved under a hash-derived name and stored as a scene, and the grid
 * reloads. Picking a tile puts its identifier in the "md5" extra, sets the result and finishes.
 */
package com.welrerio.wifi.activity.NewSymphony;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.PIX01.blev2.R;
import com.yalantis.ucrop.UCrop;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.UserControl.ListPickerDialog;
import com.welrerio.wifi.WebService.NewHttp.ApiRequest;
import com.welrerio.wifi.database.DeviceNameStore;
import com.welrerio.wifi.database.SceneItemDao;
import hexutil.PasswordEncoder;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ScenesEditActivity extends ActivityBase {

    @BindView(R.id.gv)
    GridView gridView;

    @BindView(R.id.root)
    View root;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * Set to this activity in onCreate; used to inflate grid cells and to build the picker
     * dialogs.
     */
    private Context context2;
    private SceneAdapter2 adapter;
    /**
     * Read from the launching intent; a zero or missing value closes the activity in onCreate.
     */
    private int width;
    private final int cameraRequestCode = 11;
    private final int galleryRequestCode = 12;
    /**
     * Matched in onRequestPermissionsResult; the storage permission uses the literal request code
     * 1 instead.
     */
    private final int cameraPermissionRequestCode = 0x006f;
    /**
     * Output Uri handed to the camera app; onActivityResult passes it to startCrop after capture,
     * and it is kept in the saved state so a capture can still be cropped if the activity is
     * recreated in between.
     */
    private Uri pendingImageUri;
    private File cameraFile;
    /**
     * Crop destination in the cache directory, reused across crops and kept in the saved state
     * like pendingImageUri.
     */
    private File cropFile;

    /**
     * Backing list for the adapter and for both click handlers, which index it by grid position;
     * reloadSceneItems rebuilds it and then notifies the adapter.
     */
    private ArrayList<SceneItem> sceneItems = new ArrayList<>();

    /**
     * Removes the camera capture and the crop output once the scene bitmap has been saved; either
     * may be null if that step never ran.
     */
    private void deleteTempFiles() {
        if (cameraFile != null) cameraFile.delete();
        if (cropFile != null) cropFile.delete();
    }


    private void onBackClick(View view) {
        finish();
    }

    /**
     * Item ids are simply positions, so they change whenever the list is rebuilt.
     */
    private class SceneAdapter2 extends BaseAdapter{

        @Override
        public SceneItem getItem(int i) {
            return sceneItems.get(i);
        }

        @Override
        public int getCount() {
            return sceneItems.size();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        private void loadSceneBitmap(SceneItem sceneItem, ObservableEmitter<Object> emitter) {
            emitter.onNext(AppSettings.getInstance().loadBitmap(sceneItem.getFileMd5(),getExternalFilesDir(Environment.DIRECTORY_PICTURES)));
        }

        /**
         * The add tile and the four built-in ids map to bundled drawables. Any other item loads
         * its saved bitmap by file hash from the app's external pictures directory, through an
         * Observable passed to ApiRequest.call; on error the cell is left empty.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            view = View.inflate(context2, R.layout.list_item_grid, null);
            final ImageView iv = view.findViewById(R.id.iv);
            final SceneItem item = getItem(i);
            if (item.getUserUniId().equals("NEW_SYMPHONY_SCENES_ID_ADD")) {
                iv.setImageResource(R.drawable.add_scene);
            } else if (item.getUserUniId().equals("012abcdef1")){
                    iv.setImageResource(R.drawable.symphony_bitmap1);
            } else if (item.getUserUniId().equals("012abcdef2")){
                    iv.setImageResource(R.drawable.symphony_bitmap2);
            } else if (item.getUserUniId().equals("012abcdef3")){
                    iv.setImageResource(R.drawable.symphony_bitmap3);
            } else if (item.getUserUniId().equals("012abcdef4")) {
                    iv.setImageResource(R.drawable.symphony_bitmap4);
            } else {
                ApiRequest.call(Observable.create(emitter -> loadSceneBitmap(item, emitter)))
                        .subscribe(bitmap -> iv.setImageBitmap((Bitmap) bitmap),
                                throwable -> iv.setImageBitmap(null));
            }
            return view;
        }
    }
    
    /**
     * Entry to the add flow. On API 23+ without storage write permission it requests it with code
     * 1 and returns; after a grant onRequestPermissionsResult calls this again, which then reaches
     * the source dialog.
     */
    @TargetApi(23)
    private void applyUserPermissionStore() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                //允许上述弹框
                requestPermissions(permissions, 1);
                return;
            }
        }
        //授权过了，就dosomething吧
        showPhotoSourceDialog();
    }

    /**
     * The add tile starts the add flow. Any other tile returns its identifier in the "md5" extra:
     * the built-in ids as themselves, stored scenes as their file hash. The result code is 33333
     * when sceneChanged is set, otherwise 22222.
     */
    private void onSceneItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        SceneItem item = sceneItems.get(i);
        if (item.getUserUniId().equals("NEW_SYMPHONY_SCENES_ID_ADD")) {
            applyUserPermissionStore();
        } else {
            Intent intent = new Intent();
            switch (item.getUserUniId()) {
                case "012abcdef1" : intent.putExtra("md5", "012abcdef1");break;
                case "012abcdef2" : intent.putExtra("md5", "012abcdef2");break;
                case "012abcdef3" : intent.putExtra("md5", "012abcdef3");break;
                case "012abcdef4" : intent.putExtra("md5", "012abcdef4");break;
                default:intent.putExtra("md5", item.getFileMd5());break;
            }
            setResult(sceneChanged ? 33333 : 22222, intent);
            finish();
        }
    }

    /**
     * Only stored scenes (user id NEW_SYMPHONY_SCENES_ID) offer a delete entry; built-in entries
     * and the add tile return false, leaving the long press unconsumed.
     */
    private boolean onSceneItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        //long click delete the scene where sceneSortName = NEW_SYMPHONY_SCENES_ID,cannot delete the sytem scene.
        final SceneItem sceneItem = sceneItems.get(i);
        if (sceneItem.getUserUniId().equals("NEW_SYMPHONY_SCENES_ID")) {
            ArrayList<ListValueItem> items = new ArrayList<>(2);
            items.add(new ListValueItem(0, getString(R.string.txt_delete)));

            ListPickerDialog dialog = new ListPickerDialog(context2) {
                @Override
                public void onItemSelected(int which, ListValueItem item) {
                    if (item.id == 0) {
                        // Deletes by the row's uniId, then rebuilds the list so grid positions
                        // match the data again.
                        SceneItemDao.getInstance().delete(sceneItem.getUniId());

                        reloadSceneItems();
                        sceneChanged = true;
                        // Leaving through back or the toolbar without picking a tile still reports
                        // the change through this result.
                        setResult(RESULT_OK);

                    }
                }
            };
            dialog.setItems(items);
            dialog.showPopup(root);
            return true;
        }
        return false;
    }

    /**
     * Set after any add or delete; read when a tile is picked to choose between result codes 33333
     * and 22222.
     */
    private boolean sceneChanged = false;

    /**
     * Both settings helpers receive the confirm dialog's answer and, on OK, open this app's system
     * details screen, where the denied permission can be granted by hand.
     */
    private void openCameraPermissionSettings(boolean isOkClick) {
        if (isOkClick) {
            Uri packageURI = Uri.parse("package:" + App.getInstance().packageName);
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
            startActivity(intent);
        }
    }

    private void openStoragePermissionSettings(boolean isOkClick){
        if (isOkClick) {
            Uri packageURI = Uri.parse("package:" + App.getInstance().packageName);
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
            startActivity(intent);
        }
    }

    /**
     * The picked image comes back in onActivityResult under galleryRequestCode and is passed to
     * startCrop.
     */
    private void openGalleryPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, galleryRequestCode);
    }


    /**
     * Item id 0 opens the gallery; id 1 goes through the camera permission check first.
     */
    private void showPhotoSourceDialog() {
        ArrayList<ListValueItem> items = new ArrayList<>(2);
        items.add(new ListValueItem(0, getString(R.string.scene_choose_photo)));
        items.add(new ListValueItem(1, getString(R.string.scene_take_photo)));
        ListPickerDialog dialog = new ListPickerDialog(context2) {
            @Override
            public void onItemSelected(int i1, ListValueItem listValueItem) {
                if (listValueItem.id == 0) openGalleryPicker();
                else if (listValueItem.id == 1) takePhotoWithPermission();

            }
        };
        dialog.setItems(items);
        dialog.showPopup(root);
    }


    /**
     * The sort covers built-in and stored entries together, so their order depends on each item's
     * creation date. The add tile is appended after sorting, so it always sits in the last cell.
     * This notifies the adapter, so it can only run once onCreate has created it.
     */
    private void reloadSceneItems() {
        sceneItems.clear();
        sceneItems.add(new SceneItem("", "012abcdef1"));
        sceneItems.add(new SceneItem("", "012abcdef2"));
        sceneItems.add(new SceneItem("", "012abcdef3"));
        sceneItems.add(new SceneItem("", "012abcdef4"));
        sceneItems.addAll(SceneItemDao.getInstance().queryByUserId("NEW_SYMPHONY_SCENES_ID"));
        Collections.sort(sceneItems, new Comparator<SceneItem>() {
            @Override
            public int compare(SceneItem o1, SceneItem o2) {
                return Long.compare(o1.getCreateDate().getTime(), o2.getCreateDate().getTime());
            }
        });
        sceneItems.add(new SceneItem("", "NEW_SYMPHONY_SCENES_ID_ADD"));
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before anything else so that a camera or crop result delivered after recreation
        // finds its Uri and file.
        if (savedInstanceState != null) {
            pendingImageUri = savedInstanceState.getParcelable("pendingImageUri");
            cropFile = (File) savedInstanceState.getSerializable("cropFile");
        }
        setContentView(R.layout.activity_scenes_edit);
        ButterKnife.bind(this);
        context2 = this;
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackClick(view);
            }
        });

        // The width extra is required; without it the activity closes before the adapter is set
        // up.
        width = getIntent().getIntExtra("width", 0);
        if (width == 0) {
            finish();
            return;
        }

        adapter = new SceneAdapter2();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                onSceneItemClick(adapterView, view, i, l);
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                return onSceneItemLongClick(adapterView, view, i, l);
            }
        });

        // Runs after the adapter is assigned, because reloadSceneItems notifies it.
        reloadSceneItems();
    }

    /**
     * Keeps the pending capture Uri and the crop destination across recreation; onCreate reads
     * them back under the same keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("pendingImageUri", pendingImageUri);
        outState.putSerializable("cropFile", cropFile);
    }

    /**
     * Writes the bitmap under fileName into directory, then records a scene row that uses that
     * name as its file hash, with format png. Temp files are cleared and the grid is reloaded. The
     * activity stays open; sceneChanged and RESULT_OK carry the change back.
     */
    private void saveSceneAndFinish(String fileName, File directory, Bitmap bitmap) {
        AppSettings.getInstance().saveBitmap(fileName, bitmap, directory);

        SceneItem item = new SceneItem("", "NEW_SYMPHONY_SCENES_ID");
        item.setFileMd5(fileName);
        item.setFileFormat("png");
        DeviceNameStore.saveSceneItem(App.getInstance(), item);

        deleteTempFiles();
        reloadSceneItems();
        sceneChanged = true;
        setResult(RESULT_OK);
    }

    /**
     * Decodes the crop output; if decoding fails, nothing is saved. The stored name is the last
     * ten characters of the file's hash, for example characters 22–31 of a 32-character hash, so
     * identical crops map to the same name.
     */
    private void onCropSourceReady() {
        File file = cropFile;
        Uri uri = Uri.fromFile(file);
        Bitmap bitmap = null;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bitmap == null) return;

        String md5 = PasswordEncoder.getFileMd5(file);
        int i = md5.length();
        String fileNameMd5 = md5.substring(i - 10, i);


        saveSceneAndFinish(fileNameMd5, getExternalFilesDir(Environment.DIRECTORY_PICTURES), bitmap);
    }

    /**
     * cropFile is created as scene.png in the cache directory on first use and then reused, so
     * each crop overwrites the last output. The crop is fixed to a 1:1 aspect ratio at compression
     * quality 100, and its result arrives in onActivityResult.
     */
    private void startCrop(Uri source) {
        if (cropFile == null) {
            cropFile = new File(getCacheDir(), "scene.png");
        }

        final Uri destination = Uri.fromFile(cropFile);
        UCrop.Options options = new UCrop.Options();
        options.setCompressionQuality(100);
        UCrop uCrop = UCrop.of(source, destination).withAspectRatio(1f, 1f);
        uCrop.withOptions(options).start(this);

    }

    /**
     * Same gate pattern as the storage check, using cameraPermissionRequestCode; after a grant
     * onRequestPermissionsResult calls this again, and it then launches the camera.
     */
    @TargetApi(23)
    void takePhotoWithPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = { Manifest.permission.CAMERA };
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                //允许上述弹框
                requestPermissions(permissions, cameraPermissionRequestCode);
                return;
            }
        }
        //授权过了，就dosomething吧
        launchCamera();
    }

    /**
     * Targets a timestamped png in the external storage root. Below API 24 the camera gets a file
     * Uri. From 24 on, a file Uri cannot be shared with another app, so a MediaStore row pointing
     * at that path is inserted and its content Uri is used instead. The Uri is kept in
     * pendingImageUri because the image is read from it, not from the result intent.
     */
    public void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraFile = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".png");
        final Uri pictureUri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            pictureUri = Uri.fromFile(cameraFile);
        } else {
            ContentValues contentValues = new ContentValues(1);
            contentValues.put(MediaStore.Images.Media.DATA, cameraFile.getAbsolutePath());
            pictureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        }
        pendingImageUri = pictureUri;
        intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
        startActivityForResult(intent, cameraRequestCode);
    }

    /**
     * Chains the add flow. Camera or gallery success goes to startCrop. A successful result for
     * request code 69 is treated as the finished crop and read from cropFile. A result code of 96
     * on any request shows a generic error toast. Cancelled results do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == cameraRequestCode && resultCode == RESULT_OK) {
            startCrop(pendingImageUri);
        } else if (requestCode == galleryRequestCode && resultCode == RESULT_OK) {
            if (data.getData() == null) return;
            //直接获得图片的uri,然后进行后续操作。
            Uri uri = data.getData();
            if (uri == null) return;
            startCrop(uri);
        } else if (requestCode == 69 && resultCode == RESULT_OK) {
            onCropSourceReady();
        } else if (resultCode == 96) {
            // crop error
            showToastResource(R.string.str_unknown);
        }
    }

    /**
     * On a grant, the method that asked is called again and now passes its check. On a denial
     * where shouldShowRequestPermissionRationale returns false, a confirm dialog offers the
     * settings screen; a denial with a rationale available does nothing.
     */
    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean isShowRequestPermission;
        String title;
        String msg;
        BooleanCallback booleanCallback;

        if (requestCode == cameraPermissionRequestCode) {
            //就是这么简单，判断权限的返回码是否授权成功
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                takePhotoWithPermission();
            } else {
                isShowRequestPermission = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                if (!isShowRequestPermission) {
                    //已经点击过不在提醒了，弹框给用户设置界面
                    title = getString(R.string.permission_apply);
                    msg = getString(R.string.apply_permission_camera);
                    booleanCallback = new BooleanCallback() {
                        @Override
                        public void onResult(boolean b) {
                            openCameraPermissionSettings(b);
                        }
                    };
                    showCustomConfirmDialog(title, msg, null, null, booleanCallback);
                }
            }
        } else if (requestCode == 1) {
            //就是这么简单，判断权限的返回码是否授权成功
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                applyUserPermissionStore();
            } else {
                isShowRequestPermission = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (!isShowRequestPermission) {
                    title = getString(R.string.permission_apply);
                    msg = getString(R.string.apply_permission_store);
                    booleanCallback = new BooleanCallback() {
                        @Override
                        public void onResult(boolean b) {
                            openStoragePermissionSettings(b);
                        }
                    };
                    showCustomConfirmDialog(title, msg, null, null, booleanCallback);
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
