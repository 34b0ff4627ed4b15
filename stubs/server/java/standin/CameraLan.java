// Stand-in for a camera's own network (devices, not rebuilt): two fronts over the Camera model. The
// command port 192.168.58.1:8000 that cmsNetUtils reaches on the access point of the camera that the
// host's Wi-Fi has joined (joinAp checks the password by the cmsNative stand-in's rule; nothing answers
// while the host is on no camera's access point), and the NAT server nat.camvendor.example:8600 that the
// NatClient stand-in tunnels through to a camera by its NAT name (its device id). One JSON line a
// command and one an answer, as Camera.command gives it.
package standin;

import com.cms.iermu.cms.cmsNative;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class CameraLan {
    /** The camera whose access point the host has joined, or null. */
    private static volatile String onAir;

    private CameraLan() {}

    static void start() throws IOException {
        serve("192.168.58.1:8000", false);
        serve("nat.camvendor.example:8600", true);
    }

    /** The host joins the access point of camera devId: true when it takes the password. */
    public static boolean joinAp(String devId, String password) {
        boolean ok = cmsNative.getIpcApPwd("3").equals(password) && Camera.command(devId, "{}") != null;
        onAir = ok ? devId : null;
        return ok;
    }

    /** The host is on another network. */
    public static void leaveAp() {
        onAir = null;
    }

    private static void serve(String hostPort, boolean nat) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        StandIns.route(hostPort, server.getLocalPort());
        StandIns.daemon(() -> {
            while (true) {
                Socket s = server.accept();
                StandIns.daemon(() -> session(s, nat));
            }
        });
    }

    /** LAN: the camera on air answers. NAT: a first line "<nat name> <user> <password> <port>" picks it. */
    private static void session(Socket s, boolean nat) throws IOException {
        try (Socket c = s; BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
            OutputStream out = c.getOutputStream();
            String devId = onAir;
            if (nat) {
                String hello = in.readLine();
                devId = hello == null ? null : hello.split(" ")[0];
                if (devId == null || Camera.command(devId, "{}") == null) {
                    return;
                }
                out.write("OK\n".getBytes(StandardCharsets.UTF_8));
            }
            for (String line; devId != null && (line = in.readLine()) != null; ) {
                out.write((Camera.command(devId, line) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }
    }
}
