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

    /** True while the game loop runs: a screen that throws while drawing stops it. */
    public static boolean running() {
        return midlet.running;
    }
}
