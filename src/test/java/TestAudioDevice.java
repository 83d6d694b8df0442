/*
 * Supplies Java Sound with a mixer provider whose one mixer reports only Clip lines as supported
 * and hands out a new silent Clip proxy on every getLine call. Each clip counts its starts in
 * started and is kept in PLAYING from start until close, so tests can read both how many sounds
 * began and how many are open. Other methods on the mixer or a clip return the zero value of their
 * type or null.
 */
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A stand-in sound card for the tests: the test machines have none, and MicroEmulator plays WAV
 * through Java Sound's clips. Each clip is silent and counts as playing from start() to close(),
 * and the starts are counted.
 */
public class TestAudioDevice extends MixerProvider {
    /**
     * A synchronized list so adds, removes and reads from different threads do not interleave.
     */
    static final List<Object> PLAYING = Collections.synchronizedList(new ArrayList<Object>());
    static volatile int started;

    /**
     * The Mixer.Info constructor is protected, so an empty anonymous subclass is needed to create
     * one.
     */
    private static final Mixer.Info INFO = new Mixer.Info("test", "tests", "a silent sound card", "1") {
    };

    private static final Mixer MIXER = (Mixer) Proxy.newProxyInstance(TestAudioDevice.class.getClassLoader(),
            new Class<?>[] {Mixer.class}, (mixer, method, args) -> {
                switch (method.getName()) {
                    case "getMixerInfo":
                        return INFO;
                    case "isLineSupported":
                        // True only when the requested line class is exactly Clip, so other line
                        // kinds are reported unsupported.
                        return ((Line.Info) args[0]).getLineClass() == Clip.class;
                    case "getMaxLines":
                        // -1 is Java Sound's NOT_SPECIFIED, meaning no limit on the number of
                        // lines.
                        return -1;
                    case "getLine":
                        // A fresh clip per call, so two sounds become two separate entries in
                        // PLAYING.
                        return clip();
                    default:
                        return nothing(method.getReturnType());
                }
            });

    private static Clip clip() {
        return (Clip) Proxy.newProxyInstance(TestAudioDevice.class.getClassLoader(), new Class<?>[] {Clip.class},
                (clip, method, args) -> {
                    if (method.getName().equals("start")) {
                        started++;
                        PLAYING.add(clip);
                    } else if (method.getName().equals("close")) {
                        PLAYING.remove(clip);
                    } else if (method.getName().equals("equals")) {
                        return clip == args[0];
                    } else if (method.getName().equals("hashCode")) {
                        return System.identityHashCode(clip);
                    }
                    return nothing(method.getReturnType());
                });
    }

    /**
     * A proxy that returns null for a primitive return type throws NullPointerException, so
     * boolean, int, long and float get their zero value; any other type, void included, gets null.
     */
    private static Object nothing(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0f;
        }
        return null;
    }

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        // The same mixer is returned for whatever Info is asked for.
        return MIXER;
    }
}
