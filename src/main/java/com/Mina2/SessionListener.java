package com.Mina2;

/**
 * 信令通道的接收回调，由TcpClient的接收线程调用
 */
public interface SessionListener {

    /** 收到一个完整的XML文档（byte[]） */
    void onMessage(Object message);

    /** 对方关闭或连接出错 */
    void onDisconnected();
}
