/*
 * Queues command code and argument pairs and hands them one at a time to a background worker
 * thread, which calls the server through a MessageCodec, stores results in public fields and sets
 * dirty on success. A Timer also polls the server for reply text and routes it. While a command
 * sent with sendCommand is pending, codes 32 and 35 have their entry lists parsed first. END and
 * BEGIN lines call the abstract hooks, NOTICE and HEAR lines go to MessageQueue, and lines that
 * contain the scene's label are passed together to the scene. The static busy flag is shared by
 * dispatch, the worker and the timer, and setScene must be called before any reply lines are
 * routed.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * 游戏画布基类,负责命令的排队分派以及服务器消息的处理。
 * 服务器消息中属于当前控制器的部分交由Controller处理。
 */

public abstract class BaseGameCanvas extends Canvas {
    /**
     * 与服务器通信的编码解码实例
     */
    public MessageCodec codec = new MessageCodec();
    /**
     * Filled by command 2 when the reply has more than four fields, or by command 26.
     */
    public String table[][] = null;
    //是否成功加载分组数据表(true:成功，false:否)
    public boolean loaded = false;

    //用户信息
    public SaveRecord user = UserInfoStore.load();
    /**
     * Set together with stake by commands 30 and 43; each is the server's decimal text parsed and
     * narrowed to a byte.
     */
    public byte mode;
    public byte stake;

    //等待回应标志
    private boolean waiting = false;
    //当前等待回应的命令代号
    private int pendingCmd = -1;
    //最近一次分派的命令代号
    public int lastCmd;

    /**
     * Read by onServerReply for every routed line, so it must already be set through setScene.
     */
    public Controller scene;  //当前的控制器

    /**
     * Created in the constructor; startTimer schedules the polling task on it.
     */
    public Timer timer;

    /**
     * Started in the constructor, so the background thread exists as soon as the canvas is built.
     */
    private Worker worker = null;

    public String names[] = null, args[] = null;
    public String groupRows[][] = null;
    public String rows[][] = null;
    public RoomEntry groupEntries[] = null, seatEntries[] = null;
    public RoomEntry item = null;
    public RoomEntry items[] = null;

    public Image background = null;
    public String infos[] = null;
    public String records[][] = null;
    /*待分派的命令代号及其参数*/
    public Vector queue = new Vector(2);
    //服务器返回的通信信息
    public String message;
    //后台线程处理命令时为true
    public static boolean busy = false;
    public int counter = 0;
    public int offset;
    /**
     * roomData is set by commands 80 and 85, and queryData by command 90.
     */
    public String roomData[], queryData[];
    /*是否读取服务器消息*/
    public boolean active = true;

    //提示音乐
    public Player player = null;
    /**
     * The polling task copies pendingCmd into currentCmd when a reply is awaited, or -1 otherwise;
     * prevCmd is what onCommand receives after each reply read while waiting.
     */
    public int prevCmd, currentCmd;

    /**
     * Second field of the command 2 reply.
     */
    public String token;
    public int flags;
    /**
     * Passed as the first argument of queryRoom and updateRoom.
     */
    public String room;
    //命令执行成功标志
    public boolean dirty = false;
    public long startTime;

    public BaseGameCanvas() {
        // busy is static and so shared by all instances; it is reset here so a new canvas does not
        // inherit a stuck value.
        busy = false;
        timer = new Timer();
        //记录开始时间
        startTime = System.currentTimeMillis();
        worker = new Worker();
        worker.start();
    }

    public final void setScene(Controller controller) {
        // The outgoing scene's stop() runs before it is replaced. The controller must be non-null
        // because its label is read at once.
        if (scene != null) {
            scene.stop();
        }
        scene = controller;
        codec.label = scene.getLabel();
    }

    /**
     * Polls after a 1000 ms delay and then every 6000 ms. Receiving and handling are in separate
     * try blocks, so a failed receive leaves buffer null. Because every exception is caught, the
     * java.util.Timer thread does not die from an exception thrown in the task.
     */
    public final void startTimer() {
        System.out.println("定时启动!!");
        timer.schedule(new TimerTask() {
            public final void run() {
                String buffer = null;
                try {
                    // No poll is made while the worker is running a command.
                    if (!BaseGameCanvas.busy) {
                        // A poll goes ahead only when the MessageQueue clock reads under 10 or
                        // over 1000; calling startTimer on it afterwards restarts that clock.
                        if (MessageQueue.getInstance().elapsedTime() < 10 || MessageQueue.getInstance().elapsedTime() > 1000) {
                            // A snapshot of the pending command, so onServerReply can tell whether
                            // this reply answers command 32 or 35.
                            if (waiting) {
                                currentCmd = pendingCmd;
                            } else {
                                currentCmd = -1;
                            }
                            // With active false, buffer stays null and the tick only restarts the
                            // MessageQueue clock.
                            if (active) {
                                buffer = codec.receive();
                            }
                            MessageQueue.getInstance().startTimer();
                        }
                    }
                } catch (Exception e) {
                }

                try {
                    if (buffer != null) {
                        BaseGameCanvas.this.onServerReply(buffer);
                    }
                } catch (Exception ex) {
                }
            }
        }, 1000L, 6000);
    }

    /**
     * 事件调度处理函数:code小于0时取出队首命令交给后台线程执行,否则将命令加入队列
     */
    public final void dispatch(int code, Object arg) {
        // The queue holds pairs of command code and argument. A negative code pops a pair only when a
        // whole pair is waiting and the worker is not busy; otherwise the command stays queued for
        // a later call.
        if (code < 0) {
            if (queue.size() > 1 && !busy) {
                int cmd = ((Integer) queue.elementAt(0)).intValue();
                Object cmdArg = queue.elementAt(1);
                queue.removeElementAt(0);
                queue.removeElementAt(0);
                lastCmd = cmd;
                // Set here as well as in the worker, so a second pop cannot post over this
                // command before the worker has taken it.
                busy = true;
                worker.post(cmd, cmdArg);
            }
        } else {
            // Each non-negative code appends two elements. For example, dispatch(22, null)
            // followed by dispatch(-1, null) pops 22 and null, sets lastCmd to 22 and posts the
            // login command.
            queue.addElement(new Integer(code));
            queue.addElement(arg);
        }
    }

    //按命令代号调用对应的服务器接口，成功时置dirty
    private final void handleCommand(int cmd, Object obj) {
        // Runs on the worker thread. Each branch keeps the server's result in a field and sets
        // dirty only on success; nothing here clears dirty, and unknown codes do nothing.
        switch (cmd) {
            case 0:
                // Logout clears the same group and table state as command 34.
                if (codec.logout()) {
                    groupRows = null;
                    args = null;
                    rows = null;
                    names = null;
                    user.groupId = null;
                    user.tableId = null;
                    dirty = true;
                }
                break;

            case 2: { //加载分组数据表
                String reply = codec.requestTable(user.stamp);
                if (reply != null) {
                    // For example, a reply split into the five fields a, b, c, d and e gives token
                    // b and is then parsed as a table.
                    String tokens[] = MessageCodec.split(reply, '|');
                    // The second field, when there is one, is the token. The table is parsed only
                    // when there are more than four fields.
                    if (tokens.length > 1) {
                        token = tokens[1];
                    }
                    if (tokens.length > 4 && (table = MessageCodec.toTable(tokens)) != null) {
                        loaded = true;
                    }
                }
                break;
            }

            case 5:  //用户注册
                // Any other argument type leaves a message in MessageQueue instead of calling the
                // server.
                if (obj instanceof SaveRecord) {
                    SaveRecord r = (SaveRecord)obj;
                    String infos[] = codec.register(r);
                    String userId = null;
                    // register returns the new id in element 0 and the server text in element 1;
                    // dirty is set only when an id came back.
                    if (infos != null) {
                        userId = infos[0];
                        message = infos[1];
                    }
                    if (userId != null) {
                        // Each field is written on the object returned by UserInfoStore.load(),
                        // not on the user field.
                        UserInfoStore.load().userId = userId;
                        UserInfoStore.load().playerName = r.playerName;
                        UserInfoStore.load().password = r.password;
                        UserInfoStore.load().url = r.url;
                        UserInfoStore.load().head = r.head;
                        dirty = true;
                    }
                } else {
                    MessageQueue.getInstance().messageText = "命令REG参数错误，参数类型应为User对象";
                }
                break;

            case 18: //用户信息修改
                if (obj instanceof SaveRecord) {
                    if (codec.editUser((SaveRecord)obj)) {
                        // On success the edited record replaces the user field.
                        user = (SaveRecord)obj;
                        dirty = true;
                    }
                } else {
                    MessageQueue.getInstance().messageText = "命令EDIT参数错误，参数类型应为User对象";
                }
                break;

            case 22:
                message = codec.login(user.userId, user.password);
                // dirty is set for any login reply other than the literal text ERROR.
                if (!message.equals("ERROR")) {
                    dirty = true;
                }
                break;
            case 26:
                if ((table = codec.fetchTable()) != null) {
                    dirty = true;
                }
                break;
            case 28:
                if ((rows = codec.fetchRows()) != null) {
                    dirty = true;
                }
                break;
            //获取指定的分组列表
            case 30:
                // args must hold at least four entries: args[0] is the group id, args[2] the stake
                // and args[3] the mode.
                groupRows = codec.fetchGroup(args[0]);
                if (groupRows != null) {
                    user.groupId = args[0];
                    mode = (byte)Integer.parseInt(args[3]);
                    stake = (byte)Integer.parseInt(args[2]);
                    dirty = true;
                }
                break;
            case 32:
                groupEntries = codec.fetchEntries(args[0]);
                if (groupEntries != null) {
                    dirty = true;
                }
                break;
            case 33:
                item = codec.fetchEntry((String)obj);
                if (item != null) {
                    dirty = true;
                    // items is replaced by a one-element array that holds the same entry.
                    items = new RoomEntry[] {item};
                }
                break;
            case 34:
                if (codec.leaveRoom()) {
                    groupRows = null;
                    args = null;
                    rows = null;
                    names = null;
                    user.groupId = null;
                    user.tableId = null;
                    dirty = true;
                }
                break;
            case 35: {
                RoomEntry entries[];
                // The fetch is made only when both the table id and the group id are known.
                if ((user.tableId != null  & user.groupId != null) &&
                    (entries = codec.fetchSeatEntries(user.groupId, user.tableId)) != null) {
                    dirty = true;
                    // The result is copied into a new array, so seatEntries does not hold the
                    // array returned by the codec.
                    seatEntries = new RoomEntry[entries.length];
                    System.arraycopy(entries, 0, seatEntries, 0, entries.length);
                }
                break;
            }
            case 36:
                if (codec.refresh() != null) {
                    dirty = true;
                }
                break;
            case 38:
                if (codec.confirm()) {
                    dirty = true;
                }
                break;
            case 42: //就坐
                if (codec.sitDown(args[0], user.tableId)) {
                    dirty = true;
                    // On success args[0] becomes the user's group id.
                    user.groupId = args[0];
                } else {
                    System.out.println("坐下发生错误!");
                }
                break;
            case 43: {
                String seat[];
                // autoSeat returns the group id, table id, stake and mode in that order, the same
                // index order for stake and mode as command 30 uses in args.
                if ((seat = codec.autoSeat()) != null) {
                    user.groupId = seat[0];
                    user.tableId = seat[1];
                    stake = (byte)Integer.parseInt(seat[2]);
                    mode = (byte)Integer.parseInt(seat[3]);
                    dirty = true;
                }
                break;
            }
            case 44: {
                String seat[];
                if ((seat = codec.joinGroup(args[0])) != null) {
                    user.groupId = seat[0];
                    user.tableId = seat[1];
                    dirty = true;
                }
                break;
            }
            case 46:
                if (codec.standUp()) {
                    dirty = true;
                }
                break;
            //参数以第一个空格分为两部分
            case 47: {
                String sentence = (String)obj;
                // The argument must contain a space: for example, "abc hello there" sends "abc"
                // and "hello there".
                int index = sentence.indexOf(' ');
                if (codec.sendTo(sentence.substring(0, index), sentence.substring(index+1))) {
                    dirty = true;
                }
                break;
            }
            case 48:
                if (codec.send((String)obj)) {
                    dirty = true;
                }
                break;
            case 53:
                if (codec.broadcast((String)obj)) {
                    dirty = true;
                }
                break;
            case 58:
                if (codec.submit((String)obj)) {
                    dirty = true;
                }
                break;
            case 59:
                // Cleared first, so if the fetch throws, the old list does not remain.
                items = null;
                if ((items = codec.fetchItems((String)obj)) != null) {
                    dirty = true;
                }
                break;
            case 60:
                if ((background = codec.fetchImage()) != null) {
                    dirty = true;
                }
                break;
            case 62:
                if ((player = codec.fetchPlayer((String)obj)) != null) {
                    dirty = true;
                }
                break;
            case 65:
                if ((item = codec.findEntry((String)obj)) != null) {
                    dirty = true;
                }
                break;
            case 70:
                // Requests ten records.
                records = codec.fetchRecords(10);
                if (records != null) {
                    dirty = true;
                }
                break;
            case 75:
                if ((infos = codec.fetchList((String)obj)) != null) {
                    dirty = true;
                }
                break;
            case 80:
                // Cleared first for the same reason as items in command 59; commands 85 and 90 do
                // the same.
                roomData = null;
                if ((roomData = codec.queryRoom(room, (String)obj)) != null) dirty = true;
                break;
            case 85:
                roomData = null;
                if ((roomData = codec.updateRoom(room, (String)obj)) != null) dirty = true;
                break;
            case 90:
                queryData = null;
                if ((queryData = codec.query((String)obj)) != null) dirty = true;
                break;
            case 95:
                // Commands 95, 99 and 100 never set dirty.
                background = codec.loadImage((String)obj);
                break;
            case 99:
                codec.report((String)obj);
                break;
            case 100:
                codec.encode((String)obj);
                break;
            default:
                break;
        }
    }

    public final String encodeText(String request) {
        return codec.encode(request);
    }

    /**
     * For command 32 the codec gets the group id, and for command 35 both the group and table ids.
     * Marking the command pending lets the next poll record it in currentCmd.
     */
    public final void sendCommand(int cmd, String action) {
        codec.clearRequest();
        switch (cmd) {
            case 32:
                codec.groupId = user.groupId;
                break;
            case 35:
                codec.groupId = user.groupId;
                codec.tableId = user.tableId;
                break;
            default:
        }
        pendingCmd = cmd;
        waiting = true;
        codec.request(cmd, action);
    }

    /**
     * Drops the pending command completely, so later polls treat replies as unsolicited.
     */
    public final void resetPending() {
        waiting = false;
        pendingCmd = -1;
        codec.clearRequest();
    }

    /**
     * Only the waiting flag changes: pendingCmd is kept, so beginWait makes the next poll report
     * the same command again.
     */
    public final void endWait() {
        codec.stopWaiting();
        waiting = false;  //取消等待回应状态
    }

    public final void beginWait() {
        codec.startWaiting();
        waiting = true;   //设置为等待回应状态
    }

    public final void setActive(boolean open) {
        active = open;
    }

    public final void onServerReply(String message) {
        // The reply is split at the first "OK|". The part before it, with "OK|" added back,
        // becomes the entry list for command 32 or 35. The parameter message, not the field, is
        // then set to the rest. onCommand(prevCmd) runs for every reply read while waiting,
        // whatever the command.
        if (waiting) {
            String tokens[] = MessageCodec.splitAt(message, "OK|", 2);
            switch (currentCmd) {
                case 32:
                    lastCmd = currentCmd;
                    groupEntries = MessageCodec.parseEntries(tokens[0] + "OK|");
                    message = tokens[1];
                    break;
                case 35:
                    lastCmd = currentCmd;
                    seatEntries = MessageCodec.parseEntries(tokens[0] + "OK|");
                    message = tokens[1];
                    break;
                default:
                    break;
            }
            onCommand(prevCmd);
        }
        // Only tokens before the second-to-last one are handled, and only when that token contains
        // OK. For example, with four tokens, tokens[2] must contain OK and tokens 0 and 1 are
        // processed.
        String tokens[] = MessageCodec.split(message, '|');
        int length = tokens.length-2;
        StringBuffer buffer = null;
        if (length > 0 && tokens[length].indexOf("OK") != -1) {
            for (int i = 0; i < length; ++i) {
                // Each line is split into words. The END, BEGIN, NOTICE and HEAR tests come first,
                // so such a line never reaches the scene even if it contains the label.
                String infos[] = MessageCodec.split(tokens[i], ' ');
                int count = infos.length;
                if (infos[0].startsWith("END")) {
                    groupRows = null;
                    rows = null;
                    names = null;
                    args = null;
                    onEnd();
                } else if (infos[0].startsWith("BEGIN")) {
                    onBegin();
                } else if (infos[0].indexOf("NOTICE") != -1) {
                    StringBuffer notice = null;
                    // Words from index 1 on are joined again with single spaces; for example,
                    // "NOTICE a b" gives the text "a b".
                    if (count > 2) {
                        notice = new StringBuffer(infos[1]);
                        for (int j = 2; j < count; ++j) {
                            notice.append(" " + infos[j]);
                        }
                        infos[1] = notice.toString();
                    }
                    MessageQueue.getInstance().enqueue("系统信息:" + infos[1]);
                    System.out.println("NOTICE is used!");
                } else if (infos[0].indexOf("HEAR") != -1) {
                    StringBuffer hear = null;
                    // Words from index 4 on are rejoined as the text. infos[1] chooses the kind,
                    // 0, 1 or 2, infos[3] is put before the text, and any other kind is dropped.
                    if (count > 5) {
                        hear = new StringBuffer(infos[4]);
                        for (int j = 5; j < count; ++j) {
                            hear.append(" " + infos[j]);
                        }
                        infos[4] = hear.toString();
                    }
                    if (infos[1].equals("0")) { //喇叭信息
                        MessageQueue.getInstance().enqueue(infos[3] + "(喇叭信息):" + MessageCodec.decode(infos[4]));
                    } else if (infos[1].equals("1")) { //悄悄话
                        MessageQueue.getInstance().enqueue(infos[3] + "(悄悄话):" + MessageCodec.decode(infos[4]));
                    } else if (infos[1].equals("2")) { //普通信息
                        MessageQueue.getInstance().enqueue(infos[3] + ":" + MessageCodec.decode(infos[4]));
                    }
                } else if (infos[0].indexOf(scene.getLabel()) != -1) {
                    // Matching lines keep their order and each ends with "|", so the scene gets
                    // them all in one queueMessages call.
                    if (buffer == null) {
                        buffer = new StringBuffer(50);
                        buffer.append(tokens[i] + "|");
                    } else {
                        buffer.append(tokens[i] + "|");
                    }
                }
            }
            if (buffer != null) {
                scene.queueMessages(buffer.toString());
            }
        }
    }


   /**
    * run holds this object's monitor except while it is in wait(), so post blocks while a command
    * is executing and completes only once the loop is back in wait(). A command posted between
    * clearing busy and waiting is therefore not lost, because idle is read under the same monitor.
    */
   private final class Worker extends Thread
    {
        private boolean stopped = false;
        private boolean idle = true;
        private int cmd;
        private Object payload;

        public Worker()
        {
        }

        public final synchronized void run()
        {
            while(!stopped)
                if(idle)
                    try
                    {
                        wait();
                    }
                    catch(Exception e)
                    {
                        System.out.println("wait()函数抛出异常！！！");
                        e.printStackTrace();
                    }
                else
                {
                    System.gc();
                    // Set again here although dispatch already set it, so the timer skips polls
                    // for the whole command.
                    busy = true;
                    //处理命令
                    try {
                        handleCommand(cmd, payload);
                    } catch (Exception e) {
                        // A failed command must not end the worker with busy left set.
                        e.printStackTrace();
                    }
                    // Recorded again after completion; dispatch set it once before posting.
                    lastCmd = cmd;
                    busy = false;
                    idle = true;
                }
        }

        public final synchronized void post(int command, Object arg)
        {
            cmd = command;
            payload = arg;
            idle = false;
            notify();
        }
    }

    /**
     * Called for each BEGIN line in a routed reply.
     */
    public abstract void onBegin();
    /**
     * Called for each END line, after group rows, rows, names and args have been cleared.
     */
    public abstract void onEnd();
    /**
     * Receives prevCmd after each reply read while a command is pending.
     */
    public abstract void onCommand(int cmd);
}
