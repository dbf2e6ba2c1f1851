package unnamed;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

import com.raldania.GameFramework.GameMIDlet;

/**
 * Starts the game's MIDlet in MicroEmulator without a window (as its Headless mode does, with an
 * in-memory record store and a 240x320 screen), presses keys on the game's canvas and keeps the last
 * frame it painted.
 */
public final class GameHarness {

    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static volatile BufferedImage frame;
    static GameMIDlet midlet;
    static Game game;
    static Common common;

    /** Boots the MIDlet the way the emulator does and waits for the game's canvas. */
    public static Game start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        final NoUiDisplayComponent screen = new NoUiDisplayComponent();
        screen.addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
                copy.getGraphics().drawImage(((J2SEMutableImage) image).getImage(), 0, 0, null);
                frame = copy;
            }
        });
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return GameHarness.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        common = new Common(context);
        List params = new ArrayList();
        String[] args = {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
                "com.raldania.GameFramework.GameMIDlet"};
        for (int i = 0; i < args.length; i++) {
            params.add(args[i]);
        }
        common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        return restart();
    }

    /** Starts the MIDlet again in the same emulator, with the record store it saved to. */
    public static Game restart() throws Exception {
        common.initMIDlet(true);
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 200 && !(Display.getDisplay(midlet).getCurrent() instanceof Game); i++) {
            Thread.sleep(50);
        }
        game = (Game) Display.getDisplay(midlet).getCurrent();
        return game;
    }

    /** Goes from the start to the main menu, answering the sound prompt with yes or no. */
    public static void toMainMenu(boolean sound) throws InterruptedException {
        waitState(3, 20000);
        press(sound ? FIRE : SOFT_RIGHT);
        waitState(5, 20000);
    }

    /** Presses and releases a key, leaving the game a few frames for each. */
    public static void press(int keyCode) throws InterruptedException {
        game.keyPressed(keyCode);
        Thread.sleep(150);
        game.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /**
     * Waits up to the given time for the game to reach a state, then a few frames more for the key
     * releases it kept while loading; returns whether it did.
     */
    public static boolean waitState(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (Game.gameState != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(250);
        return Game.gameState == state;
    }

    /**
     * Autopilot for the test map, a clockwise ring of 6x5 blocks of 160 px from (256, 256): holds
     * LEFT or RIGHT to face the next corner of the ring, taps UP to keep the gear near its top
     * and closes the tutorial's texts, until the race is left or the time is up; returns the state.
     */
    public static int drive(long millis) throws InterruptedException {
        return drive(millis, -1, 0);
    }

    /**
     * The same, but from the given corner of the ring on, the car takes its foot off and waits
     * until the race's clock is down to the given ticks.
     */
    public static int drive(long millis, int waitFrom, int goOnAt) throws InterruptedException {
        // forward is -(cos a, sin a) for the angle a of each 15-degree heading
        int[] angles = {26, 40, 62, 90, 119, 140, 154, 164, 173, 180, 188, 196, 206, 220, 241, 270, 298, 319, 334, 344,
                352, 0, 7, 15};
        int[][] corners = {{1136, 336}, {1136, 976}, {336, 976}, {336, 336}};
        int next = GameRenderer.rotationTable[Game.circuit] == 90 ? 0 : 2;
        int steer = 0, throttleWait = 0, state = -1;
        boolean waiting = false;
        long end = System.currentTimeMillis() + millis;
        while (running() && System.currentTimeMillis() < end) {
            if (Game.gameState != state) {
                state = Game.gameState;
                steer = 0; // a change of state empties the key queue
            }
            if (state == 12) {
                press(FIRE);
                continue;
            }
            if (state != 8 && state != 11 && state != 10) {
                break;
            }
            Racer car = Game.player;
            int dx = corners[next][0] - (car.posX >> 10), dy = corners[next][1] - (car.posY >> 10);
            if (dx * dx + dy * dy < 70 * 70) {
                waiting |= next == waitFrom;
                next = (next + 1) % corners.length;
                continue;
            }
            int best = 0;
            double bestDot = -2;
            for (int h = 0; h < 24; h++) {
                double a = Math.toRadians(angles[h]), dot = -Math.cos(a) * dx - Math.sin(a) * dy;
                if (dot > bestDot) {
                    bestDot = dot;
                    best = h * 15;
                }
            }
            int diff = ((best - car.heading) % 360 + 540) % 360 - 180;
            int want = diff >= 15 ? RIGHT : diff <= -15 ? LEFT : 0;
            if (want != steer) {
                if (steer != 0) {
                    game.keyReleased(steer);
                }
                if (want != 0) {
                    game.keyPressed(want);
                }
                steer = want;
            }
            if (waiting && Game.timeLeft > goOnAt) {
                if (car.gear > 0) {
                    game.keyPressed(DOWN);
                    game.keyReleased(DOWN);
                }
            } else if (throttleWait > 0) {
                throttleWait--;
            } else if (car.gear < car.gearCount - 1) {
                game.keyPressed(UP);
                game.keyReleased(UP);
                throttleWait = 5;
            }
            Thread.sleep(15);
        }
        if (steer != 0) {
            game.keyReleased(steer);
        }
        return Game.gameState;
    }

    /** True while the game loop runs: a screen that throws while drawing stops it. */
    public static boolean running() {
        return midlet.running;
    }
}
