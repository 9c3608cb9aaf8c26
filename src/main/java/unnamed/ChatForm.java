/*
 * Form that takes one chat line of up to 15 characters and passes it to the owning DiceGameCanvas,
 * then goes back to the game canvas. Cancel goes back without sending.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;


public final class ChatForm extends Form implements CommandListener {
	private DiceGameCanvas    host;
    private boolean    warned;
    private   TextField   inputField;
    private   Command     sendCommand,
                          cancelCommand;

    public ChatForm(DiceGameCanvas canvas){
    	super("聊天界面");
    	host   = canvas;
        warned = false;
        inputField    = new TextField("请输入聊天信息：", "", 15, TextField.ANY);
        sendCommand   = new Command("发送", Command.SCREEN, 1);
        cancelCommand = new Command("取消", Command.BACK,   1);
        append(inputField);
        addCommand(sendCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }
    /**
     * The two commands are matched by identity against the Command objects made in the
     * constructor.
     */
    public final void commandAction(Command action, Displayable displayable) {
    	if (sendCommand == action)
        {
            // An empty line is not sent and the form stays open. The warning text is appended only
            // the first time, because warned stops repeated empty sends from adding more copies.
            if (!inputField.getString().equals(""))
            {
                host.sendChat(inputField.getString());
                host.showGameCanvas();
            } else
            if (!warned){
                warned = true;
                append("不能发空信息");
            }
        }
        else
        if (cancelCommand  == action)
        {
        	host.showGameCanvas();
        }
    }
}
