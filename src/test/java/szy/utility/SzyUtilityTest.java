/*
 * Exercises SzyUtility's login, node listing, heartbeat and release against the control server
 * that StandIns.start() brings up. init must come before login. The handle queues each login or
 * node-list callback's arguments on results, where next() waits for them. SzyServer.heard and
 * SzyServer.sessions show what the server received and which sessions it holds, and await polls
 * them. tearDown releases the SDK after every test.
 */
package szy.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIns;
import standin.SzyServer;

/** S1-S4: the control side of the szy SDK against the stand-in control server. */
@RunWith(RobolectricTestRunner.class)
public class SzyUtilityTest {
    /**
     * Each entry holds the callback's arguments in declared order: result, message and list for
     * login, or message, result and list for node lists.
     */
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    private final SzyUtility sdk = new SzyUtility();
    private final SdkHandle2 handle = new SdkHandle2() {
        // Server info is not checked, so this callback keeps nothing.
        public void serverInfoCallback(String userId, String club, String ip, int port) {
        }

        public void loginCallback(int result, String msg, LinkedList list) {
            results.add(new Object[] {result, msg, list});
        }

        public void nodelistCallback(String msg, int result, LinkedList list) {
            results.add(new Object[] {msg, result, list});
        }
    };

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        // heard is static and shared, so it is emptied before each test to keep earlier commands
        // out of the checks.
        SzyServer.heard.clear();
    }

    @After
    public void tearDown() {
        sdk.release();
    }

    private Object[] next() throws InterruptedException {
        Object[] result = results.poll(20, TimeUnit.SECONDS);
        assertNotNull(result);
        return result;
    }

    /**
     * Polls every 50 ms for about 10 seconds, then asserts, so a condition that never holds fails
     * the test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Logs in with the good credentials, passing null as the third argument, and returns the first
     * node of the login list.
     */
    private NodeInfo login() throws InterruptedException {
        sdk.init(new String[] {SzyServer.POOL_HOST}, SzyServer.CONTROL_PORT, handle);
        sdk.login("demo", "123456", null);
        Object[] result = next();
        assertEquals(SzyUtility.LOGIN_SUCCESS, result[0]);
        return (NodeInfo) ((LinkedList) result[2]).getFirst();
    }

    @Test
    public void loginGivesTheRootNodes() throws Exception {
        NodeInfo root = login();
        assertEquals("城东区", root.getsNodeName());
        assertEquals("100", root.getsNodeId());
        // The root reports two child nodes and is alive.
        assertEquals(2, root.getnJieDianCount());
        assertTrue(root.isbAlive());
    }

    @Test
    public void loginFailuresReportTheirCodes() throws Exception {
        sdk.init(new String[] {SzyServer.POOL_HOST}, SzyServer.CONTROL_PORT, handle);
        // A wrong password and an unknown user each come back through loginCallback with their own
        // code. The unknown user also carries the server's message.
        sdk.login("demo", "654321", "");
        assertEquals(SzyUtility.LOGIN_PASSWORD_ERROR, next()[0]);
        sdk.login("nobody", "123456", "");
        assertEquals(Arrays.asList(SzyUtility.LOGIN_SERVER_ERROR, "用户不存在"), Arrays.asList(next()).subList(0, 2));

        // A fresh instance pointed at an unreachable pool host reports a connect timeout.
        SzyUtility unreachable = new SzyUtility();
        unreachable.init(new String[] {"nowhere.example"}, SzyServer.CONTROL_PORT, handle);
        unreachable.login("demo", "123456", "");
        assertEquals(SzyUtility.LOGIN_CONNECT_TIMEOUT, next()[0]);

        // the pool answers, but the session server it names cannot be reached
        Map<String, Integer> routes = ReflectionHelpers.getStaticField(StandIns.class, "routes");
        // The routes key is the lower-cased host:port. The finally block puts the entry back so
        // that later tests can reach the session server.
        String session = (SzyServer.SESSION_HOST + ":" + SzyServer.CONTROL_PORT).toLowerCase();
        Integer control = routes.remove(session);
        try {
            sdk.login("demo", "123456", "");
            assertEquals(SzyUtility.LOGIN_CONNECT_TIMEOUT, next()[0]);
        } finally {
            routes.put(session, control);
        }
    }

    @Test
    public void nodeListsGiveChildNodesOrCameras() throws Exception {
        NodeInfo root = login();
        // The first argument is echoed as the callback's message, so "7" and "8" tell the two
        // answers apart. The root's listing comes back with result 0 and child nodes.
        sdk.getNodeList("7", root.getsNodeId(), root.getnSxtCount(), root.getnJieDianCount());
        Object[] nodes = next();
        assertEquals(Arrays.asList("7", 0), Arrays.asList(nodes).subList(0, 2));
        NodeInfo store = (NodeInfo) ((LinkedList) nodes[2]).getFirst();
        assertEquals(Arrays.asList("一号仓库", 2), Arrays.asList(store.getsNodeName(), store.getnSxtCount()));

        // The store has two cameras, so its listing returns result 1 with camera entries that
        // carry media host and port.
        sdk.getNodeList("8", store.getsNodeId(), store.getnSxtCount(), store.getnJieDianCount());
        Object[] cameras = next();
        assertEquals(Arrays.asList("8", 1), Arrays.asList(cameras).subList(0, 2));
        NodeInfo gate = (NodeInfo) ((LinkedList) cameras[2]).get(0);
        NodeInfo back = (NodeInfo) ((LinkedList) cameras[2]).get(1);
        assertEquals(Arrays.asList("C1", "大门", SzyServer.MEDIA_HOST, SzyServer.MEDIA_PORT, true, true),
                Arrays.asList(gate.getsNodeId(), gate.getsNodeName(), gate.getsMediaIP(), gate.getnMediaPort(),
                        gate.isbAlive(), gate.isbCloudDev()));
        // The second camera is reported not alive.
        assertFalse(back.isbAlive());
    }

    @Test
    public void heartbeatKeepsTheSessionAndReauthenticatesAfterADrop() throws Exception {
        login();
        // Expected order: "1029" is heard while logged in. After the server drops sessions, "1030"
        // is heard with a session held again, and then "1029" follows that "1030".
        await(() -> SzyServer.heard.contains("1029"));
        SzyServer.dropSessions();
        await(() -> SzyServer.heard.contains("1030") && !SzyServer.sessions.isEmpty());
        // Only entries from the first "1030" on are searched, so the "1029" from before the drop
        // cannot satisfy the check.
        int reauth = SzyServer.heard.indexOf("1030");
        await(() -> SzyServer.heard.subList(reauth, SzyServer.heard.size()).contains("1029"));
    }

    @Test
    public void releaseEndsTheSession() throws Exception {
        login();
        await(() -> !SzyServer.sessions.isEmpty());
        // After release the server holds no session. With heard cleared, it hears nothing more
        // from this client over 1.5 seconds.
        sdk.release();
        await(() -> SzyServer.sessions.isEmpty());
        SzyServer.heard.clear();
        Thread.sleep(1500);
        assertTrue(SzyServer.heard.isEmpty());
    }
}
