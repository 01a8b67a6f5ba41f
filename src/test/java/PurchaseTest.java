/*
 * Plays to the trial's last month and checks the purchase flow: the expiry form, a refused message
 * that ends the MIDlet, an accepted one that saves the unlock and lets play go on, and a later
 * start that reads the saved unlock. The emulator's message connection decides acceptance through
 * a static flag.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.cldc.sms.Connection;

public class PurchaseTest {
    @After
    public void unpaid() {
        Connection.accept = false;
    }

    /** Plays to the end of the trial's last month. */
    private static PurchaseForm trialEnd(Main midlet) throws Exception {
        // The month is set under the canvas lock, so no step runs while it changes.
        synchronized (midlet.canvas) {
            midlet.canvas.currentSide = 12;
        }
        Play.press(midlet.canvas, Play.FIRE);
        return (PurchaseForm) Play.shown(midlet, PurchaseForm.class);
    }

    private static PurchaseForm buy(Main midlet) throws Exception {
        PurchaseForm form = trialEnd(midlet);
        // Fires the form's main command, then waits for a new form to replace it.
        form.commandAction(form.primaryCommand, form);
        for (int i = 0; i < 250 && Play.shown(midlet, PurchaseForm.class) == form; i++) {
            Thread.sleep(20);
        }
        return (PurchaseForm) Play.shown(midlet, PurchaseForm.class);
    }

    @Test
    public void theTrialEndsAfterItsLastMonth() throws Exception {
        Main midlet = Play.start();
        PurchaseForm form = trialEnd(midlet);
        // Mode 5 is the expiry form; the month stays 12 and unlockIndex is 1, as endMonth sets
        // them.
        assertEquals(5, form.mode);
        assertEquals("试玩版到期", form.getTitle());
        assertFalse(midlet.canvas.loaded);
        assertEquals(12, midlet.canvas.currentSide);
        assertEquals(1, midlet.unlockIndex);
    }

    @Test
    public void anUnpaidPurchaseFailsAndEndsTheMidlet() throws Exception {
        Main midlet = Play.start();
        PurchaseForm failed = buy(midlet);
        assertEquals(6, failed.mode);
        assertEquals("购买没有成功，请下次再试！", ((StringItem) failed.get(0)).getText());
        // A failed purchase leaves the unlock flag at 0.
        assertEquals(0, midlet.unlockFlags[0]);
        failed.commandAction(failed.primaryCommand, failed);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void aPaidPurchaseIsSavedAndPlayGoesOn() throws Exception {
        Main midlet = Play.start();
        Connection.accept = true;
        PurchaseForm thanks = buy(midlet);
        assertEquals(4, thanks.mode);
        assertEquals("sms://4321 PIYXB,30,10058,9", Connection.sent);
        assertEquals(1, midlet.unlockFlags[0]);
        // Record 1 of the purchase store holds the unlock flag 1.
        assertEquals(1, PageView.openRecord("emperorbuy", 1).readInt());
        thanks.commandAction(thanks.primaryCommand, thanks);
        assertSame(midlet.canvas, Play.shown(midlet, BattleCanvas.class));
        assertTrue(midlet.canvas.loaded);
        // Now that it is paid, month 12 rolls over to month 1 with yearOffset 11.
        Play.press(midlet.canvas, Play.FIRE);
        assertEquals(1, midlet.canvas.currentSide);
        assertEquals(11, midlet.canvas.yearOffset);
    }

    @Test
    public void aLaterStartReadsTheSavedPurchase() throws Exception {
        Main first = Play.start();
        first.unlockFlags[0] = 1;
        first.saveRecord();
        // Stops the first game's loop before a second Main is made in the same emulator.
        first.canvas.loaded = false;
        Main next = new Main();
        assertEquals(1, next.unlockFlags[0]);
        synchronized (next.canvas) {
            next.canvas.currentSide = 12;
        }
        // The unlock read back from the record lets month 12 end.
        Play.press(next.canvas, Play.FIRE);
        assertEquals(1, next.canvas.currentSide);
        assertTrue(next.canvas.loaded);
    }
}
