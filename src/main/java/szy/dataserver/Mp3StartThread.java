/*
 * Runs the MP3 decoder's StartDecode on its own thread, and clears the owning AudioDecodeThread's
 * mp3Ready flag for as long as that call lasts.
 */
package szy.dataserver;

/**
 * MP3线程
 * 
 */
final class Mp3StartThread extends Thread {

    /** 数据播放 */
    private AudioDecodeThread audioThread;

    Mp3StartThread(final AudioDecodeThread audioThread) {
        super();
        this.audioThread = audioThread;
    }

    @Override
    public final void run() {

        try {
            this.audioThread.mp3Ready = false;
            this.audioThread.mp3Decoder.StartDecode();
            this.audioThread.mp3Ready = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.run();
    }
}
