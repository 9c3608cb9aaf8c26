/*
 * Runs the lobby canvas: a 100 ms timer task calls tick, which acts on the last command the base
 * class flagged as done, keeps polling, feeds the marquee and repaints. Sign-in goes through a
 * registration form only when no user id is stored. After that, each success seen by advance
 * queues the next step, so registration, login and the game list follow one another without input.
 * Choosing a row in enter builds that game's canvas and starts the group, seat and ready chain.
 * The fields shared with the base class (args, table, seatEntries, message) decide what paint
 * shows and which keys act.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import hall2.YellzoneGame;

/**
 * 游戏大厅:注册登录、游戏列表、入座等待,并把游戏画布与服务器连接起来。
 */
public final class GameView extends BaseGameCanvas implements Encoder, CommandListener {
    private YellzoneGame midlet;
    private Display display;
    //大厅自己的定时任务,运行排队的命令
    private TimerTask task;
    /**
     * begun makes only the first start run signIn, so later starts just resume. exiting makes a
     * second exit press quit at once instead of waiting again on the queued logout.
     */
    private boolean begun = false, exiting = false;
    /**
     * Index into table of the highlighted game row; keyPressed wraps it at both ends.
     */
    private int selected = 0;
    private TextField nameField, passField;
    private Command okCommand = new Command("确定", Command.OK, 1),
                    leaveCommand = new Command("离开", Command.BACK, 1),
                    exitCommand = new Command("退出", Command.EXIT, 1);

    public GameView(YellzoneGame midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
        // The server address comes from the MIDlet's application properties, so the codec has it
        // before any command is dispatched.
        codec.server = midlet.getAppProperty("Yellzone-Server");
        addCommand(leaveCommand);
        addCommand(exitCommand);
        setCommandListener(this);
    }

    /**
     * Runs from the constructor and again from startApp: the second call finds the task running.
     * After a pause it resumes the polling and the game's frames.
     */
    public final void start() {
        // A non-null task means the timer already runs it; scheduling again would give two ticks
        // per period.
        if (task != null) {
            return;
        }
        task = new TimerTask() {
            public final void run() {
                tick();
            }
        };
        // First tick after 100 ms, then every 100 ms. pause cancels only this task, so the shared
        // timer can take a new one on resume.
        timer.schedule(task, 100L, 100L);
        setActive(true);
        if (scene != null) {
            scene.resume();
        }
        if (!begun) {
            begun = true;
            signIn();
        }
    }

    public final void pause() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        setActive(false);
        if (scene != null) {
            scene.pause();
        }
    }

    public final void destroy() {
        pause();
        // Timer.cancel is final: nothing can be scheduled on this timer afterwards, so start must
        // not run after destroy.
        timer.cancel();
        if (scene != null) {
            scene.stop();
        }
    }

    //没有保存的用户编号时先注册,否则直接登录
    private void signIn() {
        // An empty stored id means no registration has been saved yet.
        if (user.userId.length() == 0) {
            Form form = new Form("用户注册");
            // Both fields accept at most 8 characters. The form shares this listener, so its OK
            // arrives in commandAction.
            nameField = new TextField("昵称：", "", 8, TextField.ANY);
            passField = new TextField("密码：", "", 8, TextField.PASSWORD);
            form.append(nameField);
            form.append(passField);
            form.addCommand(okCommand);
            form.addCommand(exitCommand);
            form.setCommandListener(this);
            display.setCurrent(form);
        } else {
            dispatch(22, null);
        }
    }

    private void quit() {
        midlet.quit();
    }

    public final void commandAction(Command command, Displayable displayable) {
        // okCommand is added only to the registration form, so nameField and passField are set
        // whenever it fires.
        if (command == okCommand) {
            SaveRecord r = new SaveRecord();
            r.playerName = nameField.getString();
            r.password = passField.getString();
            dispatch(5, r);
            // The hall is shown again at once; the outcome of command 5 appears later through
            // advance and paint.
            display.setCurrent(this);
        } else if (command == leaveCommand) {
            // Leave does nothing until a game was entered and args holds its row. Pending work is
            // reset before 46 is queued.
            if (args != null) {
                resetPending();
                dispatch(46, null);
            }
        } else if (command == exitCommand) {
            // While loaded, the first exit press queues command 0 and quits only once advance sees
            // it succeed. A second press, or an exit before loading, quits at once.
            if (loaded && !exiting) {
                exiting = true;
                dispatch(0, null);
            } else {
                quit();
            }
        }
    }

    private void tick() {
        // dirty and lastCmd are set outside this class. Clearing the flag first means each flagged
        // success drives advance once.
        if (dirty) {
            dirty = false;
            advance(lastCmd);
        }
        // Every tick also dispatches -1. While paused no task exists, so commands queued then wait
        // until start schedules the tick again.
        dispatch(-1, null);
        // A message taken off the queue becomes the bottom-line marquee, white on dark red.
        String text = MessageQueue.getInstance().takeMessageText();
        if (text != null) {
            ScrollText.getInstance().setMarquee(text, 2, 0xffffff, 0x800000);
        }
        // Repaints only while the hall itself is on screen.
        if (isShown()) {
            repaint();
        }
    }

    //命令成功后的下一步
    private void advance(int cmd) {
        // Each case queues the follow-up to a command that just succeeded: 5, 22, 2 after
        // registration; 30, 44, 38, then the seat request after entering a game; 46, 34 after
        // leaving. Other commands end their chain here.
        switch (cmd) {
            case 5:
                UserInfoStore.saveCached();
                dispatch(22, null);
                break;
            case 22:
                dispatch(2, null);
                break;
            case 30:
                dispatch(44, null);
                break;
            case 44:
                dispatch(38, null);
                break;
            case 38:
                // After 38 the seat request goes out and the hall starts waiting; onBegin ends
                // that wait.
                sendCommand(35, "SEATS");
                beginWait();
                break;
            case 46:
                dispatch(34, null);
                break;
            // 0 is queued only by the exit command, so its success ends the program.
            case 0:
                quit();
                break;
            default:
        }
    }

    //进入游戏:为该游戏建立画布,开始轮询,然后进入分组、入座、准备
    private void enter(String row[]) {
        // The polling timer starts only with the first scene. A later game replaces the scene but
        // keeps that timer.
        boolean first = scene == null;
        args = row;
        // With seatEntries cleared, paint shows only the waiting header until the seat list
        // arrives.
        seatEntries = null;
        // Column 3 of the game row picks the canvas: "1" gives the dice game, any other value
        // rock-paper-scissors.
        if (row[3].equals("1")) {
            setScene(new DiceGameCanvas(this, display));
        } else {
            setScene(new RockPaperScissorsCanvas(this, display));
        }
        if (first) {
            startTimer();
        }
        dispatch(30, null);
    }

    protected final void keyPressed(int key) {
        int action = getGameAction(key);
        // Before the game list has loaded, FIRE retries sign-in, which shows the form again or
        // queues another login.
        if (table == null) {
            if (action == FIRE) {
                signIn();
            }
        } else if (args == null) {
            // Row moves work only in the list; once a game is entered the hall ignores keys.
            if (action == UP) {
                // Adding table.length - 1 instead of subtracting one keeps the index non-negative:
                // with 3 rows, 0 moves to 2.
                selected = (selected + table.length - 1) % table.length;
            } else if (action == DOWN) {
                selected = (selected + 1) % table.length;
            } else if (action == FIRE) {
                enter(table[selected]);
            }
        }
        repaint();
    }

    protected final void paint(Graphics g) {
        int width = getWidth(), height = getHeight();
        Font font = Font.getDefaultFont();
        int line = font.getHeight() + 2;
        g.setFont(font);
        g.setColor(0x003366);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        g.drawString("游戏大厅", width >> 1, 2, Graphics.TOP | Graphics.HCENTER);
        StringBuffer text = new StringBuffer();
        // top starts below the title and, in the list view, moves below the last row so the
        // wrapped text leaves the rows visible.
        int top = line + 2;
        if (args != null) {
            text.append(args[1]).append(" 等待开始\n");
            for (int i = 0; seatEntries != null && i < seatEntries.length; i++) {
                text.append(seatEntries[i].nickname).append("  积分").append(seatEntries[i].points).append('\n');
            }
        } else if (table != null) {
            for (int i = 0; i < table.length; i++) {
                if (i == selected) {
                    g.setColor(0xff9900);
                    // Row i sits i + 1 lines below the top, under the title: with a line of 14,
                    // row 0 spans y 16 to 30.
                    g.fillRect(0, line * (i + 1) + 2, width, line);
                }
                g.setColor(0xffffff);
                g.drawString(table[i][1] + "  底分" + table[i][2], 6, line * (i + 1) + 3, Graphics.TOP | Graphics.LEFT);
            }
            top += line * table.length;
        } else {
            text.append(user.userId.length() == 0 ? "请注册" : "正在登录...");
        }
        // The login failure answer "ERROR" stays hidden; any other server message follows the
        // state text.
        if (message != null && !message.equals("ERROR")) {
            text.append(message);
        }
        // The text area stops one line above the bottom, which the marquee fills.
        TextTokenizer.drawWrappedText(text.toString(), g, 0, top, width, height - line - top, 6, 0, false, 0xffffff, font);
        ScrollText.getInstance().paintMarquee(g, 0, height - line, width);
    }

    public final void onBegin() {
        // Runs when the table starts: it ends the seat wait begun in advance and lets the game
        // canvas refresh.
        endWait();
        scene.update();
    }

    public final void onEnd() {
        display.setCurrent(this);
    }

    public final void onCommand(int cmd) {
        repaint();
    }

    public final void exitGame(byte code) {
        // Code 1 adds a disconnect notice; every code returns to the hall.
        if (code == 1) {
            MessageQueue.getInstance().messageText = "连接中断,已退出游戏";
        }
        display.setCurrent(this);
    }

    public final String encode(String value) {
        return encodeText(value);
    }

    public final void setEnabled(boolean flag) {
        setActive(flag);
    }
}
