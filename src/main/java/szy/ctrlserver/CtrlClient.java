/*
 * Keeps the signalling channel to the control server open and talks over it: commands are written
 * as GB2312 XML through a TcpClient, and replies come back to onMessage, which dispatches on their
 * commandname. login and requestRootNodeList block on responseSignal, and authenticate blocks on
 * reconnectSignal, until onMessage releases them, so each reply has to arrive on a thread other
 * than the waiting caller's. Node and camera lists go to the registered ResultListener. Heartbeat
 * replies update lastHeartbeatTime, which HeartbeatThread reads to decide when to force a
 * disconnect.
 */
package szy.ctrlserver;

import android.util.Log;

import com.Mina2.SessionListener;
import com.Mina2.TcpClient;
import com.shenzhouying.dom4jXml.XmlTool;

import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import szy.command.CameraViewCommand;
import szy.command.CommandBase;
import szy.command.LoginCommand;
import szy.command.LoginResult;
import szy.command.NodeLeaveCommand;
import szy.command.OemLoginCommand;
import szy.command.ViewCsInitCommand;
import szy.utility.ResultListener;

/**
 * 维护信令通道
 * 
 * 用于和信令服务器通信
 * 
 */
public final class CtrlClient implements SessionListener {

    /** 用于和信令服务器通信的网络通道 */
    private TcpClient session = null;
    /**
     * A fresh zero-permit semaphore is set here before each login or root-node request. onMessage
     * releases it on a 1001 reply, or on a 1002 reply when a listener is set, and that wakes the
     * waiting caller.
     */
    private Semaphore responseSignal;
    /**
     * Holds the value from the latest 1001 reply. login returns it only when that reply arrived
     * within the wait.
     */
    private LoginResult serverInfo;
    private ResultListener listener;
    // 是否在查询摄象机
    private boolean reportPending = false;
    // 最后一次发送/接收心跳命令的时间
    private long lastHeartbeatTime = 0;
    /**
     * Released by a 1030 reply whose result is above zero. authenticate drains it before sending,
     * so only a reply to the current request counts.
     */
    private Semaphore reconnectSignal = new Semaphore(0);

    public CtrlClient() {
        session = new TcpClient((byte) 0);
        session.setHandler(this);
        session.setConnectTimeout(60); // 尝试连接信令服务器的超时时间
        session.setAutoReconnect(false); // 不自动重连
        session.setListener(this);
        // Starting the heartbeat clock here keeps the three-timeout watchdog in HeartbeatThread
        // from firing before any reply has come in.
        lastHeartbeatTime = System.currentTimeMillis();
    }

    /**
     * 发送登陆指令
     * 
     * @param strAccountID
     *            用户帐号
     * @param strPassword
     *            用户密码
     * @param strDevKey
     *            设备密钥
     * @param strSoftWareVersion
     *            软件版本
     * @param nWaitSeconds
     *            等待时间
     * 
     * @return 返回处理结果
     * 
     * **/
    private boolean sendLoginCommand(final String strAccountID, final String strPassword, final String strDevKey,
            final String strSoftWareVersion, final long nWaitSeconds) {

        String strCommand = "";
        boolean bResult = false;
        try {
            // 构造一个登陆指令对象
            LoginCommand command = new LoginCommand(strAccountID, strPassword, strDevKey, strSoftWareVersion);
            strCommand = command.toXml();
            // The XML declaration is rewritten to name GB2312 so that it matches the bytes written
            // below. The same rewrite comes before every write in this class.
            strCommand = strCommand.replace("UTF-8", "GB2312"); // 兼容解析器

            // The semaphore is created before the write, so a reply that arrives at once still
            // releases the one this call waits on.
            this.responseSignal = new Semaphore(0);

            session.write(strCommand.getBytes("GB2312"));

            // Returns false on timeout, and an exception anywhere above also leaves the result
            // false.
            bResult = this.responseSignal.tryAcquire(nWaitSeconds, TimeUnit.SECONDS); // 最长等待nWaitSeconds秒

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bResult;
    }

    /**
     * 发送登陆指令
     * 
     * @param strAccountID
     *            用户帐号
     * @param strPassword
     *            用户密码
     * @param strDevKey
     *            设备密钥
     * @param strSoftWareVersion
     *            软件版本
     * @param nWaitSeconds
     *            等待时间
     * 
     * @return 返回处理结果
     * 
     * * */
    public LoginResult login(final String strAccountID, final String strPassword, final String strDevKey,
            final String strSoftWareVersion, final long nWaitSeconds) {

        LoginResult result = null;
        // A null result means either that no 1001 reply came within nWaitSeconds or that sending
        // failed.
        boolean ok = sendLoginCommand(strAccountID, strPassword, strDevKey, strSoftWareVersion, nWaitSeconds);
        if (ok) {
            result = this.serverInfo;
        }
        return result;
    }

    @Override
    public void onMessage(final Object message) {

        try {
            // Incoming bytes are decoded as GB2312 and flattened into a key/value map. Messages
            // with no commandname key are ignored.
            final String strXML = new String((byte[]) message, "GB2312");
            final Map<String, String> map = XmlTool.xmlDecoder(strXML);
            if (!map.containsKey("commandname")) {
                return;
            }
            String commandName = map.get("commandname");
            if ("1001".equals(commandName)) { // 得到服务器信息
                this.serverInfo = LoginResult.fromMap(map);
                this.responseSignal.release();
            } else if ("1002".equals(commandName)) {// 得到摄像头列表
                if (null != this.listener) {
                    this.responseSignal.release();
                    String strCommandID = map.get("commandid");
                    listener.onResult(0, strCommandID, CommandBase.parseNodeList(map), this.reportPending);
                    this.reportPending = false;
                }
            } else if ("1003".equals(commandName)) {
                if (null != this.listener) {
                    String strCommandID = map.get("commandid");
                    // Camera lists are passed as type 1 with the pending flag always false, and
                    // they release no semaphore.
                    listener.onResult(1, strCommandID, CommandBase.parseCameraList(map), false);
                }
            } else if ("1029".equals(commandName)) { // 心跳回复
                // HeartbeatThread compares this timestamp against three times the session timeout.
                this.lastHeartbeatTime = System.currentTimeMillis();
            } else if ("1030".equals(commandName)) { // 重连验证回复
                try {

                    // A missing or non-numeric result throws inside the inner try and is only
                    // printed, so authenticate then runs out its timeout.
                    if (Integer.parseInt(map.get("result")) > 0) {
                        this.reconnectSignal.release();
                        Log.i("1234", "重连成功");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDisconnected() {
        // A dropped connection is closed with the false flag, the same way a failed reconnect
        // attempt is.
        this.disconnect(false);
    }

    public void requestNodeList(final String commandId, final String userId, final String nodeId,
            final int cameraCount) {

        String strCommand;
        try {

            // A count of zero or less sends a camera-view request for the node, and a positive
            // count sends a node-leave request. Neither call waits; the reply comes later through
            // onMessage.
            if (cameraCount <= 0) {
                CameraViewCommand command = new CameraViewCommand(userId, nodeId, commandId);
                strCommand = command.toXml();
            } else {
                NodeLeaveCommand command = new NodeLeaveCommand(nodeId, commandId);
                strCommand = command.toXml();
            }
            strCommand = strCommand.replace("UTF-8", "GB2312");
            session.write(strCommand.getBytes("GB2312"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void setListener(final ResultListener listener) {
        this.listener = listener;
    }

    public void disconnect(boolean bFlag) {
        this.session.close(bFlag);
    }

    public void setClosed(boolean bFlag) {
        disconnect(bFlag);
    }

    public boolean authenticate(final String strUser, final String strPassword, final String strKey,
            final String strOem, final String strVersion, final long nTimeOut) {
        // 构造一个登陆指令对象
        boolean bResult = false;
        try {
            OemLoginCommand command = new OemLoginCommand(strUser, strPassword, strKey, strOem, strVersion);

            String strCommand = command.toXml();

            strCommand = strCommand.replace("UTF-8", "GB2312"); // 兼容解析器

            this.reconnectSignal.drainPermits(); // 丢弃超时后才到的回复

            session.write(strCommand.getBytes("GB2312"));

            // True only if a 1030 reply with a positive result came within nTimeOut seconds.
            bResult = this.reconnectSignal.tryAcquire(nTimeOut, TimeUnit.SECONDS); // 最长等待nTimeOut秒

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bResult;

    }

    public boolean connect(final String strServerIp, final int nPort) {
        return session.connect(strServerIp, nPort);
    }

    public boolean requestRootNodeList(final String sessionId, final String nodeId, final long nWaitSeconds) {
        boolean bResult = false;

        // 标记本次请求为查询操作
        this.reportPending = true;

        try {
            // The command id is the millisecond clock modulo 112054, so it lies in 0..112053. For
            // example, a clock value of 1000000 gives 103568.
            CameraViewCommand command = new CameraViewCommand(sessionId, nodeId, ""
                    + (System.currentTimeMillis() % 112054));
            String strCommand = command.toXml();
            strCommand = strCommand.replace("UTF-8", "GB2312");
            this.responseSignal = new Semaphore(0);
            session.write(strCommand.getBytes("GB2312"));
            // Succeeds when a 1002 reply arrives while a listener is set. Without a listener this
            // waits the full nWaitSeconds and returns false.
            bResult = this.responseSignal.tryAcquire(nWaitSeconds, TimeUnit.SECONDS); // 最长等待nWaitSeconds秒

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bResult;
    }

    /**
     * 检查当前是否已经连接到服务器
     */
    public boolean isConnected() {
        return session.isConnected();
    }

    public void sendKeepAlive() {

        // One ViewCsInitCommand serves as the keep-alive. A failed write is printed and not
        // reported to the caller.
        ViewCsInitCommand command = new ViewCsInitCommand();
        String strCommand = command.toXml();
        strCommand = strCommand.replace("UTF-8", "GB2312"); // 兼容解析器
        try {
            this.session.write(strCommand.getBytes("GB2312"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public long getLastHeartbeatTime() {
        return this.lastHeartbeatTime;
    }

    /**
     * HeartbeatThread resets this after it forces a disconnect, so the watchdog count starts
     * again.
     */
    public void setLastHeartbeatTime(final long value) {
        this.lastHeartbeatTime = value;
    }
}
