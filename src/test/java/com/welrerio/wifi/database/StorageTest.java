/*
 * Checks the local database DAOs and DeviceManager on their own: scenes with their steps, widget
 * entries, transactions, device names waiting for upload, and devices and groups. Each test saves
 * rows, reads them back through the queries the app uses, and deletes them. Saving a row that
 * already exists updates it instead of adding one, and user ids such as "u1" and "u2" keep one
 * account's rows apart from another's.
 */
package com.welrerio.wifi.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welrerio.wifi.Data.model.DeviceGroup;
import com.welrerio.wifi.Data.model.DeviceRecord;
import com.welrerio.wifi.Data.model.SceneDetailItem;
import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.Data.model.TransactionInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Device.Type.Ctrl_RGBW_UFO_0x04;
import com.welrerio.wifi.WebService.Models.SODeviceNameInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * Builds a scene step for the given scene; only the id, action and JSON vary, while the
     * target, dates and firstValue are fixed so they can be compared after the round trip.
     */
    private static SceneDetailItem step(String uniId, String sceneId, int action, String json) {
        SceneDetailItem item = new SceneDetailItem();
        item.uniId = uniId;
        item.masterUniId = sceneId;
        item.targetUniId = "AABBCCDDEEFF";
        item.recDate = new Date(1000);
        item.lastUpdateDate = new Date(2000);
        item.actionType = action;
        item.firstValue = 255;
        item.jsonData = json;
        return item;
    }

    @Test
    public void scenesWithTheirStepsAreSavedFoundAndDeleted() {
        SceneItemDao scenes = SceneItemDao.getInstance();
        SceneDetailItemDao steps = SceneDetailItemDao.getInstance();
        SceneItem scene = new SceneItem("Evening", "u1");
        scene.setFileMd5("abc");
        scenes.save(scene);
        steps.save(step("s1", scene.getUniId(), 2, "{\"c\":1}"));
        steps.save(step("s2", scene.getUniId(), 0, null));

        scene.setSceneName("Night");
        // Saving the same scene again updates its row: one row stays, the new name is stored and
        // the creation date is kept.
        scenes.save(scene);
        List<SceneItem> mine = scenes.queryByUserId("u1");
        assertEquals(1, mine.size());
        assertEquals("Night", mine.get(0).getSceneName());
        assertEquals(scene.getCreateDate(), mine.get(0).getCreateDate());
        assertEquals(0, scenes.queryByUserId("u2").size());

        List<SceneDetailItem> found = steps.queryByMasterId(scene.getUniId());
        assertEquals(2, found.size());
        // The query order of steps is not assumed, so the step is picked out by its id.
        SceneDetailItem first = found.get(0).uniId.equals("s1") ? found.get(0) : found.get(1);
        assertEquals(2, first.actionType);
        assertEquals(255, first.firstValue);
        assertEquals("{\"c\":1}", first.jsonData);
        assertEquals(new Date(2000), first.lastUpdateDate);

        // The steps are deleted by their scene id before the scene is deleted.
        steps.deleteByMasterId(scene.getUniId());
        scenes.delete(scene.getUniId());
        assertEquals(0, steps.queryByMasterId(scene.getUniId()).size());
        assertEquals(0, scenes.queryAll().size());
    }

    @Test
    public void widgetEntriesKeepTheirOrderAndUpdateInPlace() {
        WidgetConfigurationDao widgets = WidgetConfigurationDao.getInstance();
        // Entries are saved with itemNo 2, 1 and 0, so the check below shows that the query sorts
        // by itemNo and not by insertion order.
        for (int i = 2; i >= 0; i--) {
            DeviceRecord record = new DeviceRecord();
            record.setUniId("w7-" + i);
            record.setWidgetId(7);
            record.setType(1);
            record.setChildId("mac" + i);
            record.setItemNo(i);
            widgets.save(record);
        }
        DeviceRecord changed = widgets.queryByUniId("w7-1");
        changed.setOpen(true);
        // The update writes back into the existing row, so the middle entry is open while the
        // count stays at 3.
        widgets.update(changed);

        List<DeviceRecord> rows = widgets.queryByWidgetId(7);
        assertEquals(3, rows.size());
        assertEquals("mac0", rows.get(0).getChildId());
        assertEquals("mac2", rows.get(2).getChildId());
        assertTrue(rows.get(1).isOpen());

        widgets.deleteByWidgetId(7);
        assertEquals(0, widgets.queryByWidgetId(7).size());
    }

    @Test
    public void updatingAMissingRowAddsNothing() {
        TransactionDao transactions = TransactionDao.getInstance();
        // update on a token that is not stored inserts nothing, so the lookup that follows finds
        // no row.
        transactions.update(new TransactionInfo("order-1", "token-1"));
        assertNull(transactions.queryById("token-1"));

        transactions.insert(new TransactionInfo("order-1", "token-1"));
        assertEquals("order-1", transactions.queryById("token-1").getOrderId());
        transactions.deleteById("token-1");
        assertNull(transactions.queryById("token-1"));
    }

    @Test
    public void deviceNamesWaitingForUploadAreKeptPerMac() {
        // There are no assertions: the test passes as long as saving one MAC twice and deleting it
        // twice throw nothing.
        WaitUploadDevNameDao names = WaitUploadDevNameDao.getInstance();
        SODeviceNameInfo name = new SODeviceNameInfo();
        name.macAddress = "AABBCCDDEEFF";
        name.deviceName = "Desk";
        names.save(name);
        name.deviceName = "Desk lamp";
        names.save(name);
        names.delete("AABBCCDDEEFF");
        names.delete("AABBCCDDEEFF");
    }

    private static BaseDeviceInfo device(int type, String mac, String name) {
        // The factory picks the device class from the type code; with 0x04 the result is a
        // Ctrl_RGBW_UFO_0x04.
        BaseDeviceInfo device = DeviceFactory.createDevice(type, null);
        device.setMacAddress(mac);
        device.setName(name);
        return device;
    }

    @Test
    public void devicesAndGroupsAreStoredPerAccount() {
        BaseDeviceInfo lamp = device(0x04, "AA0000000001", "Lamp");
        BaseDeviceInfo strip = device(0xA6, "AA0000000002", "Strip");
        DeviceManager.saveDevice(lamp, null, true);
        DeviceManager.saveDevice(strip, null, true);
        DeviceManager.updateDeviceName(lamp, "Desk lamp", null, null);

        BaseDeviceInfo found = DeviceManager.findDevice("AA0000000001", null);
        assertTrue(found instanceof Ctrl_RGBW_UFO_0x04);
        assertEquals("Desk lamp", found.getName());
        assertNull(DeviceManager.findDevice("FF0000000000", null));

        // A device marked as found leaves the pending list, while the lamp, never marked, stays on
        // it.
        DeviceManager.setDeviceFound(strip, true);
        List<String> pending = macs(DeviceManager.getPendingDevices());
        assertTrue(pending.contains("AA0000000001") && !pending.contains("AA0000000002"));

        DeviceGroup group = new DeviceGroup();
        group.setUniId("g1");
        group.setName("Living room");
        group.setUserUniId("u1");
        group.setRecDate(5);
        group.setDevices(new ArrayList<>(List.of(lamp)));
        DeviceManager.saveGroup(null, group);
        DeviceManager.addDeviceToGroup(null, strip, group);

        List<DeviceGroup> groups = DeviceManager.loadGroups(null, "u1");
        assertEquals(1, groups.size());
        assertEquals("Living room", groups.get(0).getName());
        assertEquals(0, DeviceManager.loadGroups(null, "u2").size());
        BaseDeviceInfo other = device(0x04, "AA0000000003", "Other");
        // getGroupDevices keeps only the group's members from the candidates, here the lamp and
        // the strip, in that order, and drops the third device.
        assertEquals(List.of(lamp, strip), DeviceManager.getGroupDevices(null, "g1", List.of(other, lamp, strip)));

        // Removing a user's stored names also removes that user's groups and their memberships.
        DeviceNameStore.removeForUser("u1");
        assertEquals(0, DeviceManager.loadGroups(null, "u1").size());
        assertEquals(0, DeviceManager.getGroupDevices(null, "g1", List.of(lamp, strip)).size());

        DeviceManager.deleteDevice("AA0000000001", null);
        assertNull(DeviceManager.findDeviceInfo("AA0000000001", null));
    }

    /**
     * Collects the MAC address of each pending record, in list order.
     */
    private static List<String> macs(List<com.welrerio.wifi.Data.model.DeviceInfo> records) {
        List<String> macs = new ArrayList<>();
        for (com.welrerio.wifi.Data.model.DeviceInfo record : records) {
            macs.add(record.getMacAddress());
        }
        return macs;
    }
}
