/*
 * Makes one request to a signalling server for server information, in this order: construct,
 * connect, request, disconnect. request writes a MaterLoginCommand as GB2312 XML and blocks on a
 * semaphore until onMessage parses a 1001 reply into a ConnectResult and releases it.
 * CtrlServerPool creates one instance per server address and stops at the first non-null result.
 */
package szy.ctrlserver;

import com.Mina2.SessionListener;
import com.Mina2.TcpClient;
import com.shenzhouying.dom4jXml.XmlTool;

import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import szy.command.ConnectResult;
import szy.command.MaterLoginCommand;

/**
 * 客户端发送信令请求
 * 
 * 用于连接信令服务器提取服务器信息
 */
public final class CtrlRequest implements SessionListener {

    /** 信令收发通道 */
    private TcpClient session = null;
    /** 信令回复结果 */
    private ConnectResult response;
    /** 信号 */
    private Semaphore responseSignal = new Semaphore(0);

    /**
     * 构造函数
     **/
    public CtrlRequest() {
        session = new TcpClient((byte) 0);
        session.setHandler(this);
        session.setConnectTimeout(60); // 尝试连接信令服务器的超时时间
        session.setAutoReconnect(false); // 不自动重连
        session.setListener(this);
    }

    /**
     * @param strAccID
     *            帐号
     * @param strVersion
     *            软件版本
     * @param nTimeOut
     *            超时时间
     * @return 是否收到回复
     * **/
    private boolean sendAndWait(final String strAccID, final String strVersion, final long nTimeOut) {

        String strCommand = "";
        boolean bResult = false;

        try {
            MaterLoginCommand loginCommand = new MaterLoginCommand(strAccID, strVersion);
            strCommand = loginCommand.toXml();
            strCommand = strCommand.replace("UTF-8", "GB2312"); // 兼容解析器

            session.write(strCommand.getBytes("GB2312"));
            // Returns false when no 1001 reply arrives within nTimeOut seconds or when the write
            // throws.
            bResult = responseSignal.tryAcquire(nTimeOut, TimeUnit.SECONDS); // 最长等待nTimeOut秒

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bResult;
    }

    /**
     * Nothing is done on disconnect, so a lost connection leaves request waiting until its
     * timeout.
     */
    @Override
    public void onDisconnected() {

    }

    @Override
    public void onMessage(final Object message) {
        try {

            final String strXML = new String((byte[]) message, "GB2312");
            final Map<String, String> map = XmlTool.xmlDecoder(strXML);
            // Messages without commandname, and any command other than 1001, are ignored.
            if (!map.containsKey("commandname")) {
                return;
            }
            String commandName = map.get("commandname");
            if ("1001".equals(commandName)) {
                // The result is stored before the release, so request reads the parsed value once
                // tryAcquire succeeds.
                this.response = ConnectResult.fromMap(map);
                this.responseSignal.release();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disconnect(final boolean bFlag) {
        // The argument is not used, and the session is always closed with true.
        session.close(true);
    }

    /**
     * 设置服务器Ip地址和端口
     * 
     * @param strServerIp
     *            服务器地址
     * @param nPort
     *            服务器端口
     **/
    public boolean connect(final String strServerIp, final int nPort) {
        return session.connect(strServerIp, nPort); // 连接信令服务器
    }

    /**
     * 发送登陆指令
     * 
     * @param strAccID
     *            帐号
     * @param strVersion
     *            软件版本
     * @param nTimeOut
     *            超时时间
     * @return 登陆结果
     **/
    public ConnectResult request(final String strAccID, final String strVersion, final long nTimeOut) {
        ConnectResult rsp = null;
        // Null when no 1001 reply arrived in time or sending failed.
        if (this.sendAndWait(strAccID, strVersion, nTimeOut)) {
            rsp = this.response;
        }
        return rsp;
    }
}
