/*
 * Shows the scene icons in a grid grouped under theme headers and returns the chosen icon's md5 to
 * the caller. initData creates the presenter and passes its item list to the adapter. initViews
 * sets up the grid and asks the presenter to fetch the icons. The presenter fills that same list
 * and then calls refreshAdapter.
 */
package com.welrerio.wifi.activity.Scene.sceneIcon;

import android.content.Intent;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.activity.BaseActivity;
import com.welrerio.wifi.adapter.SceneIconAdapter;

public class SceneIconActivity extends BaseActivity<SceneIconPresenter> {

    @BindView(R.id.rv)
    RecyclerView rv;

    private SceneIconAdapter adapter;

    /**
     * Result code -1 is Activity.RESULT_OK; the caller reads the md5 under the "iconMd5" extra
     * before this screen closes.
     */
    private void returnIconResult(String str) {
        Intent intent = new Intent();
        intent.putExtra("iconMd5", str);
        setResult(-1, intent);
        finish();
    }

    public void refreshAdapter() {
        this.adapter.notifyDataSetChanged();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_scene_icon;
    }

    @Override
    protected void initData() {
        this.presenter = new SceneIconPresenter(this);
        this.adapter = new SceneIconAdapter(this.presenter.getItems());
    }

    @Override
    protected void initViews() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            // Theme headers (view type 0) take the whole row, icons a quarter of it
            @Override
            public int getSpanSize(int i) {
                // With a span count of 4, a header spans 4 columns and an icon spans 4 / 4 = 1, so
                // each row holds four icons.
                return SceneIconActivity.this.adapter.getItemViewType(i) == 0 ? gridLayoutManager.getSpanCount() : gridLayoutManager.getSpanCount() / 4;
            }
        });
        this.rv.setAdapter(this.adapter);
        this.rv.setLayoutManager(gridLayoutManager);
        this.adapter.setOnIconSelectedListener(str -> returnIconResult(str));
        // Runs last, so the adapter and the selection listener are already in place before the
        // fetched items arrive.
        this.presenter.requestIcons();
    }
}
