/*
 * Loads the scene icon catalogue from the server and turns it into the flat list that the icon
 * screen shows. requestIcons shows a loader and subscribes through the activity's lifecycle
 * wrapper. On success, loadItems rebuilds the list and makes the activity hide the loader and
 * redraw. On failure, the error is shown and the screen finishes when it is dismissed. The list
 * object is created once and only ever cleared and refilled, so the adapter that received it
 * through getItems sees each new load.
 */
package com.welrerio.wifi.activity.Scene.sceneIcon;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.welrerio.wifi.WebService.Models.InsideIcon;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.activity.BasePresenter;
import com.welrerio.wifi.activity.Scene.sceneIcon.model.IconItem;
import com.welrerio.wifi.activity.Scene.sceneIcon.model.ThemeHeaderItem;
import com.welrerio.wifi.devicehttp.ServerApi;

import java.util.ArrayList;
import java.util.List;

public class SceneIconPresenter extends BasePresenter<SceneIconActivity> {
    private ArrayList<MultiItemEntity> items = new ArrayList<>();

    public SceneIconPresenter(SceneIconActivity sceneIconActivity) {
        super(sceneIconActivity);
    }

    // Flattens the themes into a header row followed by its icons
    private void loadItems(List<InsideIcon> list) {
        // Clearing first means that a repeated request replaces the catalogue instead of appending
        // a second copy of every theme.
        this.items.clear();
        for (InsideIcon next : list) {
            this.items.add(new ThemeHeaderItem(next.themeName));
            for (InsideIcon.IconItem iconItem : next.items) {
                this.items.add(new IconItem(iconItem.iconName, iconItem.iconMd5));
            }
        }
        this.activity.dismissLoadingDialog();
        this.activity.refreshAdapter();
    }

    public List<MultiItemEntity> getItems() {
        return this.items;
    }

    public void requestIcons() {
        this.activity.showLoading();
        this.activity.applyLifecycle(ServerApi.getSceneIcons()).subscribe(list -> loadItems(list), new RequestErrorCallback() {
            private void finishOnDismiss(boolean z) {
                SceneIconPresenter.this.activity.finish();
            }

            @Override
            public void onRequestError(RequestErrorException requestErrorException) {
                SceneIconPresenter.this.activity.dismissLoadingDialog();
                SceneIconPresenter.this.activity.showRequestErrorWithCallback(requestErrorException, z -> finishOnDismiss(z));
            }
        });
    }
}
