/*
 * Stores device, camera and alarm rows through WebCamCamerasDb on Robolectric's application
 * context and reads each one back, so a failure shows which column did not survive the round trip.
 * The database must be opened before any insert or fetch, and it is closed at the end. insertRow
 * returns the new row id, which the fetch and delete calls then take. Alarm rows are also looked
 * up by natid and removed both through deleteAlminfoRow and through the generic deleteRow with a
 * table name.
 */
package com.evvaNix.WebCamViewer.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** C16: rows stored and read back through WebCamCamerasDb. */
@RunWith(RobolectricTestRunner.class)
public class WebCamCamerasDbTest {
    /**
     * Builds an alarm row with fixed fields. Only natid and rec_flag vary, so two rows differ by
     * device and by flag.
     */
    private static AlminfoRow alarm(String natid, String flag) {
        AlminfoRow row = new AlminfoRow();
        row.dvr_name = "门口";
        row.natid = natid;
        row.alm_ch = "1";
        row.alm_ch_name = "ch1";
        row.alm_event = "motion";
        row.alm_time = "2023-11-15 06:13:20";
        row.rec_time = "1700000000";
        row.rec_flag = flag;
        return row;
    }

    @Test
    public void rowsAreStoredReadBackAndDeletedById() {
        WebCamCamerasDb db = new WebCamCamerasDb(RuntimeEnvironment.getApplication());
        db.open();
        // Row id 1 of the device table already holds a row with this url once the database is
        // opened, before the test inserts anything.
        assertEquals("192.168.58.1", db.fetchDevRow(1L).url);

        DevRow dev = new DevRow();
        dev.name = "客厅";
        dev.nat_id = "112394521950";
        dev.alarm_on = "1";
        DevRow devBack = db.fetchDevRow(db.insertRow(dev.createContentValues(), WebCamCamerasDb.TABLE_DEV));
        assertEquals("客厅", devBack.name);
        assertEquals("112394521950", devBack.nat_id);
        assertEquals("1", devBack.alarm_on);

        CameraRow cam = new CameraRow();
        cam.name = "门口";
        cam.devId = "73588229205";
        cam.bitOptions = 5;
        CameraRow camBack = db.fetchCameraRow(db.insertRow(cam.createContentValues(), WebCamCamerasDb.TABLE_CAMERAS));
        assertEquals("73588229205", camBack.devId);
        assertEquals(5, camBack.bitOptions);

        // The returned ids are cast to int, so they must fit in an int.
        int door = (int) db.insertRow(alarm("73588229205", "1").createContentValues(), WebCamCamerasDb.TABLE_ALM_INFO);
        int hall = (int) db.insertRow(alarm("112394521950", "0").createContentValues(), WebCamCamerasDb.TABLE_ALM_INFO);
        // Only the door alarm has this natid, so the lookup's first row must carry the id that its
        // insert returned.
        AlminfoRow back = db.fetchAlminfoRowByNatID("73588229205").get(0);
        assertEquals(door, back._id);
        assertEquals("1", back.rec_flag);
        assertEquals(2, db.fetchAllAlminfoRow().size());
        // Once the door alarm is deleted, its natid gives an empty list. The hall alarm stays
        // until deleteRow removes it by table name.
        db.deleteAlminfoRow(door);
        assertTrue(db.fetchAlminfoRowByNatID("73588229205").isEmpty());
        db.deleteRow(hall, WebCamCamerasDb.TABLE_ALM_INFO);
        assertTrue(db.fetchAllAlminfoRow().isEmpty());
        db.close();
    }
}
