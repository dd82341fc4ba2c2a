/*
 * Lets the user pick devices, groups and scenes for one home-screen widget, storing each pick as a
 * DeviceRecord keyed by widget id. onCreate reads the widget id and the stored picks, then loads
 * devices, groups and scenes in a chain; each callback appends a header and its rows before
 * starting the next load. Confirm walks the picks by index through addWidgetItem, saving one
 * record per step. An online device waits for a state query first. After the last step the
 * activity returns RESULT_OK and refreshes the widget's list.
 */
package com.welrerio.wifi.Widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import com.PIX01.blev2.R;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Data.model.DeviceRecord;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Model.MySection;
import com.welrerio.wifi.UserControl.ucPopupSymphonySetting.ListItemValue;
import com.welrerio.wifi.WebService.Models.SOGroupInfo;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.WebService.Models.SOSceneItem;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.database.WidgetConfigurationDao;
import com.welrerio.wifi.devicehttp.ServerApi;

import java.util.ArrayList;
import java.util.List;

public class WidgetManagerActivity extends RxAppCompatActivity {

    @BindView(R.id.activity_widget_update_listView1)
    RecyclerView recyclerView;

    @BindView(R.id.activity_widget_update_tvNoDev)
    TextView _tvNoDev;

    @BindView(R.id.activity_widget_update_Layoutloadding)
    View _loadingView;

    @BindView(R.id.activity_widget_update_btnConfirm)
    Button btn_confirm;
    @BindView(R.id.activity_widget_update_btnCancel)
    Button btn_cancel;
    /**
     * Current picks, shared by the adapter's checkboxes and the save run; a row counts as picked
     * when its tag equals a tag here.
     */
    private ArrayList<ListItemValue> selectedItems = new ArrayList<>();
    /**
     * Flat list of header and item rows in load order: devices, groups, scenes, each kind present
     * only when its load returned entries.
     */
    private ArrayList<MySection> sections = new ArrayList<>();
    private WidgetConfigurationDao database;
    private int appWidgetId;
    /**
     * Kept so saving can look up a device's online flag; sceneItems likewise supplies a scene's
     * fileMd5.
     */
    private ArrayList<SOModuleItem> moduleItems = new ArrayList<>();
    private ArrayList<SOGroupInfo> groupItems = new ArrayList<>();
    private ArrayList<SOSceneItem> sceneItems = new ArrayList<>();

    /**
     * Shared by the three loads, so any failure ends the chain and replaces the list with the
     * error code and message.
     */
    private RequestErrorCallback errorCallback=new RequestErrorCallback() {
        @Override
        public void onRequestError(RequestErrorException e) {
            showError(e);
        }
    };

    /**
     * Start of the load chain. Without a remote login nothing is requested and the message screen
     * shows with only Cancel. bindToLifecycle disposes the request when the activity is destroyed.
     */
    private void loadDevices(){
        if (!AppSettings.getInstance().isRemoteLogin()){
            showMessage(getString(R.string.widget_first_login));
            return;
        }
        ServerApi.getBindDevicesAndState()
                .compose(bindToLifecycle())
                .subscribe(this::onDevicesLoaded,errorCallback);
    }

    private void loadGroups(){
        if (!AppSettings.getInstance().isRemoteLogin()){
            showMessage(getString(R.string.widget_first_login));
            return;
        }
        ServerApi.getUserGroupList()
                .compose(bindToLifecycle())
                .subscribe(this::onGroupsLoaded,errorCallback);
    }

    private void loadScenes(){
        if (!AppSettings.getInstance().isRemoteLogin()){
            showMessage(getString(R.string.widget_first_login));
            return;
        }
        ServerApi.getSceneList()
                .compose(bindToLifecycle())
                .subscribe(this::onScenesLoaded,errorCallback);
    }

    /**
     * Saves the pick at index, then recurses to index + 1, so records are written in order and
     * itemNo matches the position; an index past the end finishes. The recursion is synchronous
     * except for an online device, where the next step runs from the state query's callback.
     */
    private void addWidgetItem(final int index){
        // Runs on every step, but after the first it finds nothing, since sections and picks do
        // not change during the run.
        removeUnselected();

        Log.i("widget", "添加" + selectedItems.size() + "个");
        if (index < selectedItems.size()) {
            ListItemValue item = selectedItems.get(index);
            final DeviceRecord dbitem = new DeviceRecord();
            dbitem.setWidgetId(appWidgetId);
            dbitem.setType(item.getCode());
            dbitem.setChildId(item.getTag());
            dbitem.setItemNo(index);
            dbitem.setChildName(item.getName());
            // Key of the row, for example widget 7 with tag abc gives 7:abc, so the same device
            // can be stored separately for several widgets.
            dbitem.setUniId(appWidgetId + ":" + item.getTag());
            // Code 1 marks a device: an offline one is saved at once as open and not online, an
            // online one is queried for its state.
            if (item.getCode()==1) {
                if (!isDeviceOnline(item.getTag())) {
                    dbitem.setOpen(true);
                    dbitem.setOnline(false);
                } else {
                    // A decoded reply sets the power state. A failed query saves the device as
                    // open and offline and still moves on, so one unreachable device does not stop
                    // the run.
                    ServerApi.sendHexRequest(item.getTag(), ProtocolCodec.buildStateQuery(), 14)
                            .subscribe(s ->
                                  onDeviceStateLoaded(dbitem,index,s),
                            new RequestErrorCallback() {
                                  @Override
                                public void onRequestError(RequestErrorException e) {
                                    dbitem.setOpen(true);
                                    dbitem.setOnline(false);
                                    database.save(dbitem);
                                    addWidgetItem(index + 1);
                                }
                            });
                    // Skips the save below, which the callbacks perform instead.
                    return;
                }
            } else if (item.getCode()==2) {
                dbitem.setOpen(false);
                dbitem.setOnline(true);
            } else if (item.getCode()==3) {
                dbitem.setOpen(true);
                dbitem.setOnline(true);
                for (SOSceneItem s : sceneItems) {
                    if (s.sceneUniId.equalsIgnoreCase(dbitem.getChildId())) {
                        dbitem.setValueKeep(s.fileMd5);
                        break;
                    }
                }
            } else {
                // An unknown code stops the run on the message screen without saving later picks
                // or finishing.
                showMessage("Unknown error!");
                return;
            }
            database.save(dbitem);
            addWidgetItem(index + 1);
        }
        else{
            finishWithResult();
        }
    }

    /**
     * Each device row shows the name read back from a device object built for its type. It is
     * tagged by MAC address with code 1, and then groups load.
     */
    private void onDevicesLoaded(List<SOModuleItem> items){
        moduleItems.addAll(items);
        if(items.size()>0){
            sections.add(new MySection(true,getString(R.string.text_Devices)));
            for (SOModuleItem e:items
                 ) {
                BaseDeviceInfo li= DeviceFactory.createDevice(e.deviceType,null);
                li.setName(e.deviceName);
                li.setMacAddress(e.macAddress);
                li.setLedVersionNum(e.ledVersionNum);
                li.setModuleId(e.moduleID);
                ListItemValue item=new ListItemValue(1,li.getName(),e.macAddress);
                sections.add(new MySection(item));
            }
        }
        loadGroups();
    }
    /**
     * Group rows get code 2 and the group's uniID as tag; then scenes load.
     */
    private void onGroupsLoaded(List<SOGroupInfo> items){
        groupItems.addAll(items);
        if(items.size()>0){
            sections.add(new MySection(true,getString(R.string.text_Groups)));
            for (SOGroupInfo li:items
            ) {
                ListItemValue item=new ListItemValue(2,li.groupName,li.uniID);
                sections.add(new MySection(item));
            }
        }
        loadScenes();
    }
    /**
     * Last link of the chain: scene rows get code 3 and the scene id as tag. Then the list is
     * shown, or the empty message when no kind returned any entry.
     */
    private void onScenesLoaded(List<SOSceneItem> items){
        sceneItems.addAll(items);
        if(items.size()>0){
            sections.add(new MySection(true,getString(R.string.text_Scenes)));
            for (SOSceneItem li:items
            ) {
                ListItemValue item=new ListItemValue(3,li.sceneName,li.sceneUniId);
                sections.add(new MySection(item));
            }
        }

        if(sections.size()>0) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

            SelectionAdapter adapter = new SelectionAdapter(sections);
            recyclerView.setAdapter(adapter);

            _loadingView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            btn_confirm.setVisibility(View.VISIBLE);
        }
        else {
            _loadingView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            _tvNoDev.setVisibility(View.VISIBLE);
            _tvNoDev.setText(getString(R.string.widget_not_select));
            btn_confirm.setVisibility(View.GONE);
        }
    }

    /**
     * The hex reply is turned into bytes and decoded into a DeviceState. A device object for the
     * decoded type reports whether power is on, which becomes the record's open flag.
     */
    private void onDeviceStateLoaded(DeviceRecord item,int index,String s){
        byte[] b=common.utils.hex.HexUtil.hexToBytes(s);
        DeviceState state= ProtocolCodec.StateDecoder.decode(b,true);
        BaseDeviceInfo bi=DeviceFactory.createDevice(state.getDeviceType(),null);
        bi.setDeviceState(state);
        item.setOpen(bi.isPowerOn());
        item.setOnline(true);
        database.save(item);
        addWidgetItem(index+1);
    }

    /**
     * RESULT_OK with the widget id is what the widget host needs to keep a newly placed widget.
     */
    private void finishWithResult(){
        Log.i("widget", "添加完成");
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);

        // The list refresh is posted 500 ms later on the app handler, so it runs after finish has
        // returned.
        App.getHandler().postDelayed(() -> notifyWidgetUpdate(),500);
        finish();
    }

    private void notifyWidgetUpdate(){
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        // Makes the widget's collection view at R.id.gv reload from its data source, picking up
        // the records just saved.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.gv);
    }

    /**
     * Message screen for errors and notices: hides the list and Confirm and leaves Cancel as the
     * way out.
     */
    private void showMessage(String message){
        _loadingView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        _tvNoDev.setVisibility(View.VISIBLE);
        _tvNoDev.setText(message);
        btn_confirm.setVisibility(View.GONE);
        btn_cancel.setVisibility(View.VISIBLE);
    }
    private void showError(RequestErrorException e){
        showMessage("code = " + e.getErrorCode() + ":" + e.getMessage());
    }
    /**
     * Shown during the save run, with both buttons hidden while records are written.
     */
    private void showLoading(){
        _loadingView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        _tvNoDev.setVisibility(View.GONE);
        btn_confirm.setVisibility(View.GONE);
        btn_cancel.setVisibility(View.GONE);
    }

    /**
     * Drops selections whose tag no longer appears among the loaded entries and deletes this
     * widget's rows of them. It then deletes this widget's stored rows whose tags are no longer
     * selected; other widgets keep their rows of the same devices.
     */
    private void removeUnselected(){
        ArrayList<ListItemValue> toRemove=new ArrayList<>();
        MySection section=null;
        for (ListItemValue item:selectedItems
             ) {
            section=null;
            for (MySection m:sections
                 ) {
                if (m.t!=null) {
                    if (item.getTag().equals(m.t.getTag())) {
                        section=m;
                    }
                }
            }
            if (section==null){
                toRemove.add(item);
            }
        }

        for (ListItemValue item:toRemove
             ) {
            selectedItems.remove(item);
            database.delete(appWidgetId + ":" + item.getTag());
        }
        List<DeviceRecord> records=database.queryByWidgetId(appWidgetId);
        for(DeviceRecord e:records){
            if (!isSelected(e.getChildId())){
                database.delete(e.getUniId());
            }
        }

    }

    /**
     * Matches the MAC case-insensitively against loaded devices. A device not in that list counts
     * as online, so it still gets a state query.
     */
    private boolean isDeviceOnline(String mac){
        for(SOModuleItem item:moduleItems){
            if (item.macAddress.equalsIgnoreCase(mac)){
                return item.isOnline;
            }
        }
        return true;
    }

    /**
     * Restores earlier picks so existing rows show checked. Stored types 1 and 2 are kept, and any
     * other type is read as a scene (3).
     */
    private void loadSelectedItems() {
        List<DeviceRecord> records=database.queryByWidgetId(appWidgetId);
        for (DeviceRecord item:records
        ) {
            if (item.getType()==1){
                selectedItems.add(new ListItemValue(1, item.getChildName(), item.getChildId()));
            }
            else if (item.getType()==2){
                selectedItems.add(new ListItemValue(2, item.getChildName(), item.getChildId()));
            }
            else{
                selectedItems.add(new ListItemValue(3, item.getChildName(), item.getChildId()));
            }
        }
    }

    @OnClick(R.id.activity_widget_update_btnCancel)
    void cancel() {
        finish();
    }

    @OnClick(R.id.activity_widget_update_btnConfirm)
    void confirm() {
        // With nothing picked, only a toast is shown and the activity stays open.
        if (selectedItems.size()<=0) {
            Toast.makeText(this, getString(R.string.widget_no_select), Toast.LENGTH_SHORT).show();
        }
        else{
            showLoading();
            addWidgetItem(0);
        }

    }

    /**
     * Exact, case-sensitive tag match, unlike the MAC check in isDeviceOnline.
     */
    public Boolean isSelected(String mac) {
        for (ListItemValue item : this.selectedItems) {
            if (item.getTag().equals(mac)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_manager);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // -1 when the extras lack the id; with no extras at all the field keeps 0.
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        }
        // Set before anything else so backing out, or leaving after an error, reports the widget
        // as not configured.
        setResult(RESULT_CANCELED);
        ButterKnife.bind(this);
        database = WidgetConfigurationDao.getInstance();
        // Needs database and appWidgetId, so it must follow both assignments above.
        loadSelectedItems();
        Log.i("widget", "widgetId: " + appWidgetId);
        App.getInstance().ensureInitialized();
        loadDevices();

    }

    /**
     * Header rows use the section header layout and item rows the checkbox layout.
     */
    private class SelectionAdapter extends BaseSectionQuickAdapter<MySection,BaseViewHolder>{
        public SelectionAdapter(List<MySection> items){
            super(R.layout.list_item_section_header,R.layout.list_item_widget, items);
        }

        /**
         * Flips the box by hand because the click is taken on the whole row. Checking appends the
         * item; unchecking removes the last pick with the same tag.
         */
        private void onItemToggled(CheckBox cb,ListItemValue item,View v){
            boolean isChecked=!cb.isChecked();
            cb.setChecked(isChecked);
            if (isChecked) {
                selectedItems.add(item);
            } else {
                ListItemValue toRemove=null;
                for (ListItemValue i:selectedItems
                ) {
                    if (i.getTag().equals(item.getTag())){
                        toRemove=i;
                    }
                }
                if (toRemove!=null) {
                    selectedItems.remove(toRemove);
                }
            }
        }
        @Override
        protected void convert(BaseViewHolder helper, MySection item) {
            final ListItemValue dt = item.t;
            helper.setText(R.id.tv, dt.getName());
            CheckBox cb = helper.getView(R.id.cb);
            // Set on every bind since recycled views keep the previous row's box state.
            cb.setChecked(isSelected(dt.getTag()));
            helper.getView(R.id.ll).setOnClickListener(v -> {
                onItemToggled(cb,dt,v);
            });
        }

        @Override
        protected void convertHeader(BaseViewHolder helper, MySection item) {
            helper.setText(R.id.tv_main_header, item.header)
                    .setTextColor(R.id.tv_main_header, Color.BLACK)
                    .setVisible(R.id.header_indicator,false);
        }
    }
}
