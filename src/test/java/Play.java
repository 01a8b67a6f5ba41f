import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless device, as the phone does, and drives it. */
final class Play {
    /**
     * Raw key codes that this device reads as UP, DOWN and FIRE game actions.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5;

    /** A new emulator with empty records, running Main. */
    static Main start() {
        // A 240 by 320 device.
        Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "Main"});
        return (Main) MIDletBridge.getCurrentMIDlet();
    }

    /** A started game whose loop has stopped, for calling its rules directly. */
    static BattleCanvas still() throws Exception {
        BattleCanvas canvas = start().canvas;
        // Clearing loaded lets the loop end after its current step.
        canvas.loaded = false;
        settle(canvas);
        return canvas;
    }

    static void press(BattleCanvas canvas, int key) throws Exception {
        canvas.keyPressed(key);
        settle(canvas);
    }

    /** Waits until the loop has taken the key and marched every order. */
    static void settle(BattleCanvas canvas) throws Exception {
        // Waits up to 250 × 20 ms = 5 s for the key to be taken and every order marched.
        for (int i = 0; i < 250 && (((Integer) get(canvas, "key")).intValue() != 0 || canvas.actionIndex < canvas.actions.size()); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(120);
        // Taking the canvas lock waits out any step or paint still running.
        synchronized (canvas) {
        }
    }

    /** What the phone shows once it is the given kind of screen. */
    static Object shown(Main midlet, Class kind) throws Exception {
        for (int i = 0; i < 250 && !kind.isInstance(Display.getDisplay(midlet).getCurrent()); i++) {
            Thread.sleep(20);
        }
        return Display.getDisplay(midlet).getCurrent();
    }

    static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Calls the first declared method with that name; overloads are not told apart.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        Method[] methods = target.getClass().getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name)) {
                methods[i].setAccessible(true);
                return methods[i].invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
