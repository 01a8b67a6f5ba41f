/*
 * Shows the purchase screens and routes their commands back to Main. The two-argument constructor
 * builds the trial-expired notice used with mode 5, with a buy and an exit command. The
 * three-argument one builds the result notice, either thanks or a retry message, with a single
 * confirm command. commandAction decides by command type and mode: OK in mode 5 starts
 * sendPurchaseSms, OK in mode 4 restarts, OK in mode 6 quits, and BACK quits only in mode 5.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class PurchaseForm extends Form implements javax.microedition.lcdui.CommandListener{
    public Main midlet=null;
    public Command exitCommand;
    public Command primaryCommand;
    /**
     * Main sets 4 for a successful purchase, 5 for an expired trial and 6 for a failed purchase.
     */
    public int mode=0;

    public PurchaseForm(Main midlet,int mode){
        super("试玩版到期");

        this.midlet=midlet;

        this.mode=mode;

        String buyLabel = "购买"; String exitLabel = "退出";

        String message = "该游戏试玩已经到期，请选择购买激活本游戏。购买将发送1条短信，每条1.5元。感谢支持！发送不成功不收取任何费用。\n";

        this.append(message);

        // Types 4 and 2 are Command.OK and Command.BACK, the two values commandAction tests for.
        this.primaryCommand = new Command(buyLabel, 4, 0);
        this.exitCommand = new Command(exitLabel, 2, 1);

        this.addCommand(this.primaryCommand ); this.addCommand(this.exitCommand);

        this.setCommandListener(this);
    }

    public PurchaseForm(Main midlet,int mode,boolean flags){
        super("购买游戏");

        this.midlet=midlet;

        this.mode=mode;

        if (flags)
        {
            this.append("感谢你购买正版游戏！若成功购买，您将受到1条短信回复，否则请重新购买！");
        }
        else
        {
            this.append("购买没有成功，请下次再试！");
        }

        this.primaryCommand = new Command("确定", 4, 0);

        this.addCommand(this.primaryCommand);

        this.setCommandListener(this);
    }
       public final void commandAction(Command command, Displayable displayable) {

        int commandType = command.getCommandType();

        if (commandType == 2) {

            if (this.mode == 5)
                this.midlet.quit();
        }

        else if (commandType == 4) {

            if (this.mode == 6) {

                this.midlet.quit();

            } else if (this.mode==4) {

                this.midlet.restart();

            } else {

                this.midlet.sendPurchaseSms();

                // Both commands are removed and the text is replaced, so buy cannot be pressed
                // again while the SMS is sending; the result form from sendPurchaseSms then takes
                // over the screen.
                if (this.primaryCommand != null) {

                    this.removeCommand( this.primaryCommand);

                    this.primaryCommand = null;
                }

                if (this.exitCommand != null) {

                    this.removeCommand(this.exitCommand);

                    this.exitCommand = null;
                }

                String message = "短信发送中，请稍候！";

                this.deleteAll();

                this.append(message);
            }
        }
    }
}
