/*
 * Runs a full-duplex voice path between Android audio hardware and callers that trade raw 16-bit
 * PCM byte arrays. A single static engine, guarded by one lock, owns an AudioRecord and an
 * AudioTrack, each fed by its own daemon thread. The capture thread fills a bounded ring buffer
 * that readCaptured drains, and writePlayback fills a second ring buffer that the playback thread
 * feeds to the track. Both queues drop their oldest bytes when full, so latency stays bounded
 * rather than growing. Speaker or earpiece routing is applied at start, can be changed while
 * running, and is reset when the engine stops.
 */
package org.qtproject.example.quavatra_mobile;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Log;

public final class AndroidVoiceIO
{
    private static final String TAG = "Invi6ibleVoiceIO";
    private static final int BYTES_PER_SAMPLE = 2;
    private static final int PLAYBACK_PREBUFFER_MS = 20;
    private static final int PLAYBACK_EMPTY_WAIT_MS = 10;
    private static final int CAPTURE_BACKLOG_MS = 40;
    private static final int PLAYBACK_BACKLOG_MS = 80;

    /**
     * Guards sEngine. Every public entry point takes this lock, so start, stop, routing and queue
     * access never overlap on the engine reference.
     */
    private static final Object LOCK = new Object();
    private static VoiceEngine sEngine = null;

    private AndroidVoiceIO()
    {
    }

    /**
     * Returns true only when both audio objects were built and both threads started. Any engine
     * already running is stopped first, so calling start again restarts with the new settings.
     */
    public static boolean start(Context context, int sampleRateHz, int channelCount, boolean speakerEnabled)
    {
        if (context == null || sampleRateHz <= 0 || channelCount <= 0)
            return false;

        synchronized (LOCK) {
            stopLocked();
            try {
                // sEngine is assigned before start() runs, so if start() throws partway, the
                // stopLocked call in the catch block can still release whatever record, track or
                // effects were already created.
                sEngine = new VoiceEngine(context.getApplicationContext(),
                                          sampleRateHz,
                                          channelCount,
                                          speakerEnabled);
                sEngine.start();
                Log.i(TAG, "Voice engine started sampleRate=" + sampleRateHz
                        + " channelCount=" + channelCount
                        + " speaker=" + speakerEnabled);
                return true;
            } catch (Throwable t) {
                Log.e(TAG, "Voice engine start failed", t);
                stopLocked();
                return false;
            }
        }
    }

    public static void stop()
    {
        synchronized (LOCK) {
            stopLocked();
        }
    }

    public static void setSpeakerEnabled(Context context, boolean enabled)
    {
        if (context == null)
            return;
        synchronized (LOCK) {
            if (sEngine != null)
                sEngine.setSpeakerEnabled(context.getApplicationContext(), enabled);
        }
    }

    /**
     * Never returns null: an idle engine or a non-positive size gives an empty array. Otherwise it
     * gives up to maxBytes of the oldest captured bytes without blocking.
     */
    public static byte[] readCaptured(int maxBytes)
    {
        synchronized (LOCK) {
            if (sEngine == null || maxBytes <= 0)
                return new byte[0];
            return sEngine.captureQueue.pop(maxBytes);
        }
    }

    /**
     * Reports the full input length as accepted even when the playback queue is full. In that case
     * the queue makes room by discarding its oldest queued bytes.
     */
    public static int writePlayback(byte[] pcm16Bytes)
    {
        if (pcm16Bytes == null || pcm16Bytes.length == 0)
            return 0;

        synchronized (LOCK) {
            if (sEngine == null)
                return 0;
            sEngine.playbackQueue.push(pcm16Bytes, pcm16Bytes.length);
            return pcm16Bytes.length;
        }
    }

    /**
     * The caller must already hold LOCK.
     */
    private static void stopLocked()
    {
        if (sEngine != null) {
            sEngine.stop();
            sEngine = null;
        }
    }

    /**
     * Waits at most 500 ms. If the wait is interrupted, the thread's interrupt flag is set again
     * so callers can still see it.
     */
    private static void joinThread(Thread thread)
    {
        if (thread == null)
            return;
        try {
            thread.join(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Like joinThread, this keeps the interrupt flag set when the sleep is cut short.
     */
    private static void sleepQuietly(long millis)
    {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Holds one session's fixed audio format and queues. Its record, track, threads and effects
     * exist only between start() and stop().
     */
    private static final class VoiceEngine
    {
        final Context appContext;
        final int sampleRate;
        final int channelCount;
        final int channelInMask;
        final int channelOutMask;
        final int bytesPerFrame;
        /**
         * This is 20 ms of audio, the unit every read and write uses. For example, at 48000 Hz
         * mono a frame is 2 bytes, so a chunk is 960 frames, or 1920 bytes.
         */
        final int frameChunkBytes;
        final ByteRingBuffer captureQueue;
        final ByteRingBuffer playbackQueue;

        /**
         * running is volatile because the two worker threads poll it, while stop() clears it from
         * the caller's thread.
         */
        volatile boolean running = false;
        volatile boolean speakerEnabled = true;

        AudioRecord audioRecord;
        AudioTrack audioTrack;
        Thread captureThread;
        Thread playbackThread;
        AcousticEchoCanceler aec;
        NoiseSuppressor ns;
        AutomaticGainControl agc;

        VoiceEngine(Context context, int sampleRate, int channelCount, boolean speakerEnabled)
        {
            this.appContext = context;
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.speakerEnabled = speakerEnabled;
            // One channel gives a mono mask; any other count gives a stereo mask.
            this.channelInMask = channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
            this.channelOutMask = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            this.bytesPerFrame = channelCount * BYTES_PER_SAMPLE;
            this.frameChunkBytes = Math.max(bytesPerFrame, (sampleRate / 50) * bytesPerFrame);
            // At 48000 Hz mono, the capture queue holds 40 ms (3840 bytes) and the playback queue
            // holds 80 ms (7680 bytes). ByteRingBuffer never holds less than 1024 bytes.
            this.captureQueue = new ByteRingBuffer(Math.max(frameChunkBytes, bytesForMs(CAPTURE_BACKLOG_MS)));
            this.playbackQueue = new ByteRingBuffer(Math.max(frameChunkBytes * 2, bytesForMs(PLAYBACK_BACKLOG_MS)));
        }

        void start()
        {
            // The hardware buffer is at least two chunks, so one 20 ms read can be in progress
            // while the next is filling.
            int captureMinBytes = Math.max(AudioRecord.getMinBufferSize(sampleRate, channelInMask, AudioFormat.ENCODING_PCM_16BIT),
                                           frameChunkBytes * 2);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                                          sampleRate,
                                          channelInMask,
                                          AudioFormat.ENCODING_PCM_16BIT,
                                          captureMinBytes);
            // A constructor that fails leaves the object uninitialized rather than throwing.
            // Checking the state makes failure explicit, and the outer start() catches it.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
                throw new IllegalStateException("AudioRecord init failed: " + audioRecord.getState());

            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            AudioFormat format = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelOutMask)
                    .build();
            int playbackMinBytes = Math.max(AudioTrack.getMinBufferSize(sampleRate, channelOutMask, AudioFormat.ENCODING_PCM_16BIT),
                                            frameChunkBytes * 2);
            AudioTrack.Builder trackBuilder = new AudioTrack.Builder()
                    .setAudioAttributes(attributes)
                    .setAudioFormat(format)
                    .setBufferSizeInBytes(playbackMinBytes)
                    .setTransferMode(AudioTrack.MODE_STREAM);
            // Low-latency mode is a request; the platform may grant or decline it.
            trackBuilder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
            audioTrack = trackBuilder.build();
            if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED)
                throw new IllegalStateException("AudioTrack init failed: " + audioTrack.getState());

            audioTrack.setVolume(1.0f);
            // Effects attach to the recorder's session, so they act on the captured microphone
            // signal.
            enableEffects(audioRecord.getAudioSessionId());
            // Routing runs after the record and track exist, so applyRoute can set a preferred
            // device on each of them.
            applyRoute(appContext, speakerEnabled);

            // running must be true before the threads start; otherwise each loop would exit on its
            // first check.
            running = true;
            audioRecord.startRecording();
            audioTrack.play();

            captureThread = new Thread(this::captureLoop, "quavatra-voice-capture");
            captureThread.setDaemon(true);
            captureThread.start();

            playbackThread = new Thread(this::playbackLoop, "quavatra-voice-playback");
            playbackThread.setDaemon(true);
            playbackThread.start();
        }

        void stop()
        {
            // Clearing the queues calls notifyAll, which wakes a playback thread waiting in
            // popBlocking so it sees running is false sooner.
            running = false;
            captureQueue.clear();
            playbackQueue.clear();
            joinThread(captureThread);
            joinThread(playbackThread);
            captureThread = null;
            playbackThread = null;
            // Effects are released before the recorder whose session they are attached to.
            releaseEffects();

            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } catch (Throwable ignored) {
                }
                audioRecord.release();
                audioRecord = null;
            }
            if (audioTrack != null) {
                try {
                    // Pause and flush discard any queued output before the track is stopped. Any
                    // exception from these calls is ignored, so release still runs.
                    audioTrack.pause();
                    audioTrack.flush();
                    audioTrack.stop();
                } catch (Throwable ignored) {
                }
                audioTrack.release();
                audioTrack = null;
            }
            // The route applyRoute chose is handed back, so later audio from other apps plays
            // normally.
            AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    audioManager.clearCommunicationDevice();
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }

        void setSpeakerEnabled(Context context, boolean enabled)
        {
            speakerEnabled = enabled;
            applyRoute(context, enabled);
        }

        /**
         * Each read copies the audioRecord field into a local first, so a null set by stop() ends
         * the loop instead of causing an exception. A read that returns zero bytes just loops
         * again.
         */
        private void captureLoop()
        {
            setAudioThreadPriority();
            byte[] buffer = new byte[frameChunkBytes];
            while (running) {
                AudioRecord record = audioRecord;
                if (record == null)
                    break;
                int read = record.read(buffer, 0, buffer.length, AudioRecord.READ_BLOCKING);
                if (read > 0) {
                    captureQueue.push(buffer, read);
                } else if (read < 0) {
                    Log.w(TAG, "AudioRecord read failed: " + read);
                    sleepQuietly(PLAYBACK_EMPTY_WAIT_MS);
                }
            }
        }

        private void playbackLoop()
        {
            setAudioThreadPriority();
            byte[] buffer = new byte[frameChunkBytes];
            byte[] silence = new byte[frameChunkBytes];
            // Playback waits for at least one chunk, or 20 ms, whichever is larger; at 48000 Hz
            // mono both are 1920 bytes.
            int prebufferBytes = Math.max(bytesForMs(PLAYBACK_PREBUFFER_MS), frameChunkBytes);
            boolean started = false;
            while (running) {
                AudioTrack track = audioTrack;
                if (track == null)
                    break;
                // Play silence until enough audio is queued to start smoothly
                if (!started && playbackQueue.available() < prebufferBytes) {
                    // A blocking write of silence also paces this loop at the track's playback
                    // rate, so it does not spin while waiting for data.
                    int written = track.write(silence, 0, silence.length, AudioTrack.WRITE_BLOCKING);
                    if (written < 0) {
                        Log.w(TAG, "AudioTrack write failed: " + written);
                        sleepQuietly(PLAYBACK_EMPTY_WAIT_MS);
                    }
                    continue;
                }

                // Waits up to 10 ms for queued audio. Trimming afterwards keeps only the newest 80
                // ms, which bounds the delay when writes arrive faster than playback.
                int read = playbackQueue.popBlocking(buffer, buffer.length, PLAYBACK_EMPTY_WAIT_MS);
                if (playbackQueue.available() > bytesForMs(PLAYBACK_BACKLOG_MS))
                    playbackQueue.trimTo(bytesForMs(PLAYBACK_BACKLOG_MS));
                // A timed-out read resets started, so the next pass goes back to prebuffering.
                // Until then the track receives one chunk of silence.
                started = read > 0;
                int written = track.write(read > 0 ? buffer : silence,
                                          0,
                                          read > 0 ? read : silence.length,
                                          AudioTrack.WRITE_BLOCKING);
                if (written < 0) {
                    Log.w(TAG, "AudioTrack write failed: " + written);
                    sleepQuietly(PLAYBACK_EMPTY_WAIT_MS);
                }
            }
        }

        /**
         * Each effect has its own try block, so one that fails or is unavailable does not stop the
         * others. create() may return null, which leaves that field null.
         */
        private void enableEffects(int sessionId)
        {
            try {
                if (AcousticEchoCanceler.isAvailable()) {
                    aec = AcousticEchoCanceler.create(sessionId);
                    if (aec != null)
                        aec.setEnabled(true);
                }
            } catch (Throwable t) {
                Log.w(TAG, "AEC init failed", t);
            }

            try {
                if (NoiseSuppressor.isAvailable()) {
                    ns = NoiseSuppressor.create(sessionId);
                    if (ns != null)
                        ns.setEnabled(true);
                }
            } catch (Throwable t) {
                Log.w(TAG, "NS init failed", t);
            }

            try {
                if (AutomaticGainControl.isAvailable()) {
                    agc = AutomaticGainControl.create(sessionId);
                    if (agc != null)
                        agc.setEnabled(true);
                }
            } catch (Throwable t) {
                Log.w(TAG, "AGC init failed", t);
            }
        }

        private void releaseEffects()
        {
            if (aec != null) {
                aec.release();
                aec = null;
            }
            if (ns != null) {
                ns.release();
                ns = null;
            }
            if (agc != null) {
                agc.release();
                agc = null;
            }
        }

        /**
         * From Android S on, only the first output of the target type is tried. The loop breaks
         * after it whether or not the system accepts it; if none is accepted, the communication
         * device is cleared.
         */
        private void applyRoute(Context context, boolean speakerOn)
        {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null)
                return;
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(speakerOn);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int targetType = speakerOn ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                AudioDeviceInfo[] outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                boolean found = false;
                for (AudioDeviceInfo output : outputs) {
                    if (output.getType() != targetType)
                        continue;
                    found = audioManager.setCommunicationDevice(output);
                    if (found) {
                        if (audioTrack != null)
                            audioTrack.setPreferredDevice(output);
                        // The recorder takes an input device: the built-in microphone.
                        if (audioRecord != null) {
                            for (AudioDeviceInfo input : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                                if (input.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                                    audioRecord.setPreferredDevice(input);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                if (!found)
                    audioManager.clearCommunicationDevice();
            }
        }

        /**
         * Rounds down to whole frames but never returns less than one frame. For example, 44100 Hz
         * for 20 ms gives 882 frames, which is 1764 bytes in mono.
         */
        private int bytesForMs(int milliseconds)
        {
            return Math.max(bytesPerFrame, (sampleRate * milliseconds / 1000) * bytesPerFrame);
        }

        /**
         * A failure to raise the priority is ignored, and the thread runs at its default priority.
         */
        private static void setAudioThreadPriority()
        {
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Fixed-size circular byte queue shared by one producer thread and one consumer thread. All
     * public methods are synchronized on the instance, and push and clear notify threads waiting
     * in popBlocking.
     */
    private static final class ByteRingBuffer
    {
        private byte[] data;
        /**
         * head indexes the oldest byte and size counts the queued bytes. New bytes go at (head +
         * size) wrapped to the array length.
         */
        private int head = 0;
        private int size = 0;
        private final int maxCapacity;

        ByteRingBuffer(int initialCapacity)
        {
            // The capacity is fixed here and never grows; overflow is handled by dropping data.
            maxCapacity = Math.max(1024, initialCapacity);
            data = new byte[maxCapacity];
        }

        synchronized void clear()
        {
            head = 0;
            size = 0;
            notifyAll();
        }

        synchronized void push(byte[] input, int count)
        {
            if (input == null || count <= 0)
                return;

            int safeCount = Math.min(count, input.length);
            int sourceOffset = 0;
            // If the input alone exceeds capacity, only its last maxCapacity bytes are kept. For
            // example, pushing 5000 bytes into a 3840-byte buffer skips the first 1160.
            if (safeCount > maxCapacity) {
                sourceOffset = safeCount - maxCapacity;
                safeCount = maxCapacity;
            }
            // The oldest bytes are dropped to make room. For example, with 3000 of 3840 bytes
            // used, pushing 1920 bytes discards 1080 first.
            int overflow = Math.max(0, size + safeCount - maxCapacity);
            if (overflow > 0)
                discard(overflow);

            int writePos = (head + size) % data.length;
            // If the write runs past the end of the array, the remainder wraps to index 0 with a
            // second copy.
            int firstChunk = Math.min(safeCount, data.length - writePos);
            System.arraycopy(input, sourceOffset, data, writePos, firstChunk);
            int remainder = safeCount - firstChunk;
            if (remainder > 0)
                System.arraycopy(input, sourceOffset + firstChunk, data, 0, remainder);
            size += safeCount;
            notifyAll();
        }

        synchronized byte[] pop(int maxBytes)
        {
            int available = Math.min(maxBytes, size);
            if (available <= 0)
                return new byte[0];

            byte[] result = new byte[available];
            popInto(result, 0, available);
            return result;
        }

        /**
         * Returns 0 when no data arrives before the timeout, when the thread is interrupted, or
         * when the arguments are empty. A timeout of 0 returns at once if the queue is empty.
         */
        synchronized int popBlocking(byte[] output, int maxBytes, long timeoutMs)
        {
            if (output == null || maxBytes <= 0)
                return 0;

            long deadline = System.currentTimeMillis() + Math.max(0L, timeoutMs);
            // The wait is inside a loop because wait() can wake without new data. Each pass
            // recomputes the time left before the deadline.
            while (size == 0) {
                long waitMs = deadline - System.currentTimeMillis();
                if (waitMs <= 0)
                    return 0;
                try {
                    wait(waitMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
            }

            int copyCount = Math.min(Math.min(maxBytes, size), output.length);
            popInto(output, 0, copyCount);
            return copyCount;
        }

        synchronized int available()
        {
            return size;
        }

        /**
         * Keeps the newest maxBytes bytes by discarding from the head; a negative limit empties
         * the queue.
         */
        synchronized void trimTo(int maxBytes)
        {
            int clampedMax = Math.max(0, maxBytes);
            if (size <= clampedMax)
                return;
            discard(size - clampedMax);
        }

        /**
         * The caller must hold the lock and ask for no more than size bytes. Reading wraps across
         * the end of the array the same way push writes.
         */
        private void popInto(byte[] output, int outputOffset, int count)
        {
            int firstChunk = Math.min(count, data.length - head);
            System.arraycopy(data, head, output, outputOffset, firstChunk);
            int remainder = count - firstChunk;
            if (remainder > 0)
                System.arraycopy(data, 0, output, outputOffset + firstChunk, remainder);
            head = (head + count) % data.length;
            size -= count;
        }

        /**
         * The count is capped at size, so asking to drop more than is queued just empties the
         * buffer.
         */
        private void discard(int countToDrop)
        {
            int dropCount = Math.min(countToDrop, size);
            head = (head + dropCount) % data.length;
            size -= dropCount;
        }
    }
}
