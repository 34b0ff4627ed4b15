/*
 * Runs the keep-alive loop for a CtrlManager's signalling client about once a second until running
 * is cleared. While the client is disconnected, it retries connect plus authenticate until one
 * succeeds or five failures add up. Once connected, it sends a keep-alive whenever more than one
 * timeout has passed, and it forces a disconnect when no heartbeat reply has been seen for three
 * timeouts.
 */
package szy.ctrlserver;

import android.util.Log;

import szy.dataserver.VideoConfig;
import szy.utility.SessionManager;

/**
 * 心跳发送线程
 * 
 * 
 */
final class HeartbeatThread extends Thread {

    /** 管理器 */
    private CtrlManager manager;

    /**
     * 构造函数
     * 
     * @param manager
     *            管理器
     * 
     * */
    HeartbeatThread(final CtrlManager manager) {
        super();
        this.manager = manager;
    }

    /**
     * 执行心跳发送操作
     * */
    @Override
    public final void run() {
        long lastKeepAliveTime = 0;
        while (this.manager.running) {
            try {
                if (!this.manager.client.isConnected()) { // 重新连接验证

                    boolean isSuccess = false;
                    int failCount = 0;
                    // failCount runs from 0 to 4, so five failed connects or authentications end
                    // the round. Each ensureConnected failure already covers two connect attempts.
                    while (this.manager.running && failCount <= 4) {
                        if (!this.manager.client.isConnected()) {
                            if (!this.manager.ensureConnected(2)) {
                                failCount++;
                            }
                            continue;
                        }
                        // The OEM argument is VideoConfig.versionTag, and the reply must come
                        // within 8 seconds.
                        if (this.manager.client.authenticate(SessionManager.getInstance().getUserName(),
                                SessionManager.getInstance().getPassword(),
                                SessionManager.getInstance().getKey(), VideoConfig.versionTag,
                                SessionManager.getInstance().getVersion(), 8)) {
                            isSuccess = true;
                            break;
                        } else {
                            this.manager.client.disconnect(false);
                            failCount++;
                        }
                    }
                    if (!isSuccess) {
                        Log.i("1234", "重连失败");
                        // After a failed round the outer loop starts another reconnect round at
                        // once, without the one-second sleep.
                        continue;
                    }

                }
                // The timeout is in milliseconds here, and lastKeepAliveTime starts at 0, so the
                // first pass sends at once. With a timeout of 10000, keep-alives go out a little
                // over 10 seconds apart, and silence longer than 30 seconds forces a disconnect.
                if (System.currentTimeMillis() - lastKeepAliveTime > SessionManager.getInstance().getTimeout()) {
                    this.manager.client.sendKeepAlive(); // 发送心跳
                    lastKeepAliveTime = System.currentTimeMillis();
                }

                if (System.currentTimeMillis() - this.manager.client.getLastHeartbeatTime() > SessionManager.getInstance()
                        .getTimeout() * 3) {
                    this.manager.client.disconnect(false);
                    // Zeroing lastKeepAliveTime makes the pass after the reconnect send a
                    // keep-alive at once. Resetting the heartbeat time stops the watchdog from
                    // firing again straight away.
                    lastKeepAliveTime = 0;
                    this.manager.client.setLastHeartbeatTime(System.currentTimeMillis());
                }

                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.run();
    }
}
