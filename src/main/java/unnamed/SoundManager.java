/*
 * Manages sound playback on Config.maxChannels channels through MIDP media Players. After init,
 * callers store sound data with storeSound and then queue play, stop, pause and resume commands
 * per channel. Each command waits in that channel's seven-slot ring inside the flat commands array
 * until processQueue, reached through update or stopAll, runs and removes it. Each channel tracks
 * its player, the sound it holds, its priority, volume, loop count and a state. Most entry points
 * return early when Config.audioEnabled is false or before init has set ready.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.VolumeControl;

// sound manager class
final class SoundManager implements Runnable {

    // each channel has a ring buffer of 7 commands of 5 ints
    private static int wrapIndex(int i) {
        // Brings any index into the range 0 to 6 by steps of seven; for example, -1 gives 6 and 9
        // gives 2.
        for (; i >= 7; i -= 7) {
        }
        for (; i < 0; i += 7) {
        }
        return i;
    }

    private static int commandIndex(int channel, int slot) {
        // A slot's fields are type, sound, priority, volume and loops; channel 1, slot 2 starts at
        // 35 + 10 = 45.
        return channel * 7 * 5 + slot * 5;
    }

    private static int getCommand(int channel, int field) {
        // Reads a field of the oldest pending command, the one at the channel's head.
        return commands[commandIndex(channel, commandHead[channel]) + field];
    }

    // pending commands of the same type are cleared before the new one is queued
    private static void pushCommand(int channel, int type, int sound, int priority, int volume, int loops) {
        // The ring holds seven commands; an eighth push drops the oldest pending one.
        if (!ready) {
            return;
        }
        int head = commandHead[channel];
        int count = commandCount[channel];
        // tail is the first free slot after the pending commands.
        int tail = wrapIndex(head + count);
        for (int i = 0; i < count; i++) {
            // Scans pending commands from newest to oldest; a cleared command gets type 0, which
            // processQueue ignores but still removes.
            int pending = commandIndex(channel, wrapIndex(tail - i - 1));
            if (commands[pending] != type) {
                continue;
            }
            // For play and load commands, a pending command of the same type with a lower
            // priority value is kept, not cleared.
            if ((type != 3 && type != 1) || commands[pending + 2] >= priority) {
                commands[pending] = 0;
            }
        }

        // With seven pending, tail equals head, so the new command overwrites the oldest slot and
        // the head moves past it.
        if (count == 7) {
            commandHead[channel] = wrapIndex(head + 1);
            commandCount[channel]--;
        }
        int entry = commandIndex(channel, tail);
        commands[entry] = type;
        commands[entry + 1] = sound;
        commands[entry + 2] = priority;
        commands[entry + 3] = volume;
        commands[entry + 4] = loops;
        commandCount[channel]++;
    }

    private static void queueCommand(int channel, int type) {
        // Stop, pause and resume carry -1 in every field except the type.
        pushCommand(channel, type, -1, -1, -1, -1);
    }

    /**
     * The argument is not used. ready is set last, so commands pushed before init, or while audio
     * is disabled, are dropped.
     */
    static void init(int i)
    {
        if(!Config.audioEnabled) return;

        players = new Player[channelCount];
	currentSound = new int[channelCount];
	priorities = new int[channelCount];
	states = new int[channelCount];
	volumes = new int[channelCount];
	loopCount = new int[channelCount];
	commands = new int[channelCount * 7 * 5];
	commandHead = new int[channelCount];
	commandCount = new int[channelCount];
	for(int ch = 0; ch < channelCount; ch++)
	{
    currentSound[ch] = -1;
    commandHead[ch] = 0;
		commandCount[ch] = 0;
	}

    soundCount = 37;
    sounds = new byte[soundCount][];
	soundTypes = new int[soundCount];
    masterVolume = 100;
    ready = true;
    }

    /**
     * Keeps a reference to the data array and the type that loadPlayer passes to
     * Game.getContentType; sound must be below soundCount.
     */
    static void storeSound(byte data[], int type, int sound)
    {
        if(!Config.audioEnabled) return;
        if(!ready) return;
        sounds[sound] = data;
        soundTypes[sound] = type;
    }

    /**
     * Dropping the data does not affect a player already created from it.
     */
    static void releaseSound(int sound) {
        if (!Config.audioEnabled) {
            return;
        }
        if (!ready) {
            return;
        }
        if (sound < 0) {
            return;
        }
        sounds[sound] = null;
        Game.freeMemory();
    }

    static void playSound(int channel, int sound, int loops, int priority) {
        if (!Config.audioEnabled) {
            return;
        }
        if (sound < 0) {
            return;
        }
        // Queues play command 3 with the volume at 100; loops is the loop count, where 0 means loop
        // forever.
        pushCommand(channel, 3, sound, priority, 100, loops);
    }

    static final void queueStop(int channel) {
        if (!Config.audioEnabled) {
            return;
        }
        queueCommand(channel, 4);
    }


    static final void queuePause(int channel) {
        if (!Config.audioEnabled) {
            return;
        }
        queueCommand(channel, 5);
    }


    static final void queueResume(int channel) {
        if (!Config.audioEnabled) {
            return;
        }
        queueCommand(channel, 6);
    }

      private static void loadPlayer(int channel) throws Exception {
        if (!Config.audioEnabled) {
            return;
        }
        int sound = getCommand(channel, 1);
        int priority = getCommand(channel, 2);
        // A playing channel keeps its sound when its priority value is lower than the request's,
        // so smaller numbers win; a sound playing at 1 blocks a request at 2, while an equal value
        // replaces it.
        if (states[channel] == 2 && priorities[channel] < priority) {
            return;
        }
        // A request for the sound already loaded reuses its player, and state 0 keeps a released
        // channel's stale currentSound from matching. If that sound is playing or paused, the
        // state is not 1 and a play command then does nothing.
        if (currentSound[channel] == sound && states[channel]  != 0) {
            return;
        }
        releasePlayer(channel);
        // The player reads a stream over the stored bytes; realize and then prefetch leave it in
        // the prefetched state, ready to start.
        players[channel] = Manager.createPlayer(new ByteArrayInputStream(sounds[sound]), Game.getContentType(soundTypes[sound]));
        if (players[channel] == null) {
            return;
        }
        players[channel].realize();
        players[channel].prefetch();
		states[channel] = 1;
        currentSound[channel] = sound;

    }

    /**
     * The argument is ignored and masterVolume is always 100; each level is volume * master * 100
     * / 10000, so volume 60 gives level 60, and exceptions are discarded.
     */
    static void setVolume(int i)
    {
		if(!Config.audioEnabled) return;
        if(!ready) return;
        masterVolume = 100;
		try{
			for(int ch=0; ch < channelCount; ch++)
				if(players[ch] != null && Config.volumeEnabled)
					((VolumeControl)players[ch].getControl("VolumeControl")).setLevel((volumes[ch] * masterVolume) * 100 / 10000);
    		} catch(Exception exception) {}
    }

    /**
     * Queued commands take effect only when this or stopAll runs processQueue.
     */
    static void update()
    {
        processQueue();
    }

    private static void processQueue()
    {
		if(!Config.audioEnabled) return;
        if(!ready) return;
        for(int ch = 0; ch < channelCount; ch++)
        {
            // A channel marked playing whose player has stopped by itself, as at the end of its
            // media, drops to state 1 before its commands run, so the priority check no longer
            // counts it as playing.
            if(commandCount[ch]  > 0 && states[ch]  == 2)
            {
				boolean playing;
				try
				{
					playing = isPlaying(ch);
				}
				catch (Exception exception)
				{
                	playing = false;
				}
       			if(!playing) states[ch] = 1;
            }
            // Commands run oldest first until the ring is empty; an Exception from one is
            // discarded and that command is still removed below.
            while(commandCount[ch] > 0)
			{
                try{
                    int type = getCommand(ch, 0);
                    switch(type)
                    {
                        case 1:
                            loadPlayer(ch);
                            break;

                        case 2:
                            if(Config.audioEnabled)
                                releasePlayer(ch);
                            break;

                        case 3:
							if(!Config.audioEnabled)
                                break;
								loadPlayer(ch);
							// Starts only when loadPlayer left the player in state 1; a request
							// skipped for priority, or for a sound already playing or paused,
							// finds another state.
							if(states[ch] != 1 || players[ch] == null)
								break;
							int sound = getCommand(ch, 1);
							int priority = getCommand(ch, 2);
							int loops = getCommand(ch, 4);
							int volume = getCommand(ch, 3);
            				// Loops 0 becomes Player loop count -1, which repeats without end.
            				if(loops == 0) players[ch].setLoopCount(-1);
                            else players[ch].setLoopCount(loops);
							if(Config.volumeEnabled)
								((VolumeControl)players[ch].getControl("VolumeControl")).setLevel((volume * masterVolume) * 100 / 10000);
							// Rewinding makes a reused player start from the beginning.
							if(Config.rewindOnPlay) players[ch].setMediaTime(0L);
							players[ch].start();
							states[ch] = 2;
							volumes[ch] = volume;
							loopCount[ch] = loops;
							priorities[ch] = priority;
							currentSound[ch] = sound;
                            break;
                        case 4:
                            if(players[ch] != null)
                            {
								players[ch].stop();
								states[ch] = 1;
								// Type 4, which queueStop sends, stops the player and, with
								// releaseOnStop set, releases it.
								if(Config.releaseOnStop) releasePlayer(ch);
                            }
                            break;

                        case 5:
                            // Pause acts only on a playing channel and resume only on a paused
                            // one; other states ignore the command.
                            if(states[ch] == 2)
                                if(players[ch] != null)
                                {
									players[ch].stop();
									states[ch] = 3;
                                }
                            break;

                        case 6:
                            if((states[ch] == 3) && (players[ch] != null))
							{
								players[ch].start();
								states[ch] = 2;
							}
                            break;
                    }
                }
                catch(Exception exception1){}
				commandHead[ch] = wrapIndex(commandHead[ch] + 1);
				commandCount[ch]--;
			}
        }
    }

    /**
     * Does nothing; all the work happens in processQueue.
     */
    public final void run()
    {
    }

	protected static boolean isPlaying(int channel)
    {
        if (!Config.audioEnabled) return false;
        if(!ready) return false;
        if(players[channel] == null) return false;
    	if(players[channel].getState() != Player.STARTED) return false;
		return true;
	}

    /**
     * Sets state 0 even when the channel has no player, and leaves currentSound unchanged.
     */
    private static void releasePlayer(int channel) throws Exception
    {
	    if(!Config.audioEnabled) return;
        if(!ready) return;
        if(players[channel] != null)
        {
            players[channel].stop();
            players[channel].deallocate();
            players[channel].close();
            players[channel] = null;
            Game.freeMemory();
        }
        states[channel] = 0;
    }

    /**
     * Queues command 4 on every channel, so all players are stopped.
     */
    static void stopAll()
    {
        for(int i = 0; i < channelCount; i++)
            queueStop(i);

        // Runs the queue at once instead of waiting for update, so commands already pending on a
        // channel run before its stop.
        processQueue();
    }

   /**
    * The argument is ignored; returns channel 0's currentSound, which stays set after its player
    * is released.
    */
   static int currentMusicId(int c)
    {
        if(!ready)return -1;
        if(currentSound != null) return currentSound[0];
        else return -1;
    }

	static boolean playMidiEvent(int i, int midiChannel, int volume){
        if(!ready)return false;
		MIDIControl midiControl;
        // Sends MIDI controller 7, channel volume, on midiChannel, through the player of channel 0.
        if(Config.midiEnabled && players[0] != null && (midiControl = (MIDIControl)players[0].getControl("MIDIControl")) != null)
		{
            // 176 | midiChannel forms the MIDI control change status byte for channels 0 to 15,
            // and volume is sent as the controller value.
            midiControl.shortMidiEvent(176 | midiChannel, 7, volume);
			return true;
        }
		return false;
    }
     private static final int channelCount = Config.maxChannels;
     /**
      * channelCount rings, each of seven slots of five ints.
      */
     private static int commands[] ;
     /**
      * Per channel, the number of pending commands, which start at that channel's commandHead slot
      * and follow in ring order.
      */
     private static int commandCount[] ;
     private static int commandHead[] ;
     private static Player players[] ;
     private static int currentSound[] ;
     private static int priorities[] ;
     /**
      * Per channel: 0 no player, 1 loaded or stopped, 2 playing, 3 paused.
      */
     private static int states[] ;
     private static int volumes[] ;
     private static int loopCount[] ;
    private static byte sounds[][] ;
    private static int soundCount;
     private static int soundTypes[] ;
     private static boolean ready;
    private static int masterVolume;

}
