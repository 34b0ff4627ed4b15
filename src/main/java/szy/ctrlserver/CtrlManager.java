/*
 * Owns one CtrlClient and the thread that keeps it alive. ensureConnected connects to the media
 * address held by SessionManager, and startHeartbeat launches a HeartbeatThread that reads the
 * package-visible client and running fields directly. The thread loops only while running is true,
 * so running is set before the thread starts and cleared before it is interrupted.
 */
package szy.ctrlserver;

import szy.utility.ResultListener;
import szy.utility.SessionManager;

/**
 * 信令通道管理
 * 
 */
public final class CtrlManager {

    /** 信令通道客户端 */
    CtrlClient client = new CtrlClient();

    /** 是否运行 */
    volatile boolean running = false;

    /** 心跳发送程序 */
    private HeartbeatThread heartbeatThread = null;

    /**
     * 壳
     * */
    public final void setListener(final ResultListener resultListener) {
        if (this.client != null) {
            this.client.setListener(resultListener);
        }
    }

    /**
     * 检查当前与服务器的连接状态 如果连接没有建立 尝试连接2次
     * 
     * @param num
     *            尝试连接次数（未使用）
     * @return 尝试连接是否成了
     * */
    public final boolean ensureConnected(final int num) {
        if (!this.client.isConnected()) {
            // At most two attempts are made. After each failure the session is closed and the
            // thread sleeps one second, so a fully failed call takes at least two seconds plus the
            // connect timeouts.
            for (int i = 0; i < 2; i++) {
                if (this.client.connect(SessionManager.getInstance().getMediaIp(), SessionManager.getInstance()
                        .getMediaPort())) { // 连接信令服务器
                    return true;
                } else {
                    try {
                        this.client.disconnect(false); // 立即停止与信令服务器连接
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * 获取客户端
     * */
    public final CtrlClient getClient() {
        return this.client;
    }

    /**
     * 启动心跳服务
     * */
    public final void startHeartbeat() {
        // A second call while a thread already exists does nothing.
        if (this.heartbeatThread == null) {
            this.heartbeatThread = new HeartbeatThread(this);
            this.running = true;
            this.heartbeatThread.start();
        }
    }

    /**
     * 停止心跳服务
     * */
    public final void stopHeartbeat() {
        this.running = false;
        if (this.heartbeatThread != null) {
            // The interrupt cuts the thread's one-second sleep short, and its loop then sees
            // running false and ends.
            this.heartbeatThread.interrupt();
            this.heartbeatThread = null;
        }
    }

}
