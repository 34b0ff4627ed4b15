/*
 * Drives DataDispose instances, all sharing one SdkHandle, against the data server and lookup that
 * StandIns.start() brings up, and checks the media, PTZ and error paths. For each callback the
 * handle queues one entry: the sizes of each decoded video or audio callback on media, a copy of
 * each video frame on frames, and each error's code, sub-code and text on errors. Tests wait on
 * these queues with timeouts. Each test Starts an instance either with a media host and port or
 * through the lookup with a user and check code, and tearDown stops all three.
 */
package szy.dataserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;
import standin.SzyServer;

/** S5-S7: the data side of the szy SDK against the stand-in data server and lookup. */
@RunWith(RobolectricTestRunner.class)
public class DataDisposeTest {
    /**
     * Blocking queues let callbacks arriving on other threads pass results to the test thread,
     * which waits with poll timeouts.
     */
    private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    private final BlockingQueue<List<Object>> media = new LinkedBlockingQueue<>(), errors = new LinkedBlockingQueue<>();
    private final SdkHandle handle = new SdkHandle() {
        public void errorCallback(int code, int sub, String info) {
            errors.add(Arrays.asList(code, sub, info));
        }

        public void audioDataCallback(byte[] pcm, int length, int sampleRate, int channels, int bitDepth) {
            media.add(Arrays.asList(length, sampleRate, channels));
        }

        public void videoDataCallback(byte[] data, int length, int width, int height) {
            media.add(Arrays.asList(length, width, height));
            // The frame is copied before queueing, so later pixel checks read this call's bytes
            // whatever happens to data afterwards.
            frames.add(data.clone());
        }
    };
    /**
     * There are three instances so the refusal test can keep one viewer of C3 while another is
     * turned away.
     */
    private final DataDispose first = new DataDispose(), second = new DataDispose(), third = new DataDispose();

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        first.SetSdkHandle(handle);
        second.SetSdkHandle(handle);
        third.SetSdkHandle(handle);
    }

    @After
    public void tearDown() {
        first.Stop();
        second.Stop();
        third.Stop();
    }

    /**
     * Waits up to 20 seconds and fails the test rather than returning null.
     */
    private static List<Object> next(BlockingQueue<List<Object>> events) throws InterruptedException {
        List<Object> event = events.poll(20, TimeUnit.SECONDS);
        assertNotNull(event);
        return event;
    }

    private byte[] frame(long seconds) throws InterruptedException {
        return frames.poll(seconds, TimeUnit.SECONDS);
    }

    /**
     * Reads a 16-bit little-endian pixel from a frame 160 pixels wide at two bytes per pixel. For
     * example, pixel (80,60) starts at byte (60*160+80)*2 = 19360.
     */
    private static int pixel(byte[] frame, int x, int y) {
        return (frame[(y * 160 + x) * 2] & 0xff) | (frame[(y * 160 + x) * 2 + 1] & 0xff) << 8;
    }

    @Test
    public void startGivesDecodedVideoAndAudio() throws Exception {
        first.Start(SzyServer.MEDIA_HOST, SzyServer.MEDIA_PORT, "C1");
        // A 160x120 frame at two bytes per pixel is 38400 bytes. Audio is 1152 bytes at 8000 Hz on
        // one channel.
        List<Object> video = Arrays.asList(160 * 120 * 2, 160, 120), audio = Arrays.asList(1152, 8000, 1);
        boolean sawVideo = false, sawAudio = false;
        // Events can come in any order and can repeat, so the loop runs until both kinds have been
        // seen.
        while (!sawVideo || !sawAudio) {
            List<Object> event = next(media);
            sawVideo |= event.equals(video);
            sawAudio |= event.equals(audio);
        }
        // A frame was already queued with the video event, so polling with zero wait is enough.
        byte[] frame = frame(0);
        int[] at = SzyServer.ptz.get("C1");
        // The server's PTZ position for C1 moves an all-ones pixel 8 pixels per step from the
        // centre (80,60); position {1,-2} puts it at (88,44). The low five bits of the top-left
        // pixel must equal 0x10.
        assertEquals(0xFFFF, pixel(frame, 80 + 8 * at[0], 60 + 8 * at[1]));
        assertEquals(0x0010, pixel(frame, 0, 0) & 0x001F);
    }

    @Test
    public void httpStartLooksUpTheServerAndCheckCode() throws Exception {
        // This Start overload reaches C3 through the lookup port with a user and check code
        // instead of a media address.
        first.Start("127.0.0.1", SzyServer.lookupPort, "C3", "demo", "123456");
        assertNotNull(frame(20));
    }

    @Test
    public void ptzTurnsTheCameraAndFramesWaitForNextVideoDecode() throws Exception {
        first.Start(SzyServer.MEDIA_HOST, SzyServer.MEDIA_PORT, "C1");
        assertNotNull(frame(20));
        int[] before = SzyServer.ptz.get("C1").clone();
        // After these two commands, the test expects the first coordinate to rise by 2 and the
        // third by 1, with the second unchanged. The loop waits up to 5 seconds (100 x 50 ms) for
        // the third to move.
        first.SendPTZCommand(0, 3, 2);
        first.SendPTZCommand(1, 0, 1);
        for (int i = 0; i < 100 && SzyServer.ptz.get("C1")[2] == before[2]; i++) {
            Thread.sleep(50);
        }
        assertArrayEquals(new int[] {before[0] + 2, before[1], before[2] + 1}, SzyServer.ptz.get("C1"));
        // With no NextVideoDecode call since the first frame, no frame arrives within 2 seconds;
        // one call then lets another through.
        assertNull(frame(2));
        first.NextVideoDecode();
        assertNotNull(frame(5));
        first.Stop();
        frames.clear();
        // After Stop and a cleared queue, NextVideoDecode yields no frame.
        first.NextVideoDecode();
        assertNull(frame(2));
    }

    @Test
    public void refusalsReachErrorCallback() throws Exception {
        // A direct Start of C3 is refused with code -2.
        first.Start(SzyServer.MEDIA_HOST, SzyServer.MEDIA_PORT, "C3");
        assertEquals(Arrays.asList(-2, 0, "摄像头观看验证码不对"), next(errors));
        // A wrong check code through the lookup gives -5. The correct code on the same instance
        // then plays.
        second.Start("127.0.0.1", SzyServer.lookupPort, "C3", "demo", "000000");
        assertEquals(Arrays.asList(-5, 0, "获取摄像头信息失败"), next(errors));
        second.Start("127.0.0.1", SzyServer.lookupPort, "C3", "demo", "123456");
        assertNotNull(frame(20));
        // While second watches C3, third is refused with code -1 and sub-code 1.
        third.Start("127.0.0.1", SzyServer.lookupPort, "C3", "demo", "123456");
        assertEquals(Arrays.asList(-1, 1, "观看人数达到上限"), next(errors));
        // A host that cannot be reached gives -4. first is reused here after its earlier refusal.
        first.Start("nowhere.example", SzyServer.MEDIA_PORT, "C1");
        assertEquals(Arrays.asList(-4, 0, "连接转发服务器异常"), next(errors));
    }
}
