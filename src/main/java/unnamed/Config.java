/*
 * Global static settings read by other classes: screen size, key codes, audio switches, tile
 * sizes, the number of sound channels and the capacity of the path finder arrays.
 */
package unnamed;

final class Config {

    public static int screenWidth = 0xf0;
    public static int screenHeight = 0x140;
    public static boolean soundEnabled = true;
    public static boolean musicEnabled = true;
    public static int fontSize = 25;
    public static boolean vibrationEnabled = true;
    public static boolean flagD = true;
    public static int frameDelay = 3000;
    public static boolean flagE = true;
    public static int keySoftLeft = -6;
    public static boolean flagF = true;
    public static int keySoftRight = -7;
    public static int keyFire = -5;

    public static boolean audioEnabled = true;
    public static int keyUp = -1;
    public static boolean midiEnabled = true;
    public static int keyDown = -2;
    public static boolean rewindOnPlay = true;
    public static int keyLeft = -3;
    public static boolean releaseOnStop = true;
    public static int keyRight = -4;
    public static boolean volumeEnabled = true;

    public static int tileSize = 8;
    public static boolean flagL = true;

    public static int tileCount = 8;
    /**
     * SoundManager allocates one player and one command ring per channel from this count.
     */
    public static int maxChannels = 6;
    /**
     * Sizes every PathFinder array; its fixed 30 by 40 grid of 1200 cells fills it exactly.
     */
    public static int maxPathNodes = 1200;
}
