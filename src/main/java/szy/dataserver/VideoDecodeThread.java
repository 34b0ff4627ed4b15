/*
 * Takes frames from a FrameQueue and holds each until about 500 ms after its timestamp, mapped
 * onto the wall clock. It then decodes the frame with h264Decoder and hands the output buffer to
 * SdkHandle.videoDataCallback. The output buffer is sized from the frame's decode size, else from
 * VideoConfig.resolutions, else by a first decode into a 3840*1080 buffer that reveals the size.
 * After each decoded frame the thread waits up to 5 seconds on decodeSignal, which NextVideoDecode
 * releases. release stops the loop from another thread and frees the decoder.
 */
package szy.dataserver;

import h264.com.h264Decoder;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * 视频解码线程
 */
public final class VideoDecodeThread extends Thread 
{
	private FrameQueue frameQueue;
	private boolean awaitingSize;
	private int currentResolution;
	private int decodedWidth;
	private int decodedHeight;
	private int[] decodedSize;
	private Semaphore decodeSignal;
	private h264Decoder decoder;
	private byte[] largeBuffer;
	private byte[] outputBuffer;
	private SdkHandle handle;
	
	private volatile boolean running;
	private volatile boolean stopped;
	
	//解码器句柄
	private int decoderHandle;
	
	//分辨率未知时使用的最大缓冲区大小
	private static final int LARGE_BUFFER_SIZE = 3840 * 1080;
	
	/**
	 * 判断宽高对应的输出数据是否能放入最大缓冲区
	 */
	private static boolean fitsLargeBuffer(long width, long height){
		// E.g. 1920x1080 needs 1920*1080*2 = 4,147,200 bytes, exactly LARGE_BUFFER_SIZE, so it
		// fits; 2560x1440 needs 7,372,800 and does not.
		return width > 0 && height > 0 && (width * height << 1) <= LARGE_BUFFER_SIZE;
	}
	

	public VideoDecodeThread(SdkHandle handle,FrameQueue frameQueue){
		largeBuffer = null;
		outputBuffer = null;
		// Starts true so release() called before start() does not wait.
		stopped = true;
		decoderHandle = -1;
		currentResolution = -1;
		decodedSize = new int[2];
		decodedWidth = 0;
		decodedHeight = 0;
		this.handle = handle;
		this.frameQueue = frameQueue;
		decodeSignal = new Semaphore(0);
	}
	
	public final void NextVideoDecode(){
		if (decodeSignal != null){
			// Draining first caps decodeSignal at one permit, so repeated calls let only one frame
			// through.
			decodeSignal.drainPermits();
			decodeSignal.release();
		}
	}
	
	public final void release(){
		running = false;
		int num = 0;
		// Wakes the thread on each pass in case it waits on decodeSignal. After 21 sleeps of 50 ms
		// it interrupts the thread and stops waiting.
		while (!stopped){
			NextVideoDecode();
			try{
				Thread.sleep(50);
				num++;
				if (num <= 20){
					continue;
				}
				interrupt();
				break;
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		awaitingSize = true;
		decodedWidth = 0;
		decodedHeight = 0;
		// The decoder is freed on the caller's thread once the loop has stopped or been
		// interrupted.
		if (decoder != null){
			if (decoderHandle >= 0){
				decoder.UninitDecoder(decoderHandle);
				decoderHandle = -1;
			}
			decoder = null;
		}
		outputBuffer = null;
	}	
	
	/**
	 * 异步解码，按帧时间控制播放节奏
	 */
	@Override
	public final void run(){
		long timeBase = -1L;
		int iPlayFlag = 0;
		int iNeedInit = 1;
		MediaFrame frame;
		stopped = false;
		running = true;
		decoder = new h264Decoder();
		// Primes one permit so the first decoded frame is delivered without waiting.
		NextVideoDecode();
		do{
			if (frameQueue != null && frameQueue.size() > 0){
				frame = frameQueue.poll();
				if (frame == null){
					continue;
				}
				//当iPlayFlag != 0 的时候，丢弃P帧数据，直到出现关键帧
				if (iPlayFlag != 0){
					//判断是否是关键帧
					if (frame.getFrameType() != 1){
						continue;
					}					
					iPlayFlag = 0;
				}
				//第一次时设置时间基准
				if (timeBase == -1L){
					//时间基准 = 当前时间减去帧时间
					timeBase = System.currentTimeMillis() - frame.getTimestamp();
				}
				//延迟 = 当前时间 - 时间基准 - 帧时间
				long delay = Math.abs(System.currentTimeMillis() - timeBase - frame.getTimestamp());
				// Holds the frame until now minus timeBase minus timestamp reaches 500 ms. E.g.
				// first timestamp 1000 at wall time 10000 sets timeBase 9000, so the frame plays
				// at 10500. The first check uses the absolute value, so a frame due more than 500
				// ms ahead is not held.
				while (delay < 500L && running){
					try{
						Thread.sleep(20);
						//延迟 = 当前时间 - 时间基准 - 帧时间
						delay = System.currentTimeMillis() - timeBase - frame.getTimestamp();
					}catch (InterruptedException e){
						e.printStackTrace();
					}
				}
				//当延迟时间大于2秒
				if (delay > 2000L){
					// With frame rate 12 the threshold is 24 queued frames. A shorter backlog
					// rebases the timing, while a longer one sets iPlayFlag so later non-key
					// frames are dropped. The current frame is still decoded.
					if (frameQueue.size() < frame.getFrameRate() << 1){
						//重新设置时间基准
						timeBase = System.currentTimeMillis() - frame.getTimestamp();
					}else{
						//丢弃P帧，直到下一个关键帧
						iPlayFlag = 1;
					}
				}
				try{
					// A change of resolution index frees the handle and forces InitDecoder. If
					// InitDecoder fails, iNeedInit stays 1 and the next frame retries.
					if (currentResolution != frame.getResolutionIndex()){
						if (decoderHandle >= 0){
							decoder.UninitDecoder(decoderHandle);
							decoderHandle = -1;
						}
						iNeedInit = 1;
						currentResolution = frame.getResolutionIndex();
					}
					//初始化解码器
					if (iNeedInit != 0){
						decoderHandle = decoder.InitDecoder();
						if (decoderHandle >= 0){
							iNeedInit = 0;
						}
						if (fitsLargeBuffer(frame.getDecodeWidth(), frame.getDecodeHeight())){
							if (outputBuffer == null || outputBuffer.length != frame.getDecodeWidth() * frame.getDecodeHeight() << 1){
								outputBuffer = new byte[frame.getDecodeWidth() * frame.getDecodeHeight() << 1];
							}
							decodedWidth = frame.getDecodeWidth();
							decodedHeight = frame.getDecodeHeight();
							awaitingSize = false;
						}else{
							if (frame.getResolutionIndex() >= 0 && frame.getResolutionIndex() < VideoConfig.resolutions.length){
								if (outputBuffer == null || outputBuffer.length != VideoConfig.resolutions[frame.getResolutionIndex()][0] * VideoConfig.resolutions[frame.getResolutionIndex()][1] << 1){
									outputBuffer = new byte[VideoConfig.resolutions[frame.getResolutionIndex()][0] * VideoConfig.resolutions[frame.getResolutionIndex()][1] << 1];
								}
								decodedWidth = VideoConfig.resolutions[frame.getResolutionIndex()][0];
								decodedHeight = VideoConfig.resolutions[frame.getResolutionIndex()][1];
								awaitingSize = false;
							}else{
								//分辨率未知时先用最大缓冲区解码，得到实际宽高
								awaitingSize = true;
								outputBuffer = null;
								largeBuffer = new byte[LARGE_BUFFER_SIZE];
							}
						}
					}
					byte[] array = frame.getData();
					int width = frame.getWidth();
					int height = frame.getHeight();
					int dataLength = array.length;
					int n = 0;
					if (awaitingSize){
						// Probe decode with mode 0 into the large buffer. Once it reports a size
						// that fits, the first width*height*2 bytes become outputBuffer and later
						// frames decode into it directly.
						if (largeBuffer != null && decoderHandle >= 0){
							n = decoder.DecoderNal(array, dataLength, 0, largeBuffer, decodedSize, width, height, decoderHandle);
						}
						if (n > 0 && fitsLargeBuffer(decodedSize[0], decodedSize[1])){
							outputBuffer = new byte[decodedSize[0] * decodedSize[1] << 1];
							System.arraycopy(largeBuffer, 0, outputBuffer, 0, outputBuffer.length);
							largeBuffer = null;
							awaitingSize = false;
							decodedWidth = decodedSize[0];
							decodedHeight = decodedSize[1];
						}
					}else if (outputBuffer != null && decoderHandle >= 0){
						n = decoder.DecoderNal(array, dataLength, 1, outputBuffer, decodedSize, width, height, decoderHandle);
						// Sizes reported by the decoder replace the chosen ones for the callback.
						if (decodedSize[0] > 0 && decodedSize[1] > 0){
							decodedWidth = decodedSize[0];
							decodedHeight = decodedSize[1];
						}
					}
					if (n > 0){
						try{
							// Waits for NextVideoDecode before the callback; after 5 seconds
							// without a permit the frame is delivered anyway.
							decodeSignal.tryAcquire(5, TimeUnit.SECONDS);
						}catch (Exception e)
						{
							e.printStackTrace();
						}
						if (handle != null){
							handle.videoDataCallback(outputBuffer, outputBuffer.length, decodedWidth, decodedHeight);
						}
					}
				}catch (Exception e)
				{
					e.printStackTrace();
					// Any decode or callback exception ends the thread, and stopped is then set so
					// release() returns.
					break;
				}
			}else{
				//当没有数据可解码时，暂停100ms
				try{
					Thread.sleep(100);
				}catch (Exception e)
				{
					e.printStackTrace();
					break;
				}
			}
		} while (running);
		stopped = true;
		super.run();
	}
} //VideoDecodeThread
