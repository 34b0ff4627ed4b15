/*
 * Holds one TCP connection with a blocking connect, synchronous writes and a daemon reader thread
 * that cuts the incoming bytes into messages. The reader keeps a growing buffer and asks frameEnd
 * for the length of the first complete message. It hands a copy of that message to deliver. It
 * reports closed only while its socket is still the current one, so a caller's own close or
 * reconnect gives no callback. Subclasses change the framing and the callbacks through frameEnd,
 * deliver and closed.
 */
package com.Mina2;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 信令通道：TCP连接，一个接收线程把收到的字节流按XML文档切分后交给监听者
 */
public class TcpClient {

    /** 一个完整的XML文档：可选的声明，根元素直到其结束标记 */
    private static final Pattern DOCUMENT = Pattern.compile(
            "[^<]*(?:<\\?.*?\\?>[^<]*)?<([\\w:.-]+)[^>]*?(?:/>|>.*?</\\1\\s*>)", Pattern.DOTALL);

    private SessionListener listener;
    private int connectTimeout = 60;
    /**
     * Read without a lock by write and isConnected; every change happens under the lock on this.
     */
    private volatile Socket socket;

    public TcpClient(byte type) {
    }

    public void setHandler(SessionListener handler) {
        listener = handler;
    }

    public void setListener(SessionListener handler) {
        listener = handler;
    }

    /** 连接超时（秒） */
    public void setConnectTimeout(int seconds) {
        connectTimeout = seconds;
    }

    public void setAutoReconnect(boolean autoReconnect) {
    }

    /** 阻塞连接，成功后启动接收线程；关闭后可再次连接 */
    public boolean connect(String host, int port) {
        // Drops any earlier connection first; its reader then finds socket changed and stays
        // silent.
        close(true);
        final Socket s = new Socket();
        try {
            // The timeout is held in seconds, so the default 60 becomes 60000 ms here.
            s.connect(new InetSocketAddress(host, port), connectTimeout * 1000);
        } catch (IOException e) {
            shut(s);
            return false;
        }
        synchronized (this) {
            socket = s;
        }
        Thread reader = new Thread() {
            @Override
            public void run() {
                receive(s);
            }
        };
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    public void write(byte[] data) {
        Socket s = socket;
        if (s != null) {
            try {
                // Locking on the socket keeps two writers' bytes from interleaving. With no
                // connection the data is dropped, and a write error is only printed.
                synchronized (s) {
                    s.getOutputStream().write(data);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isConnected() {
        return socket != null;
    }

    /** 断开连接，写入是同步的，没有待发数据，两种方式相同 */
    public void close(boolean immediately) {
        Socket s;
        synchronized (this) {
            s = socket;
            socket = null;
        }
        if (s != null) {
            shut(s);
        }
    }

    private void receive(Socket s) {
        byte[] buffer = new byte[8192];
        int length = 0;
        try {
            InputStream in = s.getInputStream();
            // read returns 0 only when no space is free, which the doubling below prevents; -1 at
            // end of stream ends the loop.
            for (int n; (n = in.read(buffer, length, buffer.length - length)) > 0; ) {
                length += n;
                for (int end; (end = frameEnd(buffer, length)) > 0; length -= end) {
                    try {
                        deliver(Arrays.copyOf(buffer, end));
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    // Moves the rest to the front: with 20 bytes held and a 12-byte message, bytes
                    // 12..19 become 0..7 and length drops to 8.
                    System.arraycopy(buffer, end, buffer, 0, length - end);
                }
                if (length == buffer.length) {
                    buffer = Arrays.copyOf(buffer, buffer.length * 2);
                }
            }
        } catch (IOException e) {
            // 连接已断开
        }
        boolean lost;
        synchronized (this) {
            // False when close or a new connect has already replaced s.
            lost = socket == s;
            if (lost) {
                socket = null;
            }
        }
        if (lost) {
            shut(s);
            closed();
        }
    }

    private static void shut(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** 第一个完整消息的长度，不完整时返回-1 */
    int frameEnd(byte[] buffer, int length) {
        // ISO-8859-1 maps each byte to one char, so the match end is a byte count; lookingAt needs
        // the document to start at offset 0.
        Matcher m = DOCUMENT.matcher(new String(buffer, 0, length, StandardCharsets.ISO_8859_1));
        return m.lookingAt() ? m.end() : -1;
    }

    void deliver(byte[] message) {
        listener.onMessage(message);
    }

    void closed() {
        listener.onDisconnected();
    }
}
