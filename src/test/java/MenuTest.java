/*
 * Drives the menu with real key presses in the emulator and checks what each entry does: ending
 * the month, switching music off and keeping that setting for the next canvas, and leaving. It
 * also checks that of two loop threads one runs while the other waits, and that pausing stops the
 * music. Each test starts a fresh game through Play.start.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    /**
     * Opens the menu with key 0, moves down the given number of times and confirms; each press
     * waits for the loop to take it.
     */
    private static void choose(BattleCanvas canvas, int downs) throws Exception {
        Play.press(canvas, Canvas.KEY_NUM0);
        for (int i = 0; i < downs; i++) {
            Play.press(canvas, Play.DOWN);
        }
        Play.press(canvas, Play.FIRE);
    }

    @Test
    public void theMenuEndsTheMonth() throws Exception {
        BattleCanvas canvas = Play.start().canvas;
        // No downs picks the first entry: the month goes from 1 to 2 and the menu is shut.
        choose(canvas, 0);
        assertEquals(2, canvas.currentSide);
        assertFalse(((Boolean) Play.get(canvas, "menuOpen")).booleanValue());
    }

    @Test
    public void musicOffIsKeptForTheNextStart() throws Exception {
        Main midlet = Play.start();
        assertTrue(midlet.canvas.soundOn);
        choose(midlet.canvas, 1);
        assertFalse(midlet.canvas.soundOn);
        assertNull(midlet.canvas.music);
        // A new canvas reads the flag that the toggle saved.
        assertFalse(new BattleCanvas(midlet).soundOn);
    }

    @Test
    public void leavingEndsTheMidlet() throws Exception {
        Main midlet = Play.start();
        // Three downs still land on the last entry, because the cursor stops at index 2.
        choose(midlet.canvas, 3);
        // Waits up to about two seconds for the emulator to replace the MIDlet.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(20);
        }
        assertFalse(midlet.canvas.loaded);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void theSecondLoopThreadWaits() throws Exception {
        // Threads that existed before the start are left out, so only the game's own are counted.
        Set before = new HashSet(Thread.getAllStackTraces().keySet());
        Play.start();
        Thread.sleep(300);
        int running = 0, waiting = 0;
        for (Iterator it = Thread.getAllStackTraces().entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            Thread thread = (Thread) entry.getKey();
            StackTraceElement[] stack = (StackTraceElement[]) entry.getValue();
            for (int i = 0; i < stack.length && !before.contains(thread); i++) {
                if (stack[i].getMethodName().equals("runGameLoop")) {
                    // A BLOCKED thread inside runGameLoop is waiting for the loop lock that the
                    // running thread holds.
                    if (thread.getState() == Thread.State.BLOCKED) {
                        waiting++;
                    } else {
                        running++;
                    }
                }
            }
        }
        assertEquals(1, running);
        assertEquals(1, waiting);
    }

    @Test
    public void pauseStopsTheMusic() throws Exception {
        Main midlet = Play.start();
        assertNotNull(midlet.canvas.music);
        midlet.pauseApp();
        assertNull(midlet.canvas.music);
    }
}
