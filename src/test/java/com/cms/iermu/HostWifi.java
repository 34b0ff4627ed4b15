package com.cms.iermu;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import standin.CameraLan;

/**
 * The phone's Wi-Fi as its host gives it to the app: the scan results, and joining the network that
 * the app enabled last when its password is right (a camera's access point asks the camera stand-in),
 * each join sent as the sticky network-state broadcast. The phone starts on the home network.
 */
final class HostWifi {
    static final String HOME = "home-net", HOME_PWD = "home-pass-1";
    private final ShadowWifiManager wifi;
    private final List<ScanResult> scan = new ArrayList<>();
    private Pair<Integer, Boolean> enabled;

    /** SystemClock.sleep off the main thread takes real time, as on a phone (Robolectric's returns at once). */
    @Implements(SystemClock.class)
    public static class RealSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    HostWifi(String... cameraMacs) throws Exception {
        wifi = shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.netmask = 0x00ffffff;
        dhcp.gateway = 0x0101a8c0;
        wifi.setDhcpInfo(dhcp);
        ap(HOME, "02:00:00:00:00:01", -50);
        for (String mac : cameraMacs) {
            String id = Long.toString(Long.parseLong(mac.replace(":", ""), 16));
            ap("iermu" + id.substring(id.length() - 6), mac, -40);
        }
        join(HOME, "02:00:00:00:00:01", "192.168.1.23");
    }

    private void ap(String ssid, String bssid, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.capabilities = "[WPA2-PSK-CCMP][ESS]";
        r.level = level;
        scan.add(r);
        wifi.setScanResults(scan);
    }

    /** The phone joins the network by hand (as from the system settings). */
    void join(String ssid, String bssid, String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        wifi.setConnectionInfo(info);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
    }

    /** The phone joins the camera's access point with the app's password, if the camera takes it. */
    boolean joinCamera(String mac, String pwd) throws Exception {
        if (!CameraLan.joinAp(Long.toString(Long.parseLong(mac.replace(":", ""), 16)), pwd)) {
            return false;
        }
        join(ssidOf(mac), mac, "192.168.58.100");
        return true;
    }

    private String ssidOf(String bssid) {
        for (ScanResult r : scan) {
            if (r.BSSID.equals(bssid)) {
                return r.SSID;
            }
        }
        return null;
    }

    /** Acts on a network the app enabled since the last call. */
    void step() throws Exception {
        Pair<Integer, Boolean> last = wifi.getLastEnabledNetwork();
        if (last == null || last == enabled) {
            return;
        }
        enabled = last;
        WifiConfiguration c = wifi.getWifiConfiguration(last.first);
        String ssid = c.SSID.replace("\"", ""), pwd = c.preSharedKey.replace("\"", "");
        for (ScanResult r : scan) {
            if (!r.SSID.equals(ssid)) {
                continue;
            }
            if (ssid.equals(HOME) && pwd.equals(HOME_PWD)) {
                CameraLan.leaveAp();
                join(HOME, r.BSSID, "192.168.1.23");
            } else if (!ssid.equals(HOME)) {
                joinCamera(r.BSSID, pwd);
            }
        }
    }

    /** Runs the main looper and the Wi-Fi, in step with real time, until done (at most 30 s). */
    void runUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            step();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
