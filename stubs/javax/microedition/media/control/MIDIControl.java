/*
 * Stand-in for the MIDP media control that MicroEmulator's media API lacks: only the member that
 * SoundManager calls. No MicroEmulator player hands one out, so getControl("MIDIControl") is null.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Only shortMidiEvent is declared, unlike the MIDP MIDIControl, which also has constants and other
 * methods.
 */
public interface MIDIControl extends Control {

    void shortMidiEvent(int type, int data1, int data2);
}
