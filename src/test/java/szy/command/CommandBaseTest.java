/*
 * Checks CommandBase's static helpers. parseNodeList and parseCameraList turn maps of
 * comma-separated lists into NodeInfo entries, while indexOf, indexOfString and readInt find
 * markers in raw packet bytes and read values from them.
 */
package szy.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.junit.Test;

import szy.utility.NodeInfo;

/** The parsing that the node lists and the data packets rest on. */
public class CommandBaseTest {

    @Test
    public void listsPairTheirCommaEndedEntries() {
        // There are three ids, but the test expects two nodes. "1,2,3" has only two commas, so
        // only comma-ended entries become nodes.
        Map<String, String> nodes = new HashMap<>();
        nodes.put("nodeidlist", "1,2,3");
        nodes.put("nodenamelist", "a,b,c,");
        nodes.put("activelist", "0,1,1,");
        LinkedList list = CommandBase.parseNodeList(nodes);
        assertEquals(2, list.size());
        NodeInfo second = (NodeInfo) list.get(1);
        assertEquals("b", second.getsNodeName());
        // activelist "0,1,1," makes the first node not alive and the second alive.
        assertTrue(second.isbAlive());
        assertFalse(((NodeInfo) list.get(0)).isbAlive());

        Map<String, String> cameras = new HashMap<>();
        cameras.put("cameraidlist", "C1,C2,");
        // C2 has -1 in both attermlist and ptzflaglist. It comes out at-term but not a cloud
        // device, and its media port comes from serverportlist.
        cameras.put("attermlist", "0,-1,");
        cameras.put("ptzflaglist", "1,-1,");
        cameras.put("serverportlist", "9200,9201,");
        list = CommandBase.parseCameraList(cameras);
        NodeInfo c2 = (NodeInfo) list.get(1);
        assertEquals(9201, c2.getnMediaPort());
        assertTrue(c2.isbAtTerm());
        assertFalse(c2.isbCloudDev());
        assertFalse(((NodeInfo) list.get(0)).isbAtTerm());
        // A map with none of the list keys gives an empty list.
        assertEquals(0, CommandBase.parseCameraList(new HashMap()).size());
    }

    @Test
    public void markersAreFoundReversedAnywhereInAPacket() {
        // indexOf matches the needle reversed. "VDYR" is found at offset 2, where the packet holds
        // "RYDV", and "RYDV" itself is not found.
        byte[] packet = "xxRYDV....<!ROW>".getBytes();
        assertEquals(2, CommandBase.indexOf(CommandBase.toBytes("VDYR"), packet));
        assertEquals(-1, CommandBase.indexOf(CommandBase.toBytes("RYDV"), packet));
        // A packet holding only part of the reversed marker gives -1.
        assertEquals(-1, CommandBase.indexOf(CommandBase.toBytes("VDYR"), "xxRYD".getBytes()));
        // indexOfString does not reverse, so "<!ROW>" is found as written at offset 10.
        assertEquals(10, CommandBase.indexOfString("<!ROW>", packet));
        // readInt reads four bytes little-endian from the offset. Bytes 1,2,3,4 at offset 1 give
        // 0x04030201, and the leading 9 is skipped.
        assertEquals(0x04030201, CommandBase.readInt(new byte[] {9, 1, 2, 3, 4}, 1));
    }
}
