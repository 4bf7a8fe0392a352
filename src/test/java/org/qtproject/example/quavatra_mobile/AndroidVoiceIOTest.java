/*
 * Exercises AndroidVoiceIO end to end under Robolectric. A ShadowAudioRecord source hands the
 * fixed PCM buffer to the capture side once, and a ShadowAudioTrack listener collects what the
 * playback side emits. The test then polls until each side has carried the whole buffer or five
 * seconds pass. The shadow AudioManager lists an earpiece and a speaker, so routing can be read
 * from getCommunicationDevice. tearDown calls stop after every test, so a failed assertion leaves
 * no running session for the next one.
 */
package org.qtproject.example.quavatra_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AndroidVoiceIOTest {
    /** 20 ms of 48000 Hz mono 16-bit PCM, with no zero byte. */
    private static final byte[] PCM = new byte[1920];

    static {
        // Bytes cycle through 1..250, with index 250 giving 1 again, so no slice of PCM is all
        // zero. The playback listener drops all-zero data as silence, so it keeps every piece of
        // this buffer.
        for (int i = 0; i < PCM.length; i++) {
            PCM[i] = (byte) (1 + i % 250);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = context.getSystemService(AudioManager.class);
    private final AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    private final AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);

    static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    @Before
    public void setUp() {
        shadowOf(audioManager).setOutputDevices(Arrays.asList(earpiece, speaker));
    }

    @After
    public void tearDown() {
        AndroidVoiceIO.stop();
    }

    @Test
    public void carriesPcmBothWaysRoutesAndStops() throws Exception {
        // The microphone gives PCM once, then nothing.
        int[] offset = {0};
        // The int[] lets the lambda move the read offset forward; a first read of 4096 bytes gets
        // all 1920. Once the buffer is used up, each read sleeps 5 ms and returns 0, so the
        // capture side keeps polling but gets no more data.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int start, int size, boolean blocking) {
                int count = Math.min(size, PCM.length - offset[0]);
                if (count <= 0) {
                    sleep(5);
                    return 0;
                }
                System.arraycopy(PCM, offset[0], buffer, start, count);
                offset[0] += count;
                return count;
            }
        });
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Data made only of zero bytes is skipped, so only written PCM is counted; the same lock
        // guards the buffer during the final comparison.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            boolean silent = true;
            for (byte b : data) {
                silent &= b == 0;
            }
            if (!silent) {
                synchronized (played) {
                    played.write(data, 0, data.length);
                }
            }
        });

        // With false as the last argument the session starts routed to the earpiece;
        // setSpeakerEnabled below switches it.
        assertTrue(AndroidVoiceIO.start(context, 48000, 1, false));
        assertEquals(earpiece, audioManager.getCommunicationDevice());

        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        long deadline = System.currentTimeMillis() + 5000;
        // The assertArrayEquals after this loop shows the bytes arrived once and in order, with
        // nothing lost or added.
        while (captured.size() < PCM.length && System.currentTimeMillis() < deadline) {
            captured.write(AndroidVoiceIO.readCaptured(4096));
            sleep(5);
        }
        assertArrayEquals(PCM, captured.toByteArray());

        // writePlayback returns the number of bytes it took; a copy is passed so PCM stays
        // unchanged for the comparison.
        assertEquals(PCM.length, AndroidVoiceIO.writePlayback(PCM.clone()));
        deadline = System.currentTimeMillis() + 5000;
        while (played.size() < PCM.length && System.currentTimeMillis() < deadline) {
            sleep(5);
        }
        synchronized (played) {
            assertArrayEquals(PCM, played.toByteArray());
        }

        AndroidVoiceIO.setSpeakerEnabled(context, true);
        assertEquals(speaker, audioManager.getCommunicationDevice());
        AndroidVoiceIO.setSpeakerEnabled(context, false);
        assertEquals(earpiece, audioManager.getCommunicationDevice());

        // Stop is called with the speaker on. The checks below show that, from that state, stop
        // restores normal mode, turns speakerphone off and clears the communication device, and
        // that reads then give nothing and writes take nothing.
        AndroidVoiceIO.setSpeakerEnabled(context, true);
        AndroidVoiceIO.stop();
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertFalse(audioManager.isSpeakerphoneOn());
        assertNull(audioManager.getCommunicationDevice());
        assertEquals(0, AndroidVoiceIO.readCaptured(4096).length);
        assertEquals(0, AndroidVoiceIO.writePlayback(PCM));
    }

    @Test
    public void badArgumentsGiveFalseOrEmpty() {
        // A null context, a zero sample rate or zero channels each make start return false.
        assertFalse(AndroidVoiceIO.start(null, 48000, 1, false));
        assertFalse(AndroidVoiceIO.start(context, 0, 1, false));
        assertFalse(AndroidVoiceIO.start(context, 48000, 0, false));

        // A started session still gives an empty array for a zero-byte read and 0 for a null or
        // empty write.
        assertTrue(AndroidVoiceIO.start(context, 48000, 1, true));
        assertEquals(0, AndroidVoiceIO.readCaptured(0).length);
        assertEquals(0, AndroidVoiceIO.writePlayback(null));
        assertEquals(0, AndroidVoiceIO.writePlayback(new byte[0]));
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it; RingbackPlayerTest uses this
            // helper too.
            Thread.currentThread().interrupt();
        }
    }
}
