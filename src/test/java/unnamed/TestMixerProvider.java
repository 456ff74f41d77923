package unnamed;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test stand-in for a sound device, which the machines that run the tests lack: it hands Java
 * Sound the JDK's own software mixer, so MicroEmulator's MIDI player gets a line to play on.
 */
public class TestMixerProvider extends MixerProvider {

    private static Mixer mixer;

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {mixer().getMixerInfo()};
    }

    public Mixer getMixer(Mixer.Info info) {
        return mixer();
    }

    /**
     * Synchronized so every caller shares one mixer. A failure is rethrown, and the next call
     * tries again.
     */
    private static synchronized Mixer mixer() {
        if (mixer == null) {
            try {
                // Loaded by name because the class is internal to the JDK; a runtime without it
                // fails here.
                mixer = (Mixer) Class.forName("com.sun.media.sound.SoftMixingMixer").getConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return mixer;
    }
}
