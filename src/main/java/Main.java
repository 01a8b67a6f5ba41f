/*
 * Runs the game as a MIDlet. The constructor reads the unlock state from the record store, then
 * creates and shows the BattleCanvas. It also starts a thread whose run drives the canvas game
 * loop and exits the app when that loop returns true. The unlock state is six int flags plus
 * unlockIndex, kept together in one record by saveRecord. showTrialExpired puts up a PurchaseForm
 * whose buy command calls sendPurchaseSms, which sends one SMS on a background thread, marks a
 * flag, saves, and shows a result form whose OK either restarts the loop or quits.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class Main extends MIDlet implements Runnable{
    Display display = Display.getDisplay(this);

    public Main midlet = null;
   BattleCanvas canvas;
    /**
     * Outcome counter for sendPurchaseSms: it goes up by one on a completed send, down by one on
     * failure, and is reset to 0 once each attempt has been judged.
     */
    private int smsAttempts = 0;

    private PurchaseForm currentForm = null;

    public boolean busy = false;

  /**
   * Counts from 1, because sendPurchaseSms marks unlockFlags[unlockIndex - 1]; it must be 1 to 6
   * before a purchase.
   */
  public int unlockIndex;

  /**
   * One flag per unlockable item, with 1 meaning bought; all six are written and read in order as
   * ints, so changing the length changes the record layout.
   */
  public int[] unlockFlags = new int[]{0,0,0,0,0,0};

    Thread thread;

    public Main() {
        midlet = this;

        // Runs before the canvas is built, so the unlock flags are already in place when
        // BattleCanvas is constructed.
        loadRecord();

        canvas = new BattleCanvas(this);

        display.setCurrent(this.canvas);

        thread = new Thread(this);

        thread.start();

    }

    protected void startApp(){
        new Thread(this).start();
    }

    protected void destroyApp(boolean flag){
        canvas.startGame();
    }

    protected void pauseApp(){
        canvas.clearRunning();
    }

    public final void quit(){
        try {
            destroyApp(true);

            notifyDestroyed();

        } catch (Exception ex) {
        }
    }

    public void run(){

        // A true result from runGameLoop ends the app; false just lets this thread finish.
        if (canvas.runGameLoop()){

            notifyDestroyed();
        }
    }

    public final void loadRecord(){
        try {
         
            // The store is opened without creating it, so on a first run this throws and the catch
            // writes the default zeros through saveRecord.
            RecordStore recordStore = RecordStore.openRecordStore("emperorbuy", false);

            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));

            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

            // Record layout is six flag ints followed by unlockIndex, 7 × 4 = 28 bytes, in the
            // same order saveRecord writes them.
            for (int i = 0; i < this.unlockFlags.length; i++) {
               this.unlockFlags[i] = dataInputStream.readInt();

                 }
                this.unlockIndex = dataInputStream.readInt();

            byteArrayInputStream.close();

            dataInputStream.close();

            recordStore.closeRecordStore();

        } catch (Exception ex) {
            // No readable record yet: write the defaults
            this.saveRecord();
            ex.printStackTrace();
        }
    }

    public final void saveRecord(){
        try {
            
            RecordStore recordStore = RecordStore.openRecordStore("emperorbuy", true);

            byte[] data = null;

            try {

                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

                DataOutputStream dataOut = new DataOutputStream(byteOut);

                for (int i = 0; i < this.unlockFlags.length; i++) {
                 
                    dataOut.writeInt(this.unlockFlags[i]);
                }


                dataOut.writeInt(this.unlockIndex);

                System.out.println("Write successful");

                data = byteOut.toByteArray();

                byteOut.close();

                dataOut.close();

            } catch (Exception ioEx) {
            }

            // Record id 1 is assumed: with no record yet, the first addRecord gets id 1, and later
            // saves overwrite it.
            if (recordStore.getNumRecords() != 1) {
          
                recordStore.addRecord(data, 0, data.length);
            } else {
               
                recordStore.setRecord(1, data, 0, data.length);
            }

            recordStore.closeRecordStore();

        } catch (Exception ex) {
        }
    }

     public final void sendPurchaseSms(){
        // The work runs on its own thread, so commandAction returns before the blocking send
        // finishes.
        new Thread()
        {
            public final void run()
            {
                MessageConnection connection = null;
                TextMessage message = null;
                try {
                  
                    connection = (MessageConnection)Connector.open("sms://4321");

                    message = (TextMessage)connection.newMessage ("text");

                    message.setPayloadText("PIYXB,30,10058,9");

                    connection.send(message);

                    // Success takes the counter from 0 to 1, while failure takes it to -1, so the
                    // check below sees at least 1 only after a completed send.
                    Main.incrementSmsAttempts(Main.this);

                } catch (Exception ex) {
                    Main.decrementSmsAttempts(Main.this);
                  }

                if (Main.getSmsAttempts(Main.this) >= 1) {

                    // Example: with unlockIndex 3 this marks unlockFlags[2]; the flag is set
                    // before saveRecord so the purchase survives a restart.
                    if (Main.this.unlockFlags[(Main.this.unlockIndex - 1)] != 1) {
                        Main.this.unlockFlags[(Main.this.unlockIndex - 1)] = 1;
                    }

                    Main.this.saveRecord();

                    // The mode 4 form thanks the buyer and its OK restarts the game; the mode 6
                    // form below reports failure and its OK quits.
                    Main.setCurrentForm(Main.this, new PurchaseForm(Main.this.midlet, 4, true));

                    Main.this.display.setCurrent(Main.getCurrentForm(Main.this));

                    // Reset in both branches so the next purchase attempt starts from 0.
                    Main.setSmsAttempts(Main.this, 0);
                } else {
                    Main.setCurrentForm(Main.this, new PurchaseForm(Main.this.midlet, 6, false));

                    Main.this.display.setCurrent(Main.getCurrentForm(Main.this));

                    Main.setSmsAttempts(Main.this, 0);
                }
            }
        }
        .start();
    }

    /**
     * Resumes after a successful purchase: clears busy, marks the canvas loaded, starts a fresh
     * thread on run, shows the canvas again and plays the start track when sound is on.
     */
    public final void restart(){
        this.thread = null;

        this.busy = false;

        this.canvas.loaded = true;

        this.thread = new Thread(this);

        this.thread.start();

        Display.getDisplay(this).setCurrent(this.canvas);

        if (this.canvas.soundOn == true)
        {
            this.canvas.playMusic("start", -1);
        }
    }

       /**
        * These static accessors let the anonymous thread in sendPurchaseSms reach the private
        * currentForm and smsAttempts fields.
        */
       static PurchaseForm setCurrentForm(Main midlet, PurchaseForm p) {
        midlet.currentForm = p;
        return midlet.currentForm;
    }

    /**
     * Returns the value from before the increment.
     */
    static int incrementSmsAttempts(Main midlet) {
        return midlet.smsAttempts++;
    }

    /**
     * Sets loaded to false before showing the mode 5 form, whose buy command leads to
     * sendPurchaseSms.
     */
    public final void showTrialExpired(){
        canvas.loaded=false;
        currentForm = new PurchaseForm(this.midlet,5);
        display.setCurrent(currentForm);
    }

    static int getSmsAttempts(Main midlet) {
        return midlet.smsAttempts;
    }

    static int setSmsAttempts(Main midlet, int s) {
        midlet.smsAttempts = s;
        return s;
    }

    static PurchaseForm getCurrentForm(Main midlet) {
        return midlet.currentForm;
    }


    static int decrementSmsAttempts(Main midlet) {
        return midlet.smsAttempts--;
    }
}
