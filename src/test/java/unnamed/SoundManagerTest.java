/*
 * Drives SoundManager directly with a one-note MIDI clip. Each queued request takes effect only at
 * the next SoundManager.update(), so every step calls it before checking the private states and
 * players arrays by reflection. For a channel, the asserts show state 2 while playing, 3 while
 * paused and 0 once stopped, when its player is dropped. The game loop is paused around each test
 * so that only these update() calls serve the queue.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SoundManagerTest {

    /** A one-note MIDI song. */
    static byte[] midi() throws Exception {
        // 24 ticks per quarter note: the note is on from tick 0 to tick 96, four quarters, and is
        // written as a type 0 file.
        Sequence song = new Sequence(Sequence.PPQ, 24);
        Track track = song.createTrack();
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 96));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MidiSystem.write(song, 0, out);
        return out.toByteArray();
    }

    /**
     * Pass null as the owner for static fields.
     */
    private static Object read(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static int state(int channel) throws Exception {
        return ((int[]) read(null, SoundManager.class, "states"))[channel];
    }

    private static Player player(int channel) throws Exception {
        return ((Player[]) read(null, SoundManager.class, "players"))[channel];
    }


    /** A game started by another test would serve the sound queue from its loop meanwhile. */
    @Before
    public void stopTheGameLoop() {
        if (GloftSPAW.instance != null) {
            GloftSPAW.instance.pauseApp();
        }
    }

    @After
    public void startTheGameLoop() {
        if (GloftSPAW.instance != null) {
            GloftSPAW.instance.startApp();
        }
    }

    @Test
    public void queuePlaysPausesResumesAndStopsASoundOnAChannel() throws Exception {
        SoundManager.init(0);
        // The clip is stored as sound 4, which playSound below plays on channel 2.
        SoundManager.storeSound(midi(), 0, 4);

        SoundManager.playSound(2, 4, 0, 1);
        SoundManager.update();
        Player p = player(2);
        assertEquals(2, state(2));
        assertEquals(Player.STARTED, p.getState());

        SoundManager.queuePause(2);
        SoundManager.update();
        assertEquals(3, state(2));
        assertEquals(Player.PREFETCHED, p.getState());

        SoundManager.queueResume(2);
        SoundManager.update();
        assertEquals(2, state(2));
        assertEquals(Player.STARTED, p.getState());

        SoundManager.queueStop(2);
        SoundManager.update();
        assertNull(player(2));
        assertEquals(0, state(2));
        assertEquals(Player.CLOSED, p.getState());
    }

    @Test
    public void aMidiEventWithNoPlayerOnChannelZeroIsNotSent() {
        SoundManager.init(0);
        assertFalse(SoundManager.playMidiEvent(0, 1, 100));
    }

    @Test
    public void aPlayingSoundIsNotReplacedByOneOfLowerPriority() throws Exception {
        SoundManager.init(0);
        SoundManager.storeSound(midi(), 0, 4);
        SoundManager.storeSound(midi(), 0, 5);

        // The last argument orders the requests: 1 holds against 2 but gives way to 0.
        SoundManager.playSound(1, 4, 0, 1);
        SoundManager.update();
        Player first = player(1);

        SoundManager.playSound(1, 5, 0, 2);
        SoundManager.update();
        assertEquals(first, player(1));
        assertEquals(Player.STARTED, first.getState());

        SoundManager.playSound(1, 5, 0, 0);
        SoundManager.update();
        assertEquals(Player.CLOSED, first.getState());
        assertEquals(Player.STARTED, player(1).getState());
        // Frees channel 1 so that later tests do not find it busy.
        SoundManager.queueStop(1);
        SoundManager.update();
    }
}
