/*
 * Listens on a Mina2 Connection and parses each received byte array by searching for a tag. TCMD
 * packets carry login replies or audio, VDYR packets carry video frames for videoQueue, and AUSZ,
 * AUEX and AUYR packets carry audio frames that enqueueAudioFrame puts on audioQueue. Two
 * semaphores link the receive callback to blocking callers: sendAndWait waits on replySignal for a
 * login reply, and waitForData waits on dataSignal for any media packet. The getters then expose
 * the parsed login result and viewer limit.
 */
package szy.dataserver;

import com.Mina2.Connection;
import com.Mina2.DataListener;
import szy.command.CommandBase;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * 转发客户端连接器，连接服务器，接收视频音频帧
 */
public final class DataClient implements DataListener 
{
	private Connection connection;
	private int loginResult;
	private int viewerLimit;
	private FrameQueue videoQueue;
	private FrameQueue audioQueue;
	/**
	 * hasStream is set by the TCMD 14 audio path and by bit 0 of the AUEX flags, and cleared by
	 * plain AUSZ and AUYR packets. Those switches set wasInterrupted, which enqueueAudioFrame
	 * consumes.
	 */
	private boolean hasStream;
	private boolean wasInterrupted;
	/**
	 * Released by onMessage when a recognised login reply is parsed; sendAndWait blocks on it.
	 */
	private Semaphore replySignal;
	/**
	 * Every media packet drains and then releases this semaphore, so it holds at most one permit.
	 * waitForData therefore learns only whether something arrived, not how much.
	 */
	private Semaphore dataSignal;
	
	
	public DataClient(FrameQueue videoQueue,FrameQueue audioQueue){
		connection = null;
		loginResult = 0;
		viewerLimit = 0;
		this.videoQueue = null;
		this.audioQueue = null;
		hasStream = false;
		wasInterrupted = false;
		replySignal = new Semaphore(0);//接收认证回复的信号
		dataSignal = new Semaphore(0);//收到数据帧的信号
		
		// Auto reconnect is off, so reconnecting is left to callers of connect.
		connection = new Connection((byte) 0);
		connection.setTimeout(60);
		connection.setAutoReconnect(false);
		connection.setListener(this);
		this.videoQueue = videoQueue;
		this.audioQueue = audioQueue;
	}
	
	/**
	 * 写入音频帧队列
	 */
	private void enqueueAudioFrame(byte[] p, int offset, boolean shortHeader, int headerLength)
    {
       
        // Payload length comes from the header when headerLength is 20, accepted only below 10240.
        // Otherwise it comes from the top four bits of audioInfo: 0 gives 180 bytes, 4 gives 330,
        // and any other value drops the frame. With a short header audioInfo stays 0, so an AUYR
        // payload is 180 bytes.
        byte[] array = null;
       long audioInfo = 0;
        if (!shortHeader)
        {
            audioInfo = CommandBase.readLong(p, offset + 8, 4, true);
        }

        if (headerLength == 20)
        {
            int dataLength = (int)CommandBase.readLong(p, offset + 12, 4, true);

            if (dataLength < 10240)
            {
                array = new byte[dataLength];
            }
        }
        else
        {
            // For example, audioInfo 0x40000000 shifts to 4 and selects 330 bytes.
            switch ((int)(audioInfo >> 28))
            {
                case 0:
                    array = new byte[180];
                    break;
                case 4:
                    array = new byte[330];
                    break;
            }
        }

        if (array != null)
        {
            System.arraycopy(p, offset + headerLength, array, 0, array.length);
            	
            MediaFrame mediaFrame = new MediaFrame();
            
            //Frame Time 帧时间
            long frameTime = CommandBase.readLong(p, offset + 4, 4, true);

            if (!shortHeader)
            {
                try
                {
                    // For 20-byte headers quality is the value at offset+16 shifted right by one.
                    // Otherwise it is the byte just past the payload, and a failed read is
                    // swallowed, leaving quality at 0.
                    if (headerLength == 20)
                        mediaFrame.setQuality((int)(CommandBase.readLong(p, offset + 16, 4, true) >> 1));
                    else
                        mediaFrame.setQuality(p[offset + headerLength + array.length]);
                }
                catch (Exception e) { }
            }

            // After a stream switch, the first frame that arrives while hasStream is false gets
            // quality 1, and the flag is then cleared.
            if (!hasStream && wasInterrupted)
            {
                wasInterrupted = false;
                mediaFrame.setQuality(1);
            }
            //关键帧
            mediaFrame.setTimestamp(frameTime);
            mediaFrame.setData(array);
            mediaFrame.setDataLength(array.length);
            // Type 1 lets every audio frame pass FrameQueue's key-frame gate.
            mediaFrame.setFrameType(1);
            mediaFrame.setAudioInfo(audioInfo);
            audioQueue.offer(mediaFrame);
        }
    }
	
	@Override
	public final void onClosed(){
		
	}
	
	@Override
	public final void onMessage(Object obj)
    {
		// The first tag found anywhere in the packet decides the path, checked in the order TCMD,
		// VDYR, AUSZ, AUEX, AUYR. Packets under 5 bytes, or with none of these tags, are ignored.
		byte[] p = (byte[])obj;

        int index;
        byte[] pattern;
        if (p.length < 5)
        {
            return;
        }

        pattern = CommandBase.toBytes("TCMD");
        index = CommandBase.indexOf(pattern, p);
        int cmd_msg;
        if (index < 0)
        {
            pattern = CommandBase.toBytes("VDYR");
            index = CommandBase.indexOf(pattern, p);
            if (index >= 0)
            {
                // The frame ends at the "<!ROW>" trailer, which must sit more than 31 bytes past
                // the tag. The payload runs from index+28 to 3 bytes before the trailer, e.g. tag
                // at 0 and trailer at 1031 gives 1000 bytes copied from offset 28.
                cmd_msg = CommandBase.indexOfString("<!ROW>", p);
                if (cmd_msg > index + 31)
                {
                    long frameTime = CommandBase.readLong(p, index + 4, 4, true);
                    int iWidth = (int)CommandBase.readLong(p, index + 12, 2, true);
                    int iHeight = (int)CommandBase.readLong(p, index + 14, 2, true);
                    int length = cmd_msg - index - 28 - 3;
                    byte iFrameRate = p[p.length - 2];
                    byte iResolutionIndex = p[cmd_msg - 1];
                    long flags = CommandBase.readLong(p, index + 24, 4, true);
                    // Width and height are single bits (16 and 17) of the flags word. The values
                    // read at index+12 and index+14 go into decodeWidth and decodeHeight.
                    int frameRateBits = (int)(flags >> 11 & 31L);
                    int widthValue = (int)(flags >> 16 & 1L);
                    int heightValue = (int)(flags >> 17 & 1L);
                    // The frame becomes type 1 when the top bit of the value at index+20 is set or
                    // the byte just before the trailer equals 1; otherwise it is type 0.
                    int frameType = (int)(CommandBase.readLong(p, index + 20, 4, true) >> 0x1f & 1L);
                    if (frameType != 1 && iResolutionIndex != 1)
                    {
                        frameType = 0;
                    }
                    else
                    {
                        frameType = 1;
                    }
                    // Frame rate takes bits 11 to 15 of the flags if they are in 1..30. Failing
                    // that it takes the byte two from the packet end if that is in 1..30, and
                    // otherwise 12.
                    if (frameRateBits > 0 && frameRateBits <= 30)
                    {
                        iFrameRate = (byte)frameRateBits;
                    }
                    else if (iFrameRate <= 0 || iFrameRate > 30)
                    {
                        iFrameRate = 12;
                    }
                    byte[] destinationArray = new byte[length];
                    System.arraycopy(p, index + 28, destinationArray, 0, length);
                    
                    MediaFrame frame = new MediaFrame();
                    frame.setTimestamp(frameTime);
                    frame.setData(destinationArray);
                    frame.setDataLength(length);
                    frame.setFrameType(frameType);
                    frame.setFrameRate(iFrameRate);
                    frame.setWidth(widthValue);
                    frame.setHeight(heightValue);
                    // The resolution index is the third byte before the trailer; VideoDecodeThread
                    // looks it up in VideoConfig.resolutions.
                    frame.setResolutionIndex(p[cmd_msg - 3]);
                    frame.setDecodeWidth(iWidth);
                    frame.setDecodeHeight(iHeight);
                    videoQueue.offer(frame);
                }
                // Signalled even when the trailer check fails, so such a packet still counts as
                // data for waitForData.
                dataSignal.drainPermits();
                dataSignal.release();
            }
            else
            {
                pattern = CommandBase.toBytes("AUSZ");
                index = CommandBase.indexOf(pattern, p);
                if (index >= 0)
                {
                    // A plain AUSZ or AUYR packet ends any stream set by the TCMD 14 path and
                    // marks it interrupted.
                    if (hasStream)
                    {
                        wasInterrupted = true;
                    }
                    hasStream = false;
                    enqueueAudioFrame(p, index, false, 12);
                    dataSignal.drainPermits();
                    dataSignal.release();
                }
                else
                {
                    pattern = CommandBase.toBytes("AUEX");
                    index = CommandBase.indexOf(pattern, p);
                    if (index >= 0)
                    {
                        // Bit 0 of the value at index+16 sets hasStream, and a change from false
                        // to true also sets wasInterrupted.
                        long audioFlags = CommandBase.readLong(p, index + 16, 4, true);
                        boolean sz = false;
                        if ((audioFlags & 1L) == 1L)
                        {
                            sz = true;
                        }
                        if (sz != hasStream && sz)
                        {
                            wasInterrupted = true;
                        }
                        hasStream = sz;
                        enqueueAudioFrame(p, index, false, 20);
                        dataSignal.drainPermits();
                        dataSignal.release();
                    }
                    else
                    {
                        pattern = CommandBase.toBytes("AUYR");
                        index = CommandBase.indexOf(pattern, p);
                        if (index >= 0)
                        {
                            if (hasStream)
                            {
                                wasInterrupted = true;
                            }
                            hasStream = false;
                            enqueueAudioFrame(p, index, true, 8);
                            dataSignal.drainPermits();
                            dataSignal.release();
                        }
                    }
                }
            }
        }
        else
        {
            // The byte after the TCMD tag selects the command: 2 is a login reply, and 14 carries
            // audio that sets hasStream.
            cmd_msg = index + 4;
            if (2 == p[cmd_msg])
            {
                try
                {
                    int iResult = CommandBase.readInt(p, cmd_msg + 1);
                    
                    // Reply codes map to login results 0x01 to 1, 0x04 to 0, 0x05 to -1 (with
                    // viewerLimit read at cmd_msg+5) and 0x0a to -2. Other codes release nothing,
                    // so sendAndWait times out.
                    switch (iResult)
                    {
                    	case 0x0a:
	                        {
	                            int login_over = -2;
	                            loginResult = login_over;
	                            replySignal.release();
	                            break;
	                        }
                        case 0x01:
	                        {
	                        	int login_ok = 1;
	                            loginResult = login_ok;
	                            replySignal.release();
	                            break;
	                        }
                        case 0x04:
                            {
                                int login_false = 0;
                                loginResult = login_false;
                                replySignal.release();
                                break;
                            }
                        case 0x05:
                            {
                                int login_full = -1;
                                loginResult = login_full;
                                viewerLimit = CommandBase.readInt(p, cmd_msg + 5);
                                replySignal.release();
                                break;
                            }
                        default:
	                        {
	                            break;
	                        }
                        
                    }
                }
                catch (Exception e)
                {
                	e.printStackTrace();
                }
            }
            else if (14 == p[cmd_msg])
            {
                pattern = CommandBase.toBytes("AUSZ");
                index = CommandBase.indexOf(pattern, p);
                if (index >= 0)
                {
                    hasStream = true;
                    enqueueAudioFrame(p, index, false, 12);
                    dataSignal.drainPermits();
                    dataSignal.release();
                }
                else
                {
                    pattern = CommandBase.toBytes("AUYR");
                    index = CommandBase.indexOf(pattern, p);
                    if (index >= 0)
                    {
                        hasStream = true;
                        enqueueAudioFrame(p, index, true, 8);
                        dataSignal.drainPermits();
                        dataSignal.release();
                    }
                }
            }
        }
    }
	
	public final void disconnect(boolean immediately)
    {
        connection.disconnect(immediately);
    }
	
	public final void send(byte[] p)
    {
        connection.write(p);
    }
	
	public final boolean sendAndWait(byte[] p, long timeout)
    {
		// Returns true only if a recognised login reply arrives within timeout seconds; any
		// exception gives false.
		boolean flag;
        try
        {
            replySignal.drainPermits();//丢弃超时后才到的认证回复
            connection.write(p);
            //获得信号量，若有信号量才放行
            flag = replySignal.tryAcquire(timeout, TimeUnit.SECONDS);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
            flag = false;
        }

        return flag;
    }
	
	public final boolean waitForData(long timeout)
    {
		// Unlike sendAndWait it does not drain first, so a packet that arrived before the call
		// satisfies it at once.
		boolean flag;
        try
        {
            //获得信号量，若有信号量才放行
            flag = dataSignal.tryAcquire(timeout,TimeUnit.SECONDS);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
            flag = false;
        }

        return flag;
    }

	public final boolean connect(String host, int port)
    {
        return connection.connect(host, port);
    }
	
	public final boolean isConnected()
    {
        return connection.isConnected();
    }
	
	/**
	 * 获得登录结果
	 * @return
	 */
	public final int getLoginResult()
    {
        // Holds the last reply code mapped in onMessage (1, 0, -1 or -2), or 0 before any reply.
        return loginResult;
    }
	
	public final int getViewerLimit()
    {
        // Set only by a 0x05 reply.
        return viewerLimit;
    }
} //DataClient
