// Part of the media-engine stand-in: makes peer connections, sources, tracks and streams.
package org.webrtc;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PeerConnectionFactory {

    private static final String TAG = "PeerConnectionFactory";
    private static volatile Context applicationContext;

    public static class InitializationOptions {
        final Context applicationContext;
        final boolean enableInternalTracer;
        final String fieldTrials;
        final boolean enableVideoHwAcceleration;

        private InitializationOptions(Context applicationContext, boolean enableInternalTracer, String fieldTrials,
                                      boolean enableVideoHwAcceleration) {
            this.applicationContext = applicationContext;
            this.enableInternalTracer = enableInternalTracer;
            this.fieldTrials = fieldTrials;
            this.enableVideoHwAcceleration = enableVideoHwAcceleration;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private boolean enableInternalTracer = false;
            private String fieldTrials = "";
            private boolean enableVideoHwAcceleration = true;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setEnableInternalTracer(boolean enable) {
                enableInternalTracer = enable;
                return this;
            }

            public Builder setFieldTrials(String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            public Builder setEnableVideoHwAcceleration(boolean enable) {
                enableVideoHwAcceleration = enable;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext, enableInternalTracer, fieldTrials,
                        enableVideoHwAcceleration);
            }
        }
    }

    /** Factory options; none apply to the stand-in. */
    public static class Options {
    }

    /**
     * In this stub, initialize only keeps the context and logs the options. The library's
     * initialize also loads its native code and applies the field trials.
     */
    public static void initialize(InitializationOptions options) {
        applicationContext = options.applicationContext;
        Logging.i(TAG, "initialize: tracer " + options.enableInternalTracer + ", field trials \"" + options.fieldTrials
                + "\", video hw acceleration " + options.enableVideoHwAcceleration);
    }

    public static void stopInternalTracingCapture() {
        Logging.d(TAG, "stopInternalTracingCapture");
    }

    public static void shutdownInternalTracer() {
        Logging.d(TAG, "shutdownInternalTracer");
    }

    /**
     * The options are ignored in this stub. The library passes them to the native factory it
     * creates.
     */
    public PeerConnectionFactory(Options options) {
        Logging.d(TAG, "created");
    }

    /**
     * The constraints are ignored in this stub, unlike the library, which passes them on with the
     * configuration.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        return new PeerConnection(rtcConfig, observer);
    }

    /** Initializes the capturer with the new source's observer. */
    public VideoSource createVideoSource(VideoCapturer capturer) {
        VideoSource source = new VideoSource();
        capturer.initialize(applicationContext, source.capturerObserver);
        return source;
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id, source);
    }

    /**
     * Does nothing in this stub. The library uses these EGL contexts for hardware video encoding
     * and decoding.
     */
    public void setVideoHwAccelerationOptions(EglBase.Context localEglContext, EglBase.Context remoteEglContext) {
        Logging.d(TAG, "setVideoHwAccelerationOptions: no hardware codecs here");
    }

    /**
     * Only logs in this stub. The library frees its native factory here.
     */
    public void dispose() {
        Logging.d(TAG, "disposed");
    }

    /** A daemon thread running task every periodMicros, in real time; a failing run is logged and skipped. */
    static ScheduledExecutorService startMediaThread(final String name, long periodMicros, final Runnable task) {
        ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
        thread.scheduleAtFixedRate(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                Logging.e(name, "media thread task failed: " + e);
            }
        }, 0, periodMicros, TimeUnit.MICROSECONDS);
        return thread;
    }

    /** Stops the thread and waits (at most a second) for a run in progress. */
    static void stopMediaThread(ScheduledExecutorService thread) {
        thread.shutdownNow();
        try {
            thread.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
