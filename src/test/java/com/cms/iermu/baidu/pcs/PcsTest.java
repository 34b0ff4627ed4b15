/*
 * Runs the static pcs cloud client end to end against the StandIns services. Before each test,
 * StandIns.start() runs and getTokenFromPCS signs in; the token it returns is passed to the
 * account, register, camera list, live address, playlist, thumbnail, share, favourite, clip and
 * device calls. The tests check return values and the code those calls leave in the shared err.
 * Because err is reused within a test, each assertion on its code reads what the call just before
 * it set. The token "bad" is used to reach the failure branches, which answer with null, "-2" or
 * false.
 */
package com.cms.iermu.baidu.pcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.cms.iermu.baidu.pcsErr;
import com.cms.iermu.cms.cmsRecStruct;
import com.cms.iermu.cms.cmsThumbnailStruct;
import com.cms.iermu.cmsUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** C13: the pcs cloud calls against the cloud stand-in, signed in by the app's signed token. */
@RunWith(RobolectricTestRunner.class)
public class PcsTest {
    /**
     * Camera id whose served data the assertions expect: description, status, share flag, record
     * days, two recordings and one clip.
     */
    private static final String DOOR = "73588229205";
    private final pcsErr err = new pcsErr(-1, "");
    private String token;

    @Before
    public void signIn() throws Exception {
        StandIns.start();
        // Index 0 is kept as the token for every test; index 1 only has to be non-empty.
        String[] tokens = pcs.getTokenFromPCS(err);
        assertEquals(0, err.getErrCode());
        assertTrue(tokens[1].length() > 0);
        token = tokens[0];
    }

    private static List<String> ids(cmsUtils.baiduDevStruct[] devs) {
        List<String> ids = new ArrayList<>();
        for (cmsUtils.baiduDevStruct d : devs) {
            ids.add(d.devID);
        }
        return ids;
    }

    @Test
    public void signedTokenAndVendorTokenSignInTheirAccounts() {
        // The two sign-in paths reach two different accounts; an unknown token yields null rather
        // than an empty name.
        assertEquals("camuser", pcs.getUserInfo(token));
        assertEquals("viewer", pcs.getUserInfo(pcs.getTokenFromIermu()));
        assertNull(pcs.getUserInfo("bad"));
    }

    @Test
    public void registerRetriesOnlyFailuresThatAreNotAnExistingDevice() {
        String stream = pcs.registerDev("20015998343868", token, "新相机");
        assertTrue(stream.length() > 5);
        assertArrayEquals(new String[] {stream, "新相机"}, pcs.getMyCamStreamID(token, "20015998343868"));
        // Robolectric's SystemClock only moves when code sleeps, so uptimeMillis shows how long
        // registerDev waited. A duplicate id returns "-1" with no wait. A bad token returns "-2"
        // only after waiting 2000 ms in total.
        long t0 = SystemClock.uptimeMillis();
        assertEquals("-1", pcs.registerDev("20015998343868", token, "again"));
        assertEquals(t0, SystemClock.uptimeMillis());
        assertEquals("-2", pcs.registerDev("20015998343869", "bad", "x"));
        assertEquals(t0 + 2000, SystemClock.uptimeMillis());
        // unregisterDev returns the raw response text, which contains request_id; afterwards the
        // stream lookup for that id is null.
        assertTrue(pcs.unregisterDev("20015998343868", token).contains("request_id"));
        assertNull(pcs.getMyCamStreamID(token, "20015998343868"));
    }

    @Test
    public void myCameraListKeepsTheBrandsCamerasOnly() {
        cmsUtils.baiduDevStruct[] cams = pcs.getMyCamList(token, err);
        assertEquals(0, err.getErrCode());
        assertTrue(ids(cams).contains(DOOR));
        // The account list must leave out this id.
        assertFalse(ids(cams).contains("nvr-1001-a"));
        cmsUtils.baiduDevStruct door = cams[ids(cams).indexOf(DOOR)];
        assertEquals("门口", door.devDesc);
        assertEquals(5, door.devStatus);
        assertEquals("1", door.devShare);
        assertEquals(7, door.devRecDay);
        // With a bad token the list is null, and err is set to 110 instead of staying 0.
        assertNull(pcs.getMyCamList("bad", err));
        assertEquals(110, err.getErrCode());
    }

    @Test
    public void livePlayAddressByTokenAndByShare() throws Exception {
        String url = pcs.getLivePlayAddr(token, DOOR, err);
        assertTrue(url.startsWith("https://pcs.baidu.com/live/"));
        assertEquals(0, err.getErrCode());
        // With a null token, the share string "s73588,1001" yields the same url as the owner's
        // token.
        assertEquals(url, pcs.getLivePlayAddr(null, "s73588,1001", err));
        // With token "-1" the call returns JSON text instead of a url; its description is the
        // camera's.
        assertEquals("门口", new JSONObject(pcs.getLivePlayAddr("-1", "s73588,1001", err)).getString("description"));
        // An unknown share gives null and sets err to -1.
        assertNull(pcs.getLivePlayAddr(null, "s73588,2002", err));
        assertEquals(-1, err.getErrCode());
    }

    @Test
    public void playlistSplitsRecordingsAt1800Seconds() {
        // The recordings are 1700000000 to 1700004000 and 1700005000 to 1700005600. With splitting
        // on, the first becomes 1700000000 to 1700001800, then to 1700003600, then a 400 s
        // remainder to 1700004000. The 600 s second recording stays whole. Only the fourth entry
        // is an alarm recording.
        ArrayList<cmsRecStruct> recs = pcs.getPlayList(token, DOOR, 1700000000, 1700010000, true);
        long[][] expected = {{1700000000, 1700001800}, {1700001800, 1700003600}, {1700003600, 1700004000}, {1700005000, 1700005600}};
        assertEquals(expected.length, recs.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], recs.get(i).rec_start_time);
            assertEquals(expected[i][1], recs.get(i).rec_end_time);
            assertEquals(i == 3, recs.get(i).rec_alarm);
        }
        // Without splitting, only the two recordings themselves come back.
        assertEquals(2, pcs.getPlayList(token, DOOR, 1700000000, 1700010000, false).size());
        assertNull(pcs.getPlayList("bad", DOOR, 1700000000, 1700010000, true));
    }

    @Test
    public void thumbnailsOfARecordingWindow() {
        // A 180 s window yields three thumbnails, and the third is at start + 120.
        ArrayList<cmsThumbnailStruct> thumbs = pcs.getThumbnail(token, DOOR, 1700000000, 1700000180);
        assertEquals(3, thumbs.size());
        assertEquals(1700000120, thumbs.get(2).thumbnail_time);
        cmsThumbnailStruct first = pcs.getRecThumbnail(token, DOOR, 1700005030);
        assertEquals(1700005030, first.thumbnail_time);
        assertTrue(first.thumbnail_url.startsWith("https://pcs.baidu.com/rest/2.0/pcs/thumbnail"));
        // 1700004100 lies in the gap between the two recordings, so there is no thumbnail.
        assertNull(pcs.getRecThumbnail(token, DOOR, 1700004100));
    }

    @Test
    public void shareIsCreatedListedPlayedAndCancelled() {
        // A freshly registered camera is shared publicly; share[0] is its share id and share[1]
        // its stream.
        pcs.registerDev("20015998343870", token, "共享");
        String[] share = pcs.createShareDev(token, "20015998343870", "1");
        assertEquals("1001", share[1]);
        List<String> listed = ids(pcs.getShareDevList(0, err));
        assertTrue(listed.contains("s73588"));
        // Page 0 of the public list holds s73588 but not the new share.
        assertFalse(listed.contains(share[0]));
        assertTrue(pcs.getLivePlayAddr(null, share[0] + ",1001", err) != null);
        // The first cancel succeeds and stops live access through the share; a second cancel
        // returns false. Sharing 91625968981 from this account gives null.
        assertTrue(pcs.cancelShareDev(token, "20015998343870"));
        assertNull(pcs.getLivePlayAddr(null, share[0] + ",1001", err));
        assertFalse(pcs.cancelShareDev(token, "20015998343870"));
        assertNull(pcs.createShareDev(token, "91625968981", "1"));
    }

    @Test
    public void subscribeAndUnsubscribeAShare() {
        // The second account subscribes to s73588. In its favourites, devID is the share id,
        // devStreamID is the stream and devShare is the owner's camera id.
        String viewer = pcs.getTokenFromIermu();
        assertTrue(pcs.favoriteCam(viewer, "s73588", "1001", err, true));
        cmsUtils.baiduDevStruct fav = pcs.getFavDevList(viewer, err)[0];
        assertEquals("s73588", fav.devID);
        assertEquals("1001", fav.devStreamID);
        assertEquals(DOOR, fav.devShare);
        assertTrue(pcs.favoriteCam(viewer, "s73588", "1001", err, false));
        assertEquals(0, pcs.getFavDevList(viewer, err).length);
        // Both failures return false, but they leave different codes: 0 for an unknown share, -1
        // for the owner's token on s91625.
        assertFalse(pcs.favoriteCam(viewer, "none", "1001", err, true));
        assertEquals(0, err.getErrCode());
        assertFalse(pcs.favoriteCam(token, "s91625", "2002", err, true));
        assertEquals(-1, err.getErrCode());
    }

    @Test
    public void clipsAreCutFromRecordingsAndListed() {
        // A 600 s cut inside the first recording succeeds. A cut inside the 1700004000 to
        // 1700005000 gap fails with code 31306.
        assertTrue(pcs.startClip(token, DOOR, 1700000000, 1700000600, "门口-2", err));
        assertFalse(pcs.startClip(token, DOOR, 1700004100, 1700004900, "gap", err));
        assertEquals(31306, err.getErrCode());
        assertTrue(pcs.isExistFile(token, "门口-2", err));
        assertFalse(pcs.isExistFile(token, "gap", err));
        cmsUtils.baiduFileStruct[] files = pcs.getMyclip(token, 0, err);
        // The pre-existing clip comes first, then the new one. ".mp4" is added to both names, the
        // size is formatted as "5.00M" and the time goes through timeStamp2Date.
        assertEquals("门口-1.mp4", files[0].strName);
        assertEquals("5.00M", files[0].strSize);
        assertEquals(cmsUtils.timeStamp2Date(1700000000), files[0].strCtime);
        assertEquals("门口-2.mp4", files[1].strName);
        // Page 2 is past the end and gives null.
        assertNull(pcs.getMyclip(token, 2, err));
        assertTrue(pcs.getClipStatus(token, DOOR, false, err).contains("\"used\""));
        // getClipStatus returns JSON text and leaves 200 in err, not 0.
        assertEquals(200, err.getErrCode());
    }

    @Test
    public void deviceInfoRenameAndVodSeek() {
        // The same rtmp address comes back with a token, without one, and for an unknown camera.
        assertEquals("rtmp://qd.bms.baidu.com:1935/live", pcs.getCtrlCHRtmpServer(token, DOOR, ""));
        assertEquals("rtmp://qd.bms.baidu.com:1935/live", pcs.getCtrlCHRtmpServer(null, DOOR, ""));
        assertEquals("rtmp://qd.bms.baidu.com:1935/live", pcs.getCtrlCHRtmpServer(token, "no-such-camera", ""));
        assertEquals(5, pcs.getDevStatus(token, DOOR, ""));
        // Another account's token gets -1 for a camera it does not own.
        assertEquals(-1, pcs.getDevStatus(pcs.getTokenFromIermu(), DOOR, ""));
        // updateDevDesc answers "200", and the new name is then read back as element 1 of the
        // stream lookup.
        assertEquals("200", pcs.updateDevDesc("112394521950", token, "客厅二"));
        assertEquals("客厅二", pcs.getMyCamStreamID(token, "112394521950")[1]);
        // A time inside a recording is kept as is. A time in the gap moves forward to the next
        // recording's start, 1700005000. A time after every recording is returned unchanged.
        assertEquals(1700000100, pcs.getVodSeek(token, DOOR, 1700000100));
        assertEquals(1700005000, pcs.getVodSeek(token, DOOR, 1700004500));
        assertEquals(1800000000, pcs.getVodSeek(token, DOOR, 1800000000));
    }
}
