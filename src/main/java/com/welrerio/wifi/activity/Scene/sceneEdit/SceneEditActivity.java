/*
 * Edits a scene through a presenter that Dagger injects; this activity is the presenter's view,
 * and the presenter calls back setNameText, the icon methods, setSceneList and the list show/hide
 * methods to draw the scene. Flutter pickers share one slot: launchPicker stores a callback and
 * the params class, and onActivityResult parses the returned "content" JSON into that class and
 * hands it over. The scene picture flow asks for storage permission, then offers gallery, camera
 * or icon. Gallery and camera pictures are cropped square by UCrop into a cache file, which the
 * presenter then uploads, and deleteTempFiles removes the camera entry and the crop.
 */
package com.welrerio.wifi.activity.Scene.sceneEdit;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Data.model.SceneDetailItem;
import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.UserControl.BasePopup;
import com.welrerio.wifi.UserControl.ListPickerDialog;
import com.welrerio.wifi.WebService.NewHttp.JsonConverter;
import com.welrerio.wifi.activity.BaseActivity;
import com.welrerio.wifi.adapter.SceneAdapter;
import com.welrerio.wifi.e9.component.DaggerSceneEditComponent;
import com.welrerio.wifi.e9.module.SceneEditModule;
import com.welrerio.wifi.flutter.bean.CustomPickerParams;
import com.welrerio.wifi.flutter.bean.MultiColorPickerParams;
import com.welrerio.wifi.flutter.bean.PickerParams;
import com.welrerio.wifi.flutter.bean.PlantLightPickerParams;
import com.welrerio.wifi.flutter.utils.FlutterUtil;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Edits one scene, given as the "SceneItem" extra: its name and picture, and the devices it sets
 * with one action each. The presenter and the list adapter come from DaggerSceneEditComponent;
 * the presenter does the work and calls back the methods below. Saving closes the screen.
 */
public class SceneEditActivity extends BaseActivity<SceneEditPresenter> {
    /**
     * Request code of SceneIconActivity, which returns the picked icon as "iconMd5".
     */
    private static final int REQUEST_SCENE_ICON = 12345;
    /**
     * onActivityResult tells answers apart by these codes together with REQUEST_SCENE_ICON,
     * UCrop.REQUEST_CROP and FlutterUtil's picker codes, so the gallery and camera codes must
     * differ from all of them; the two permission codes are matched only in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_GALLERY = 12;
    private static final int REQUEST_CAMERA = 11;
    private static final int REQUEST_STORAGE_PERMISSION = 1;
    private static final int REQUEST_CAMERA_PERMISSION = 0x006f;

    /**
     * Set by SceneAdapterSetter; shows the presenter's items.
     */
    SceneAdapter adapter;

    /**
     * Found in initViews and null before it, so the view methods the presenter calls assume
     * initViews has run.
     */
    private View rootView;
    private ImageView sceneIcon;
    private TextView sceneIconText;
    private TextView sceneName;
    private ListView itemList;
    private TextView noItemView;
    /**
     * Replaced by setSceneList with the presenter's own list object, so both sides hold the same
     * list.
     */
    private List<SceneDetailItem> sceneItems = new ArrayList<>();

    /**
     * The MediaStore entry the camera writes into; it is saved and restored across recreation
     * because the activity can be rebuilt while the camera app is in front, and the REQUEST_CAMERA
     * result crops from it.
     */
    private Uri cameraUri;
    /**
     * Created lazily by getCropImageFile.
     */
    private File cropFile;

    /**
     * The picker that is open, and the type its answer is read as; one at a time.
     */
    private PickerCallback pendingPicker;
    /**
     * The callback is stored raw so one field can hold any of the three typed callbacks; the class
     * is kept because the JSON parser needs the concrete type at run time.
     */
    private Class<? extends PickerParams> pendingPickerType;

    /**
     * Receives what a Flutter picker returned, read from its "content" JSON.
     */
    public interface PickerCallback<T extends PickerParams> {
        /**
         * Called from onActivityResult only for a RESULT_OK answer that carries data; a cancelled
         * picker never calls it.
         */
        void onPicked(T params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated activity has a saved camera Uri to restore.
        if (savedInstanceState != null) {
            cameraUri = savedInstanceState.getParcelable("cameraUri");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("cameraUri", cameraUri);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_scene_edit;
    }

    @Override
    protected void initData() {
        // Without a SceneItem there is nothing to edit, so the screen closes before any component
        // is built.
        SceneItem sceneItem = (SceneItem) getIntent().getSerializableExtra("SceneItem");
        if (sceneItem == null) {
            finish();
            return;
        }
        // The module gets both the scene and this activity, which lets the presenter call back the
        // view methods below.
        DaggerSceneEditComponent.builder().setSceneEditModule(new SceneEditModule(sceneItem, this)).build().injectMembers(this);
    }

    @Override
    protected void initViews() {
        // A null presenter means initData closed the screen without injecting, so no views are
        // wired.
        if (presenter == null) {
            return;
        }
        rootView = findViewById(R.id.root);
        sceneIcon = findViewById(R.id.iv_scene_icon);
        sceneIconText = findViewById(R.id.tv_scene_icon);
        sceneName = findViewById(R.id.tv_scene_name);
        itemList = findViewById(R.id.lv_scene_items);
        noItemView = findViewById(R.id.tv_no_item);
        // The adapter must have been set during injection by now.
        itemList.setAdapter(adapter);
        itemList.setOnItemClickListener((parent, view, position, id) -> presenter.showItemMenu(position));
        // Returning true consumes the long press, so no item click follows the delete prompt.
        itemList.setOnItemLongClickListener((parent, view, position, id) -> {
            presenter.confirmDeleteItem(position);
            return true;
        });
        findViewById(R.id.layout_scene_header).setOnClickListener(v -> presenter.showRenameOrPhotoMenu());
        findViewById(R.id.btn_add_device).setOnClickListener(v -> presenter.showAddDeviceDialog());
        findViewById(R.id.btn_set_action).setOnClickListener(v -> presenter.showDeviceTypeMenu());
        findViewById(R.id.btn_save).setOnClickListener(v -> presenter.saveSceneEdits());
        // Loaded last, so the views and the adapter exist before the presenter calls back with the
        // items.
        presenter.loadSceneItems();
    }

    public void setNameText(String name) {
        // The name shows both as the screen title and in the header.
        setTitle(name);
        sceneName.setText(name);
    }

    public void showCustomIcon(Bitmap bitmap) {
        // The custom picture and the text placeholder are never visible together; each method
        // shows one and hides the other.
        sceneIcon.setImageBitmap(bitmap);
        sceneIcon.setVisibility(View.VISIBLE);
        sceneIconText.setVisibility(View.GONE);
    }

    public void setDefaultIconText(String text) {
        sceneIconText.setText(text);
        sceneIconText.setVisibility(View.VISIBLE);
        sceneIcon.setVisibility(View.GONE);
    }

    /**
     * Shows the popup over this screen.
     */
    public void applyRootView(BasePopup popup) {
        popup.showPopup(rootView);
    }

    /**
     * The presenter's list of steps; it changes that list in place and then asks for a refresh.
     */
    public void setSceneList(List<SceneDetailItem> items) {
        // Keeping the same reference lets the refresh methods re-send the list after the presenter
        // edits it in place.
        sceneItems = items;
        adapter.setItems(items);
    }

    public void refreshSceneList() {
        // Re-sends the current list; notifyAdapterChanged below has the same effect.
        adapter.setItems(sceneItems);
    }

    public void notifyAdapterChanged() {
        adapter.setItems(sceneItems);
    }

    public void showSceneList() {
        // The list and the empty-state text swap visibility, so exactly one of them shows.
        itemList.setVisibility(View.VISIBLE);
        noItemView.setVisibility(View.GONE);
    }

    public void showNoItemView() {
        itemList.setVisibility(View.GONE);
        noItemView.setVisibility(View.VISIBLE);
    }

    // ---- pickers ----

    public void launchMultiColorPicker(MultiColorPickerCallback callback) {
        // The multi-colour picker opens with no starting params.
        launchPicker(FlutterUtil.createFlutterPickerIntent(this, FlutterUtil.ROUTE_MULTI_PICK, null),
                FlutterUtil.REQUEST_CODE_MULTI, MultiColorPickerParams.class, callback);
    }

    public void launchCustomPicker(CustomPickerParams params, PickerCallback<CustomPickerParams> callback) {
        launchPicker(FlutterUtil.createFlutterPickerIntent(this, FlutterUtil.ROUTE_CUSTOM_PICK, params),
                FlutterUtil.REQUEST_CODE_CUSTOM, CustomPickerParams.class, callback);
    }

    public void launchPlantLightPicker(PickerCallback<PlantLightPickerParams> callback) {
        launchPicker(FlutterUtil.createFlutterPlantLightPickerIntent(this, new PlantLightPickerParams()),
                FlutterUtil.REQUEST_CODE_PLANT_LIGHT, PlantLightPickerParams.class, callback);
    }

    /**
     * Only one answer is awaited: a later launch overwrites the stored callback and type.
     */
    private void launchPicker(Intent intent, int requestCode, Class<? extends PickerParams> type, PickerCallback callback) {
        pendingPicker = callback;
        pendingPickerType = type;
        startActivityForResult(intent, requestCode);
    }

    // ---- scene picture ----

    /**
     * Asks for the storage permission first; once it is granted the picture source menu opens.
     */
    public void applyUserPermissionStore() {
        // When the permission is missing, the request goes out and onRequestPermissionsResult
        // opens the menu once it is granted.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
            return;
        }
        showPhotoSourceDialog();
    }

    private void showPhotoSourceDialog() {
        // The values 0, 1 and 2 are what onItemSelected branches on; the item's value, not its
        // position, picks the action.
        ArrayList<ListValueItem> items = new ArrayList<>(3);
        items.add(new ListValueItem(0, getString(R.string.scene_choose_photo)));
        items.add(new ListValueItem(1, getString(R.string.scene_take_photo)));
        items.add(new ListValueItem(2, getString(R.string.scene_choose_icon)));
        ListPickerDialog dialog = new ListPickerDialog(this) {
            @Override
            public void onItemSelected(int position, ListValueItem item) {
                // 0 opens the gallery, 1 the camera, and any other value the icon picker.
                if (item.value == 0) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intent, REQUEST_GALLERY);
                } else if (item.value == 1) {
                    takePhotoWithPermission();
                } else {
                    presenter.openIconPicker();
                }
            }
        };
        dialog.setItems(items);
        applyRootView(dialog);
    }

    private void takePhotoWithPermission() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        // Inserting an empty MediaStore row yields a content Uri for the camera to write the
        // full-size shot to.
        cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * The square crop of the picked picture, which the presenter uploads or stores.
     */
    public File getCropImageFile() {
        // One fixed file is reused, so each new crop overwrites the previous one.
        if (cropFile == null) {
            cropFile = new File(getCacheDir(), "scene_edit.png");
        }
        return cropFile;
    }

    private void startCrop(Uri source) {
        UCrop.Options options = new UCrop.Options();
        options.setCompressionQuality(100);
        // A 1:1 aspect ratio makes the crop square; UCrop returns its result to this activity
        // under UCrop.REQUEST_CROP.
        UCrop.of(source, Uri.fromFile(getCropImageFile())).withAspectRatio(1f, 1f).withOptions(options).start(this);
    }

    /**
     * Drops the camera shot and the crop once the picture is saved.
     */
    public void deleteTempFiles() {
        if (cameraUri != null) {
            getContentResolver().delete(cameraUri, null, null);
            // Cleared so that a second call does not delete again.
            cameraUri = null;
        }
        if (cropFile != null) {
            // The field stays set, so getCropImageFile keeps returning the same path.
            cropFile.delete();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On cancel or failure, a waiting Flutter picker callback is dropped so that a later
        // answer cannot reach it; other requests are just ignored.
        if (resultCode != RESULT_OK) {
            if (requestCode == FlutterUtil.REQUEST_CODE_MULTI || requestCode == FlutterUtil.REQUEST_CODE_CUSTOM
                    || requestCode == FlutterUtil.REQUEST_CODE_PLANT_LIGHT) {
                pendingPicker = null;
            }
            return;
        }
        if (requestCode == REQUEST_SCENE_ICON) {
            // The icon screen returns the chosen icon as "iconMd5".
            presenter.applySceneImage(data.getStringExtra("iconMd5"));
        } else if (requestCode == REQUEST_GALLERY) {
            // The gallery answer carries the picked image's Uri, which then goes to the cropper.
            if (data != null && data.getData() != null) {
                startCrop(data.getData());
            }
        } else if (requestCode == REQUEST_CAMERA) {
            // The camera wrote to cameraUri, given as EXTRA_OUTPUT, so its result data is not
            // read.
            startCrop(cameraUri);
        } else if (requestCode == UCrop.REQUEST_CROP) {
            // The crop is in getCropImageFile by now, where the presenter reads it.
            presenter.uploadPickedPhoto();
        } else if (pendingPicker != null && data != null && (requestCode == FlutterUtil.REQUEST_CODE_MULTI
                || requestCode == FlutterUtil.REQUEST_CODE_CUSTOM || requestCode == FlutterUtil.REQUEST_CODE_PLANT_LIGHT)) {
            PickerCallback callback = pendingPicker;
            // Cleared before the call, so a callback that opens another picker keeps its new slot.
            pendingPicker = null;
            // The JSON is parsed as the stored class; for the multi-colour picker that is
            // MultiColorPickerParams.
            callback.onPicked(JsonConverter.getInstance().fromJson(data.getStringExtra("content"), pendingPickerType));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is interrupted, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // A grant resumes the step that asked for it: the source menu for storage, the camera for
        // the camera permission.
        if (requestCode == REQUEST_STORAGE_PERMISSION && granted) {
            showPhotoSourceDialog();
        } else if (requestCode == REQUEST_CAMERA_PERMISSION && granted) {
            takePhotoWithPermission();
        }
    }
}
