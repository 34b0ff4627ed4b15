/*
 * Sends camera commands through cmsNetUtils with NAT turned on. nat() fills a DevRow with a NAT
 * server, port, login and the camera's nat_id and passes it to setNatConn. cmd() builds the
 * cmsCmdStruct to send. The tests check that reads come from the named camera, that writes land in
 * its working block in standin.Camera, and that an unknown sub-command or camera id gives null or
 * false.
 */
package com.cms.iermu.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cms.iermu.cmsUtils;
import com.evvaNix.WebCamViewer.database.DevRow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Camera;
import standin.StandIns;

/** C14: camera commands through the NAT tunnel (cmsNetUtils with NAT on, CMSNetNat, the NatClient stand-in). */
@RunWith(RobolectricTestRunner.class)
public class cmsNetUtilsTest {
    private static final String DOOR = "73588229205";
    private final Context c = RuntimeEnvironment.getApplication();

    @Before
    public void standIns() throws Exception {
        StandIns.start();
        Camera.load();
    }

    private static cmsNetUtils nat(String natId) {
        DevRow dev = new DevRow();
        dev.nat_id = natId;
        dev.nat_server = "nat.camvendor.example";
        dev.nat_port = "8600";
        dev.port = "8000";
        dev.username = "admin";
        dev.password = "";
        cmsNetUtils net = new cmsNetUtils();
        net.setNatConn(true, dev);
        return net;
    }

    private static cmsCmdStruct cmd(int main, int sub, byte[] params) {
        cmsCmdStruct cmd = new cmsCmdStruct();
        cmd.cmsMainCmd = (byte) main;
        cmd.cmsSubCmd = (byte) sub;
        cmd.bParams = params;
        return cmd;
    }

    @Test
    public void commandsReachTheNamedCameraThroughTheTunnel() {
        cmsNetUtils net = nat(DOOR);
        // Command 74/3 returns the block that cmsMenu.getDevID turns back into DOOR's id.
        assertEquals(DOOR, cmsMenu.getDevID(net.getDevParam(c, cmd(74, 3, null)).bParams));
        assertTrue(net.setDevParam(c, cmd(75, 49, cmsUtils.htonl(600))));
        // htonl(600) is four big-endian bytes, and they arrive unchanged in working block 49.
        assertArrayEquals(cmsUtils.htonl(600), Camera.block(DOOR, 49, false));
    }

    @Test
    public void refusalsAndUnknownCamerasGiveNoAnswer() {
        // Sub-command 99 is answered by neither a read nor an executed command.
        assertNull(nat(DOOR).getDevParam(c, cmd(74, 99, null)));
        assertFalse(nat(DOOR).cmsExecCMD(c, cmd(72, 99, null)));
        assertNull(nat("1").getDevParam(c, cmd(74, 3, null)));
    }
}
