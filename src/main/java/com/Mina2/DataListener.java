package com.Mina2;

/**
 * 转发通道的接收回调，由Connection的接收线程调用
 */
public interface DataListener {

    /** 收到一个以<!ROW>结尾的完整数据包（byte[]） */
    void onMessage(Object message);

    /** 对方关闭或连接出错 */
    void onClosed();
}
