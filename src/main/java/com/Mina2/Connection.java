/*
 * Reuses TcpClient's connection and reader, but cuts messages at the end of each <!ROW> marker and
 * passes them and the close to a DataListener.
 */
package com.Mina2;

import java.nio.charset.StandardCharsets;

/**
 * 转发通道：与TcpClient相同的TCP连接，收到的字节流按数据包切分，每个数据包以<!ROW>结尾
 */
public class Connection extends TcpClient {

    private DataListener listener;

    public Connection(byte type) {
        super(type);
    }

    /** 连接超时（秒） */
    public void setTimeout(int seconds) {
        setConnectTimeout(seconds);
    }

    public void setListener(DataListener handler) {
        listener = handler;
    }

    /** 断开连接，参数同TcpClient.close */
    public void disconnect(boolean immediately) {
        close(immediately);
    }

    @Override
    int frameEnd(byte[] buffer, int length) {
        int end = new String(buffer, 0, length, StandardCharsets.ISO_8859_1).indexOf("<!ROW>");
        // ISO-8859-1 keeps one char per byte, so for "ab<!ROW>" indexOf gives 2 and the message is
        // 8 bytes.
        return end < 0 ? -1 : end + 6;
    }

    @Override
    void deliver(byte[] message) {
        listener.onMessage(message);
    }

    @Override
    void closed() {
        listener.onClosed();
    }
}
