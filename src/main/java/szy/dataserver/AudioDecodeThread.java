/*
 * Takes audio frames from a FrameQueue, paces them against a clock derived from frame timestamps,
 * and decodes them by the format packed into each frame's audio info. The resulting PCM goes to
 * the SdkHandle's audioDataCallback. AAC, MP3 and GSM frames are decoded, while formats 0, 2, 5
 * and any other value give no output. For MP3, a helper Mp3StartThread drives the decoder while
 * this thread feeds it and drains PCM. release stops the loop, waits briefly for it to end, then
 * frees the GSM and MP3 decoders.
 */
package szy.dataserver;

import com.mp3.MP3Decoder;

import szy.aac.AacDecoder;
import szy.gsm.GSMCodec;

/*
* 音频解码 播放音频
 */
public final class AudioDecodeThread extends Thread {

    /** 开始解码 */
    private volatile boolean decoding = false;
    /** 解码线程是否已结束 */
    private volatile boolean ended = true;
    /** 存放音频数据包 */
    private FrameQueue frameQueue; // 网络数据包队列

    /*
     * GSM解码
     */
    private GSMCodec gsmCodec = null;
    /**
     * A negative value makes the next GSM frame create and initialise the codec again.
     */
    private int gsmHandle = -1;

    /*
     * Mp3解码
     */
    MP3Decoder mp3Decoder = null;
    /*
     * AAC解码
     */
    private AacDecoder aacDecoder = null;
    /**
     * Cleared by Mp3StartThread while StartDecode runs and set again when it returns. release
     * polls this flag.
     */
    volatile boolean mp3Ready = true;
    private Mp3StartThread mp3StartThread = null;

    /**
     * Audio parameters come from the current frame. For AAC, a successful decode replaces the
     * sample rate with the decoder's reported rate.
     */
    private int sampleRate;
    private int channelCount;
    private int bitDepth;

    public AudioDecodeThread(SdkHandle ssdkHandle, FrameQueue frameQueue) {
        this.handle = ssdkHandle;
        this.frameQueue = frameQueue;
    }

    /**
     * Handle
     */
    private SdkHandle handle = null;

    @Override
    public final void run() {
        ended = false;
        try {
            decoding = true;
            // timeBase maps frame timestamps to wall-clock time: a frame is due at timeBase plus
            // its timestamp. The value -1 means not yet set.
            long timeBase = -1;
            // While this is set, frames more than 500 ms off schedule are skipped.
            boolean drop = false;
            byte[] pcmData = null;
            // Output buffer for AAC decoding; the decoded bytes are copied out into a new array of
            // exact size.
            byte[] slice = new byte[20480];
            int result = 0;
            while (decoding) {

                MediaFrame currentFrame = frameQueue.poll();
                if (currentFrame != null) {
                    // A frame with quality 1 resets the schedule and ends dropping, so the clock
                    // restarts from that frame.
                    if (currentFrame.getQuality() == 1) {
                        drop = false;
                        timeBase = -1;
                    }

                    if (drop) {
                        if (Math.abs(System.currentTimeMillis() - timeBase - currentFrame.getTimestamp()) > 500) {
                            continue;
                        } else {
                            drop = false;
                        }
                    }

                    if (timeBase == -1) {
                        // Example: a first frame with timestamp 1000 sets timeBase to now minus
                        // 1000, which makes its lateness 0.
                        timeBase = System.currentTimeMillis() - currentFrame.getTimestamp();
                    }

                    long time = Math.abs(System.currentTimeMillis() - timeBase - currentFrame.getTimestamp());

                    // Each frame is held until it is 500 ms past its due time, which gives a fixed
                    // half-second playout delay. The first frame of a schedule therefore waits
                    // about 500 ms.
                    while (time < 500 && decoding) {
                        // sleep 20毫秒
                        try {
                            Thread.sleep(20);
                            time = System.currentTimeMillis() - timeBase - currentFrame.getTimestamp();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // When a frame is more than 2 s late and fewer than 20 frames are queued, the
                    // schedule restarts at this frame. Otherwise dropping starts with the
                    // following frames, though this frame is still decoded.
                    if (time > 2000) {
                        if (frameQueue.size() < 20) {
                            timeBase = System.currentTimeMillis() - currentFrame.getTimestamp();
                        } else {
                            drop = true;
                        }
                    }

                    // The format sits in bits 28 and up, bit depth in bits 24-27, channel count in
                    // bits 16-23 and sample rate in the low 16 bits. For 0x3102AC44 that gives
                    // format 3, depth field 1, 2 channels and 44100 Hz.
                    int audioFormat = (int) (currentFrame.getAudioInfo() >> (4 * 7));
                    this.sampleRate = (int) (currentFrame.getAudioInfo() & 0xffffL);
                    this.channelCount = (int) (currentFrame.getAudioInfo() >> (4 * 4) & 0xffL);
                    this.bitDepth = (int) (currentFrame.getAudioInfo() >> (4 * 6) & 0xfL);

                    switch (audioFormat) { // 音频格式
                    case 0:// 未知
                        result = 0;
                        break;
                    case 1:// AAC
                        if (this.aacDecoder == null) {
                            this.aacDecoder = new AacDecoder();
                            // Only a positive Init result decodes the first frame. The decoder
                            // object is kept either way, so later frames take the branch below.
                            if (this.aacDecoder.Init() > 0) {
                                result = this.aacDecoder.Decode(currentFrame.getData(), currentFrame.getDataLength(),
                                        slice, this.sampleRate, this.bitDepth);
                                if (result > 0) {
                                    pcmData = new byte[result];
                                    System.arraycopy(slice, 0, pcmData, 0, result);
                                }

                            } else {
                                result = 0;
                            }
                        } else {
                            if (aacDecoder != null) {
                                result = this.aacDecoder.Decode(currentFrame.getData(), currentFrame.getDataLength(),
                                        slice, this.sampleRate, this.bitDepth);
                                if (result > 0) {
                                    pcmData = new byte[result];
                                    System.arraycopy(slice, 0, pcmData, 0, result);

                                }
                            }
                        }

                        break;
                    case 2:
                        result = 0;
                        break;
                    case 3:// MP3
                        if (this.mp3Decoder == null) {
                            this.mp3Decoder = new MP3Decoder();
                            // pcmData is the 1152-byte chunk buffer that GetPcmData reuses. The
                            // helper thread is started only once per decoder.
                            pcmData = new byte[1152];
                            mp3Decoder.Init();
                            if (this.mp3StartThread == null) {
                                this.mp3StartThread = new Mp3StartThread(this);
                                this.mp3StartThread.start();

                            }
                        }

                        this.mp3Decoder.AddMP3Data(currentFrame.getData(), currentFrame.getDataLength());

                        // One AddMP3Data call can yield several PCM chunks, and each is delivered
                        // here as an exact-size copy. result is then zeroed so the shared delivery
                        // step below skips MP3.
                        do {
                            result = this.mp3Decoder.GetPcmData(pcmData);
                            if (result > 0) {
                                byte[] outData = new byte[result];
                                System.arraycopy(pcmData, 0, outData, 0, result);

                                if (null != this.handle) {
                                    this.handle.audioDataCallback(outData, outData.length, sampleRate, channelCount,
                                            bitDepth);
                                }
                            }
                        } while (result > 0);

                        result = 0;
                        break;
                    case 4:// GSM6.10
                        if (this.gsmHandle < 0) {
                            this.gsmCodec = new GSMCodec();
                            gsmHandle = this.gsmCodec.Init();
                        }
                        // The buffer holds 320 bytes per whole 33-byte input frame; for example,
                        // 66 input bytes allocate 640. A trailing partial frame gets no space.
                        pcmData = new byte[(currentFrame.getDataLength() / 33) * 320];
                        if (this.gsmHandle >= 0) {
                            result = this.gsmCodec.DecodeAudioData(currentFrame.getData(),
                                    currentFrame.getDataLength(), pcmData, gsmHandle);
                        } else {
                            result = 0;
                        }
                        break;
                    case 5:
                        result = 0;
                        break;
                    default:
                        result = 0;
                        break;
                    }

                    if (result > 0) {

                        // 数据播放

                        if (audioFormat == 1) {// AAC
                            if (aacDecoder != null) {
                                // For AAC output, the decoder's reported rate overrides the rate
                                // from the frame header.
                                this.sampleRate = aacDecoder.GetSamplerates();
                            }
                        }

                        // Delivers result bytes of pcmData. For GSM that count is the decoder's
                        // returned length, not the allocated size.
                        if (null != pcmData) {
                            if (null != this.handle) {
                                this.handle
                                        .audioDataCallback(pcmData, result, sampleRate, channelCount, bitDepth);
                            }
                        }

                    }

                } else {
                    try {
                        // An empty queue is polled every 20 ms.
                        Thread.sleep(20);
                    } catch (Exception e) {
                    }
                }

            }
        } catch (Exception e) {

            e.printStackTrace();

        }
        // This is set even after an exception, so release stops waiting.
        ended = true;
        super.run();
    }

    public final void release() {
        int count = 0;
        decoding = false;

        int waitCount = 0;

        // Polls every 50 ms. After seven sleeps, about 350 ms, the thread is interrupted and
        // release goes on without waiting further.
        while (!ended) {

            try {
                Thread.sleep(50);
                waitCount++;
                if (waitCount > 6) {
                    interrupt();
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // From here on, a repeated release call skips the wait.
        ended = true;

        if (gsmCodec != null && gsmHandle >= 0) {
            gsmCodec.Release(gsmHandle);
            gsmCodec = null;
            gsmHandle = -1;
        }

        if (mp3Decoder != null) {
            mp3Decoder.Release();
            try {
                // Waits up to about 700 ms for StartDecode to return after Release, then
                // interrupts the helper thread.
                while (!this.mp3Ready) {
                    Thread.sleep(100);
                    count++;
                    if (count > 6) {
                        this.mp3StartThread.interrupt();
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.mp3StartThread = null;
            mp3Decoder = null;
        }
    }

}
