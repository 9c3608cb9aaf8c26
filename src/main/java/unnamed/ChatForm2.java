/*
 * Shows a chat input form whose send command passes non-empty text to the controller's appendChat
 * and returns to the game, while cancel returns without sending.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ChatForm2 extends Form implements CommandListener
{
	private TextField inputField;
	private Command sendCommand;
	private Command cancelCommand;
	private RockPaperScissorsCanvas controller;

	private boolean warned;

	public ChatForm2(RockPaperScissorsCanvas canvas)
	{
		super("聊天界面");
		controller = canvas;
		warned = false;
		// Input is capped at 15 characters.
		inputField = new TextField("请输入聊天信息：", "", 15, TextField.ANY);
		sendCommand = new Command("发送", Command.SCREEN, 1);
		cancelCommand = new Command("取消", Command.BACK, 1);

		this.append(inputField);
		this.addCommand(sendCommand);
		this.addCommand(cancelCommand);
		this.setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if (sendCommand == command)
		{
			if (!inputField.getString().equals(""))
			{
				controller.appendChat(inputField.getString());
				controller.showGame();
			}
			else
			{
				// The warning is appended to the form only the first time, so repeated empty sends
				// don't pile up copies.
				if (!warned)
				{
					this.append("不能发空信息");
					warned = true;
				}
			}
		}
		else
		{
			if (cancelCommand == command)
			{
				controller.showGame();
			}
		}
	}
}
