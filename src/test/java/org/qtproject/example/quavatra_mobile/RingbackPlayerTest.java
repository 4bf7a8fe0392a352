/*
 * Checks RingbackPlayer's two modes. For an outgoing call it writes a generated tone as short[]
 * chunks to an AudioTrack, and ShadowToneTrack captures them so pitch, level and on/off cadence
 * can be measured. For an incoming call it plays the default ringtone through a looping
 * MediaPlayer, which the create listener in setUp records. The chunk list and sLastTrack are
 * written by the thread feeding the track and read by the test thread. setUp clears them and
 * tearDown stops the player, so nothing carries into the next test.
 */
package org.qtproject.example.quavatra_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RingbackPlayerTest.ShadowToneTrack.class)
public class RingbackPlayerTest {
    /** 6 s of 20 ms chunks. */
    private static final int CHUNKS = 300;
    /**
     * Both the shadow and chunkCount synchronize on this list.
     */
    private static final List<short[]> CHUNKS_WRITTEN = new ArrayList<>();
    /**
     * Volatile because the writing thread sets it and the test thread polls it.
     */
    private static volatile AudioTrack sLastTrack;

    /** Keeps the short[] writes and moves the clock 20 ms per chunk, as a blocking write would. */
    @Implements(AudioTrack.class)
    public static class ShadowToneTrack extends ShadowAudioTrack {
        @RealObject
        private AudioTrack realTrack;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            sLastTrack = realTrack;
            synchronized (CHUNKS_WRITTEN) {
                // Only the first CHUNKS writes are kept. A 960-sample write advances the clock by
                // 960 * 1000 / 48000 = 20 ms.
                if (CHUNKS_WRITTEN.size() < CHUNKS) {
                    CHUNKS_WRITTEN.add(Arrays.copyOfRange(data, offset, offset + size));
                    ShadowSystemClock.advanceBy(Duration.ofMillis(size * 1000L / 48000));
                    return size;
                }
            }
            // Past the limit, writes are dropped and the shadow sleeps 1 ms, so the tone loop can
            // keep running until stop without growing the list.
            AndroidVoiceIOTest.sleep(1);
            return size;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = context.getSystemService(AudioManager.class);
    private final AudioDeviceInfo speaker = AndroidVoiceIOTest.device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    private final AudioDeviceInfo earpiece = AndroidVoiceIOTest.device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        CHUNKS_WRITTEN.clear();
        sLastTrack = null;
        shadowOf(audioManager).setOutputDevices(Arrays.asList(earpiece, speaker));
        // Every media source reports a 30 000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30_000, 0));
        // Each MediaPlayer created is recorded; the last one is taken as the current ringtone.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
    }

    @After
    public void tearDown() {
        RingbackPlayer.stop();
    }

    @Test
    public void outgoingPlaysCadencedToneOnChosenRoute() {
        // The two-argument start with true puts the outgoing tone on the speaker in communication
        // mode; setSpeakerEnabled then moves it to the earpiece while it plays.
        RingbackPlayer.start(context, true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertEquals(speaker, audioManager.getCommunicationDevice());
        RingbackPlayer.setSpeakerEnabled(context, false);
        assertEquals(earpiece, audioManager.getCommunicationDevice());

        long deadline = System.currentTimeMillis() + 10_000;
        // Waits up to 10 s of real time for all 300 chunks.
        while (chunkCount() < CHUNKS && System.currentTimeMillis() < deadline) {
            AndroidVoiceIOTest.sleep(10);
        }
        assertEquals(CHUNKS, chunkCount());

        // First second: 425 Hz, so 850 sign changes in 48000 samples, at 0.16 of full scale.
        int peak = 0;
        int signChanges = 0;
        short previous = 0;
        // Fifty 20 ms chunks are the first 48000 samples.
        for (int i = 0; i < 50; i++) {
            for (short sample : CHUNKS_WRITTEN.get(i)) {
                peak = Math.max(peak, Math.abs(sample));
                if ((sample < 0) != (previous < 0)) {
                    signChanges++;
                }
                previous = sample;
            }
        }
        // 0.16 * 32767 is about 5242.7, hence the upper bound 5243. The lower bound and the
        // tolerance of 2 sign changes allow for samples that miss the crest and for partial cycles
        // at the edges.
        assertTrue("peak " + peak, peak > 5200 && peak <= 5243);
        assertTrue("sign changes " + signChanges, Math.abs(signChanges - 850) <= 2);
        // Then 4 s of silence, then the tone again.
        for (int i = 50; i < 250; i++) {
            for (short sample : CHUNKS_WRITTEN.get(i)) {
                assertEquals(0, sample);
            }
        }
        // Chunk 250 starts at 5 s and is the first chunk of the next burst.
        assertTrue(peakOf(CHUNKS_WRITTEN.get(250)) > 0);

        RingbackPlayer.stop();
        // After stop the last track reports STATE_UNINITIALIZED, as a released AudioTrack does.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, sLastTrack.getState());
    }

    @Test
    public void incomingRingsLoopingAndSwitchingModesRestarts() {
        // With true as the third argument, start gives the incoming ring: normal mode, no
        // communication device and the default ringtone looping.
        RingbackPlayer.start(context, true, true);
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertNull(audioManager.getCommunicationDevice());
        MediaPlayer ringtone = players.get(players.size() - 1);
        assertEquals(Settings.System.DEFAULT_RINGTONE_URI, shadowOf(ringtone).getSourceUri());
        assertTrue(ringtone.isPlaying());
        assertTrue(ringtone.isLooping());

        // Switching to an outgoing tone stops the ringtone and routes to the earpiece. sLastTrack
        // stays null until the tone's first write, so the test waits for it before checking the
        // play state.
        RingbackPlayer.start(context, false, false);
        assertFalse(ringtone.isPlaying());
        assertEquals(earpiece, audioManager.getCommunicationDevice());
        long deadline = System.currentTimeMillis() + 5000;
        while (sLastTrack == null && System.currentTimeMillis() < deadline) {
            AndroidVoiceIOTest.sleep(5);
        }
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, sLastTrack.getPlayState());

        // Switching back leaves the tone's track STATE_UNINITIALIZED and creates a new
        // MediaPlayer, so the ringtone is fetched from the list again.
        RingbackPlayer.start(context, false, true);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, sLastTrack.getState());
        ringtone = players.get(players.size() - 1);
        assertTrue(ringtone.isPlaying());

        RingbackPlayer.stop();
        assertFalse(ringtone.isPlaying());
    }

    private static int chunkCount() {
        synchronized (CHUNKS_WRITTEN) {
            return CHUNKS_WRITTEN.size();
        }
    }

    private static int peakOf(short[] chunk) {
        int peak = 0;
        for (short sample : chunk) {
            peak = Math.max(peak, Math.abs(sample));
        }
        return peak;
    }
}
