/*
 * Plays call audio cues. An outgoing call gets a synthesized 425 Hz tone on the voice-call stream,
 * on for 1 s in every 5 s, routed to the earpiece or the speaker. An incoming call gets the
 * default ringtone, looping. LOCK guards the static state, and the flags are volatile so the tone
 * thread sees stop without locking. start may be called repeatedly: switching between incoming and
 * outgoing stops first, while a running outgoing tone only has its routing refreshed. stop ends
 * the tone thread and then releases the track and the ringtone.
 */
package org.qtproject.example.quavatra_mobile;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

public final class RingbackPlayer {
    private static final String TAG = "Invi6ibleRingback";
    private static final Object LOCK = new Object();

    private static final int SAMPLE_RATE = 48000;
    private static final double OUTGOING_FREQUENCY_HZ = 425.0;
    private static final double OUTGOING_AMPLITUDE = 0.16;
    private static final int OUTGOING_TONE_MS = 1000;
    private static final int OUTGOING_CADENCE_MS = 5000;
    /**
     * 48000 / 50 = 960 frames, or 20 ms per write, so each cadence edge is applied within about
     * one chunk.
     */
    private static final int CHUNK_FRAMES = SAMPLE_RATE / 50;
    private static final int CHANNEL_MASK = AudioFormat.CHANNEL_OUT_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private static volatile boolean sRunning = false;
    private static volatile boolean sSpeakerEnabled = false;
    private static volatile boolean sIncoming = false;
    /**
     * The thread, track and ringtone are only read or replaced while holding LOCK.
     */
    private static Thread sThread;
    private static AudioTrack sTrack;
    private static Ringtone sRingtone;

    private RingbackPlayer() {
    }

    public static void start(Context context, boolean speakerEnabled) {
        start(context, speakerEnabled, false);
    }

    public static void start(Context context, boolean speakerEnabled, boolean incoming) {
        if (context == null) {
            return;
        }
        final Context appContext = context.getApplicationContext();

        boolean needRestart;
        synchronized (LOCK) {
            needRestart = sRunning && sIncoming != incoming;
        }
        if (needRestart) {
            // Called outside the lock because stop joins the tone thread, which takes LOCK at its
            // start. Joining while holding the lock could stall until the timeout.
            stop();
        }

        synchronized (LOCK) {
            sSpeakerEnabled = speakerEnabled;
            sIncoming = incoming;
            // The incoming path plays the ringtone only and leaves the audio mode and routing
            // untouched.
            if (sIncoming) {
                startIncomingRingtoneLocked(appContext);
                return;
            }

            // Routing is applied even when already running, so a repeated start with another
            // speaker flag switches the output.
            applyRouteLocked(appContext);
            if (sRunning) {
                return;
            }

            int minBuffer = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_MASK, ENCODING);
            // Two 20 ms chunks of 16-bit mono are 960 × 2 × 2 = 3840 bytes; the platform minimum
            // wins when it is larger.
            int bufferSize = Math.max(minBuffer, CHUNK_FRAMES * 2 * 2);
            int streamType = sIncoming ? AudioManager.STREAM_RING : AudioManager.STREAM_VOICE_CALL;
            sTrack = new AudioTrack(
                streamType,
                SAMPLE_RATE,
                CHANNEL_MASK,
                ENCODING,
                bufferSize,
                AudioTrack.MODE_STREAM);

            // A track that failed to initialize is released and forgotten, so a later start can
            // try again.
            if (sTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                Log.e(TAG, "AudioTrack init failed, state=" + sTrack.getState());
                try {
                    sTrack.release();
                } catch (Throwable ignored) {
                }
                sTrack = null;
                sRunning = false;
                return;
            }

            sTrack.setVolume(AudioTrack.getMaxVolume());

            // Set before the thread starts so its loop condition already holds on entry.
            sRunning = true;
            sThread = new Thread(() -> runLoop(appContext), "quavatra-ringback");
            sThread.setDaemon(true);
            sThread.start();
        }
    }

    /**
     * The join waits at most 500 ms. Each blocking write covers about 20 ms of audio, so the loop
     * normally sees the cleared flag well within that.
     */
    public static void stop() {
        Thread toJoin;
        synchronized (LOCK) {
            sRunning = false;
            toJoin = sThread;
            sThread = null;
        }

        if (toJoin != null) {
            try {
                toJoin.join(500);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag that join cleared, so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }

        synchronized (LOCK) {
            if (sTrack != null) {
                try {
                    sTrack.pause();
                    sTrack.flush();
                    sTrack.stop();
                } catch (Throwable e) {
                    Log.w(TAG, "Failed to stop AudioTrack", e);
                }
                try {
                    sTrack.release();
                } catch (Throwable e) {
                    Log.w(TAG, "Failed to release AudioTrack", e);
                }
                sTrack = null;
            }
            if (sRingtone != null) {
                try {
                    sRingtone.stop();
                } catch (Throwable e) {
                    Log.w(TAG, "Failed to stop Ringtone", e);
                }
                sRingtone = null;
            }
        }
    }

    /**
     * The flag is stored even during an incoming ringtone. It takes effect on the next outgoing
     * start.
     */
    public static void setSpeakerEnabled(Context context, boolean speakerEnabled) {
        if (context == null) {
            return;
        }
        synchronized (LOCK) {
            sSpeakerEnabled = speakerEnabled;
            if (!sIncoming) {
                applyRouteLocked(context.getApplicationContext());
            }
        }
    }

    /**
     * Phase carries across chunks and across silent stretches, so the sine resumes without a jump.
     * The silence buffer stays all zeros.
     */
    private static void runLoop(Context context) {
        short[] tone = new short[CHUNK_FRAMES];
        short[] silence = new short[CHUNK_FRAMES];

        double phase = 0.0;
        // 2π × 425 / 48000 ≈ 0.0556 radians per sample; the amplitude is 32767 × 0.16 ≈ 5243.
        double step = (2.0 * Math.PI * OUTGOING_FREQUENCY_HZ) / SAMPLE_RATE;
        final double amp = Short.MAX_VALUE * OUTGOING_AMPLITUDE;
        long startedMs = SystemClock.elapsedRealtime();

        AudioTrack track;
        synchronized (LOCK) {
            track = sTrack;
        }
        // When stop already released the track before this thread read it, the loop exits without
        // playing.
        if (track == null) {
            sRunning = false;
            return;
        }

        track.play();

        while (sRunning) {
            long elapsedMs = SystemClock.elapsedRealtime() - startedMs;
            boolean playTone = isToneOn(elapsedMs);
            if (playTone) {
                for (int i = 0; i < tone.length; ++i) {
                    double sample = Math.sin(phase) * amp;
                    phase += step;
                    if (phase >= 2.0 * Math.PI) {
                        phase -= 2.0 * Math.PI;
                    }
                    tone[i] = (short) sample;
                }
                track.write(tone, 0, tone.length, AudioTrack.WRITE_BLOCKING);
            } else {
                track.write(silence, 0, silence.length, AudioTrack.WRITE_BLOCKING);
            }
        }
    }

    /**
     * For example, 5400 ms gives 5400 % 5000 = 400, which is under 1000, so the tone is on; 2300
     * ms is off.
     */
    private static boolean isToneOn(long elapsedMs) {
        return (elapsedMs % OUTGOING_CADENCE_MS) < OUTGOING_TONE_MS;
    }

    /**
     * Does nothing while already running. sRunning becomes true only after play succeeds, so a
     * missing ringtone leaves the player stopped.
     */
    private static void startIncomingRingtoneLocked(Context context) {
        if (sRunning) {
            return;
        }
        try {
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            sRingtone = RingtoneManager.getRingtone(context, ringtoneUri);
            if (sRingtone == null) {
                Log.w(TAG, "Default ringtone is unavailable");
                return;
            }
            sRingtone.setLooping(true);
            sRingtone.play();
            sRunning = true;
        } catch (Throwable e) {
            Log.w(TAG, "Failed to start incoming ringtone", e);
            sRingtone = null;
            sRunning = false;
        }
    }

    /**
     * Sets communication mode and the speakerphone flag. On Android 12 (API 31) and later it also
     * picks the first built-in speaker or earpiece output. When no such device exists or the
     * system refuses it, the communication device is cleared back to the default.
     */
    private static void applyRouteLocked(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }

        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(sSpeakerEnabled);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int targetType = sSpeakerEnabled
                    ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
            boolean routed = false;
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == targetType) {
                    routed = audioManager.setCommunicationDevice(device);
                    break;
                }
            }
            if (!routed) {
                audioManager.clearCommunicationDevice();
            }
        }
    }
}
