/*
 * Tests sound playback and sprite drawing against a running headless game. Most tests start level
 * 1 afresh, press keys through Game.instance and then poll shared static state until it settles,
 * because the game loop runs on its own thread. Sound checks read SoundManager's private arrays by
 * reflection. Drawing checks render a frame through screen() and read pixels relative to a unit
 * through at(), which share the static where array. Tests that start an attack wait for Unit.phase
 * to return to 0, so the attack does not carry into the next test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class SoundAndSpriteTest {

    /**
     * Reads a private static field of SoundManager by reflection; the null owner works only
     * because the field is static.
     */
    private static Object sound(String name) throws Exception {
        Field f = SoundManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Starts level n afresh; a sound test of another class may have emptied SoundManager, so
     * init's sound part runs again then.
     */
    private static void freshLevel(int n) throws Exception {
        GameStartTest.startHeadless();
        // Slot 15 of sounds serves as the sign that the sound data is still loaded.
        if (((byte[][]) sound("sounds"))[15] == null) {
            SoundManager.init(0);
            Game.loadSounds();
        }
        GameStartTest.freshLevel(n);
    }

    /** The first enemy of kind k. */
    private static Unit enemy(int k) {
        // The loop has no bound, so a kind missing from Game.actors makes it throw instead of
        // returning null.
        int i = 0;
        while (Game.actors[i].stats[3] != k) {
            i++;
        }
        return Game.actors[i];
    }

    private static void tap(int code) throws Exception {
        Game.instance.keyPressed(code);
        // The key is held 100 ms so the loop sees the press, and the 300 ms after the release give
        // it time to react.
        Thread.sleep(100);
        Game.instance.keyReleased(code);
        Thread.sleep(300);
    }

    /** Whether sound id plays on a player of a channel (the first MIDI player may take a second to start). */
    private static boolean plays(int from, int to, int... ids) throws Exception {
        // Polls every 50 ms for up to 3 s. Channels from to to are both included, and any one of
        // ids is a match; for example, plays(0, 0, 0) looks only at channel 0 for sound 0.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            int[] current = (int[]) sound("currentSound");
            Player[] players = (Player[]) sound("players");
            for (int ch = from; ch <= to; ch++) {
                for (int i = 0; i < ids.length; i++) {
                    if (current[ch] == ids[i] && players[ch] != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Test
    public void anAttackPlaysItsSoundOnAPlayer() throws Exception {
        freshLevel(1);
        tap(-5);
        // Channel 0 carries the music, so the attack sound is looked for on the other channels.
        assertTrue(plays(1, Config.maxChannels - 1, 10, 13, 14));
        while (Unit.phase != 0) {
            Thread.sleep(50);
        }
    }

    @Test
    public void musicLoopsOnChannelZeroStopsOnPauseAndGoesOnAtResume() throws Exception {
        freshLevel(1);
        assertTrue(plays(0, 0, 0));
        Player music = ((Player[]) sound("players"))[0];
        assertEquals(Player.STARTED, music.getState());

        GloftSPAW.instance.pauseApp();
        assertEquals(Player.PREFETCHED, music.getState());
        GloftSPAW.instance.startApp();
        Thread.sleep(200);
        assertEquals(Player.STARTED, music.getState());
        // The tune lasts 1.5 s; it plays on past its end.
        Thread.sleep(1600);
        assertEquals(Player.STARTED, music.getState());
    }

    @Test
    public void aStrongAttackAsksTheDisplayToVibrate() throws Exception {
        freshLevel(1);
        final Device device = DeviceFactory.getDevice();
        final int[] vibrated = {0};
        // The proxy records the first argument of vibrate and passes every call on to the real
        // device.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] {Device.class}, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                        if (m.getName().equals("vibrate")) {
                            vibrated[0] = (Integer) a[0];
                        }
                        return m.invoke(device, a);
                    }
                }));
        try {
            tap(-4);
            Unit enemy = enemy(1);
            GameStartTest.placeHero(enemy, -36, 0);
            tap(-5);
            assertEquals(100, vibrated[0]);
        } finally {
            // The real device is put back even when the test fails, so later tests do not run
            // through the proxy.
            DeviceFactory.setDevice(device);
        }
        while (Unit.phase != 0) {
            Thread.sleep(50);
        }
    }

    /** Screen positions of the units of the last screen(). */
    private static int[][] where;

    /** The screen as the game draws it (its loop held meanwhile), and where the units us stand on it. */
    private static int[] screen(Unit... us) {
        GloftSPAW.instance.pauseApp();
        Image img = Image.createImage(Config.screenWidth, Config.screenHeight);
        int[] px = new int[Config.screenWidth * Config.screenHeight];
        // The frame and the camera offsets are read under one lock, so where matches the frame
        // that was drawn.
        synchronized (Game.class) {
            Game.drawLevel(img.getGraphics());
            img.getRGB(px, 0, Config.screenWidth, 0, 0, Config.screenWidth, Config.screenHeight);
            where = new int[us.length][];
            for (int i = 0; i < us.length; i++) {
                where[i] = new int[] {(us[i].sprite.x - Game.cameraX) >> 14, (us[i].sprite.y - Game.cameraY) >> 14};
            }
        }
        GloftSPAW.instance.startApp();
        return px;
    }

    /** Pixel dx, dy from unit i of the last screen(). */
    private static int at(int[] px, int i, int dx, int dy) {
        // Row-major index into the frame: the row is y + dy, the column is x + dx.
        return px[(where[i][1] + dy) * Config.screenWidth + where[i][0] + dx];
    }

    @Test
    public void theHeroFacingLeftIsMirroredAndAnEnemyOfAnotherKindShowsItsPalette() throws Exception {
        freshLevel(1);
        tap(-4);
        int[] right = screen(Game.player);
        int[] r = new int[12];
        for (int k = 0; k < 12; k++) {
            r[k] = at(right, 0, -6 + k, -10);
        }
        // The row must not be symmetric, or the mirror check below would pass without any flip.
        assertFalse(r[0] == r[11]);
        tap(-3);
        int[] left = screen(Game.player);
        for (int k = 0; k < 12; k++) {
            // dx -6 + k and 5 - k add up to -1, so the row is expected to be reversed around x -
            // 0.5.
            assertEquals(r[k], at(left, 0, 5 - k, -10));
        }

        GameStartTest.placeHero(null, 256, 150);
        Thread.sleep(200);
        int[] both = screen(enemy(1), enemy(20));
        assertFalse(at(both, 0, 0, -5) == at(both, 1, 0, -5));
    }

    @Test
    public void theHerosAttackDrawsItsSweepShadedRowByRow() throws Exception {
        freshLevel(1);
        // There is no 300 ms wait after the release, so the poll below can catch the short phase 7
        // while its overlay is showing.
        Game.instance.keyPressed(-5);
        Thread.sleep(100);
        Game.instance.keyReleased(-5);
        int[] px = null;
        // Polls for about one second. If that phase is never caught, px stays null and at()
        // throws.
        for (int i = 0; i < 100 && px == null; i++) {
            if (Unit.phase == 7 && Unit.overlayFrame >= 0) {
                px = screen(Game.player);
            } else {
                Thread.sleep(10);
            }
        }
        // Rows 6 and 7 below the hero are expected to have different colours.
        assertEquals(0xFFF0E8A0, at(px, 0, 0, 6));
        assertEquals(0xFFF8F0A8, at(px, 0, 0, 7));
        while (Unit.phase != 0) {
            Thread.sleep(50);
        }
    }
}
