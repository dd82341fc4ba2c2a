/*
 * Loads the list of regions from the server on open and shows one row per region, labelled with
 * its server code. The rows and the nations list stay in step by index, so a tap on row i returns
 * nations.get(i). A load error only shows the error, leaving the list empty.
 */
package com.welrerio.wifi.activity.User;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.PIX01.blev2.R;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.WebService.Models.Nation;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.devicehttp.ServerApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the server regions the account can move to, by server code. A tap returns the chosen
 * Nation as the Serializable extra "nation" with RESULT_OK; going back returns RESULT_CANCELED.
 */
public class RegionActivity extends ActivityBase {
    /**
     * Kept in the same order as the adapter's rows, which is what lets returnNation look up a
     * nation by row position.
     */
    private final List<Nation> nations = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    /**
     * Replaces, not appends: both lists are cleared first, so a repeated load cannot duplicate
     * rows.
     */
    private void onNationsLoaded(List<Nation> list) {
        dismissLoading();
        nations.clear();
        nations.addAll(list);
        adapter.clear();
        for (Nation nation : nations) {
            adapter.add(nation.serverCode);
        }
        adapter.notifyDataSetChanged();
    }

    private void returnNation(int position) {
        Intent intent = new Intent();
        // The row position is the index into nations.
        intent.putExtra("nation", nations.get(position));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_region);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        ListView listView = findViewById(R.id.lv_region);
        // Starts empty; rows appear once onNationsLoaded fills it.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> returnNation(position));

        showLoading();
        ServerApi.loadNations().subscribe(list -> onNationsLoaded(list), new RequestErrorCallback() {
            @Override
            public void onRequestError(RequestErrorException e) {
                // After an error the list stays empty, and going back gives RESULT_CANCELED.
                dismissLoading();
                showRequestError(e);
            }
        });
    }
}
