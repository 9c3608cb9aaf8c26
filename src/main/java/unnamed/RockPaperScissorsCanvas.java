/*
 * Runs one two-seat rock-paper-scissors table on a 176×220 full-screen canvas, for a game host
 * reached through the static Encoder. A thread started by the constructor ticks every
 * frameInterval ms. While state is nonzero and animating is set, each tick applies the last key,
 * handles at most one queued server message and one ticker message, then repaints synchronously;
 * paintScene's draw helpers also advance animation counters and move state forward. Each server
 * request runs on its own short thread, calls host.encode and reads the first field of the
 * '|'-split reply. update() opens a session and exitToHost ends it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Two-seat rock-paper-scissors table driven by a frame loop on its own thread. state selects the
 * screen: 0 inactive, 7 waiting for start, 9 bet dialog, 1 choosing a hand, 2 throws shown, 3 win,
 * 4 loss, 5 draw, 6 continue dialog, 8 help, 10 out of score, 11 rival profile, 12 sound setting.
 * Server data arrives through queueMessages as '|'-separated strings.
 */
public final class RockPaperScissorsCanvas extends Canvas implements Runnable, Controller
{
    /**
     * Loop flag for run(). startThread and update set it and stop() clears it. Once it is false
     * the loop exits and the frame thread ends.
     */
    public boolean running = false;
    /**
     * Milliseconds between frames, shared by every instance because it is static. It is 1000
     * outside a session (initial value and exitToHost) and 125 inside one (update), so every
     * frame-counted timer below runs eight times faster during play.
     */
    private static long frameInterval = 1000L;
    /**
     * Frames counted while idleTimerOn is set. run() leaves the game with exit code 1 when this
     * reaches 720, which at 125 ms per frame is 720 × 125 = 90 000 ms, about 90 seconds of a
     * request still waiting for its reply.
     */
    public int idleTicks = 0;
    public boolean idleTimerOn;
    /**
     * Gates debugLog. With false, every debugLog call prints nothing.
     */
    private static boolean debugEnabled = false;
    /**
     * While true, processMessages leaves server messages queued. openMenu sets it; it is cleared
     * by the menu's -7 key, by leaving help, stats or settings, and by update and resetRoundState.
     */
    private static boolean inputLocked = false;
    /**
     * Translated code of the last key pressed, with 100 meaning none. Only the latest press before
     * a frame is seen, because keyPressed overwrites it and processKey resets it to 100 after one
     * use.
     */
    public int lastKey = 100;
    public boolean keyHeld = false;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int fontHeight = font.getHeight();
    /**
     * Width of one wide glyph in the system font. scrollWidth reserves four of these, plus 20
     * pixels, for the ticker's margins.
     */
    public static int chineseCharWidth = font.charWidth('\u5b57');
    /**
     * Makes the quit request (network action 2) one-shot. The first call sets it, and later calls
     * do nothing until update clears it for the next session.
     */
    private boolean requestSent;
    private byte state = 0;
    /**
     * State to return to from help, stats and settings. Opening the chat panel also records the
     * current state here, and paintChat closes the panel as soon as state no longer matches.
     */
    private byte previousState = -1;
    /**
     * When true, the rival's hand comes from the clock instead of a CQ-HIM message, and several
     * actions skip their request or call exitToHost directly.
     */
    private boolean offline;
    /**
     * Both seats, in the order the server lists them in CQ-BEGIN. myIndex is the local seat and 1
     * - myIndex the rival.
     */
    private PlayerState players[] = new PlayerState[2];
    /**
     * Raw '|'-separated chunks from queueMessages, oldest first. Element 0 is the message being
     * parsed; consumeMessage replaces it with its unread fields or removes it.
     */
    private Vector pendingMessages = new Vector();
    private byte animFrame;
    private short turnCountdown;
    private boolean turnCountdownOn;
    /**
     * Which hand sits in each of the three selection slots (left, centre, right). initRound fills
     * it with 0, 1, 2 and swaps only rotate it, so it stays a permutation during play. The centre
     * slot is the hand thrown on FIRE.
     */
    private byte handSlots[];
    /**
     * Frames since a swap key was pressed. drawHandSelection moves handPhase on when this reaches
     * 1, 2 and 3, and handleMainKey resets it to 0 on each swap key.
     */
    private byte frameCounter;
    private byte blinkFrame;
    private boolean handsActive;
    private boolean swapLeft;
    private boolean swapRight;
    /**
     * Step of the slot-swap animation: 0 at rest, 1 to 3 while rotating, and -1 after the hand is
     * thrown, so no further throw is accepted.
     */
    private byte handPhase;
    /**
     * Frames of the rival-hand spin. Offline it starts at 10 to 26; online it starts at 480, and a
     * CQ-HIM message stops the spin before it runs out.
     */
    private short throwTimer;
    private boolean waitingRivalThrow;
    /**
     * Countdown for the local hand sliding down after a throw: -2 when idle, 10 at the throw. On
     * reaching 0 it becomes -1 and the round moves to state 2.
     */
    private byte startDelay;
    /**
     * Countdown for the rival hand sliding up: -2 when idle, 10 once the rival's hand is known. On
     * reaching 0 it becomes -1 and the result is decided.
     */
    private byte resultDelay;
    /**
     * Frames shown on a win, loss or draw screen. Each of those screens moves on once this passes
     * 12, so they last 13 frames, 13 × 125 = 1625 ms.
     */
    private byte sceneTicks;
    private boolean showMenu;
    private byte menuIndex;
    /**
     * Item ids of the open menu. Each id is also the row of its label in fontImage, and buildMenu
     * replaces the array each time a menu opens.
     */
    private byte menuItems[] = new byte[1];
    private byte menuCount = 1;
    private boolean firstRound;
    /**
     * Set when CQ-HIM delivers the rival's hand, so checkRoundTimeout shows the result instead of
     * quitting. initRound clears it.
     */
    private boolean roundDone;
    /**
     * Wrapped help text. It is built when the help item is chosen and released when help closes.
     */
    public Vector helpLines;
    private int helpScroll;
    /**
     * Number of help lines that fit in 160 pixels. With a 16-pixel font this is 10.
     */
    private byte helpVisibleLines = (byte)(160 / fontHeight);
    private int helpTextWidth = 146;
    /**
     * Bet being typed or offered. appendDigit adds digits, CQ-YOUBET sets it to the rival's offer,
     * and network action 3 sends it.
     */
    private int betAmount;
    /**
     * Counts the CQ-BEGIN messages of this session and is shown as the round number.
     */
    private int roundCount;
    /**
     * Sub-screen of the bet dialog (state 9): 0 typing a bet, 1 waiting (set when CQ-BEGIN's
     * CQ-YOUBET value is not 0), 2 answering an offered amount, 3 waiting after sending a bet.
     */
    private int dialogMode;
    /**
     * Local seat in players. It is chosen on the first CQ-BEGIN of a session by comparing user
     * ids, and resetRoundState returns it to 0.
     */
    private byte myIndex;
    /**
     * playMusic does nothing while this is false.
     */
    private boolean soundOn;
    /**
     * True while the ticker has messages. pumpMessages takes a new one from MessageQueue only when
     * this is false.
     */
    private boolean messageScrolling;
    /**
     * Width of the ticker strip. With 12-pixel glyphs it is 176 - (20 + 48) = 108, and
     * drawMessageTicker centres it, so it starts at x = 34.
     */
    private int scrollWidth = 176 - (20 + 4 * chineseCharWidth);
    /**
     * Offset of the ticker text from the strip's left edge. It starts at the right edge and drops
     * by 5 each frame.
     */
    private int scrollX = scrollWidth;
    /**
     * Passes completed by the current ticker message. A message is dropped after two passes.
     */
    private int scrollLoops;
    /**
     * Messages waiting for the ticker or on it, with element 0 being the one scrolling. It is
     * created on first use.
     */
    private Vector messageQueue;
    /**
     * Overlay drawn by drawQuitDialog: -1 none, 0 a wait notice, 1 a question answered with -6
     * (quit request) or -7 (dismiss).
     */
    private byte dialogState;
    private Image chatTopCap;
    private Image chatTop;
    private Image chatSideCap;
    private Image chatSide;
    /**
     * Numbers of 7-pixel border tiles along the top and along each side of the chat panel,
     * computed by initChat.
     */
    private int chatCols;
    private int chatRows;
    /**
     * Chat panel position. chatY is its bottom edge, and the panel extends chatHeight pixels above
     * it.
     */
    private int chatX;
    private int chatY;
    private int chatWidth;
    private int chatHeight;
    /**
     * The up to five most recent ticker messages, which addChatLine wraps into chatMessages.
     */
    private Vector chatLines;
    /**
     * Whether paintScene draws the chat panel. Key 0 toggles it in most states.
     */
    private boolean chatOpen;
    /**
     * Index of the first wrapped chat line shown.
     */
    private int chatScroll;
    /**
     * Horizontal strip of 24×24 avatars, indexed by headIndex.
     */
    public Image headsImage;
    public Image shine0Image;
    public Image shine1Image;
    public Image shine2Image;
    public Image handImage;
    public Image pointImage;
    public Image round0Image;
    public Image round1Image;
    public Image winImage;
    public Image loseImage;
    public Image softKeysImage;
    public Image fontImage;
    public Image popMenuBarImage;
    public Image backgroundImage;
    public Image pingImage;
    public Image pingBuffer;
    /**
     * Chat form last shown. A new one is made on every openChatMenu, and showGame drops it.
     */
    private ChatForm2 chatMenu;
    /**
     * Static, so it is shared by every canvas and reachable from the request threads through
     * getHost. The constructor sets it.
     */
    private static Encoder host;
    private static Display display;
    /**
     * Static pause flag. While it is false the frame loop keeps timing but neither updates nor
     * repaints.
     */
    private static boolean animating = true;
    /**
     * chatLines wrapped to the panel width, rebuilt in full by addChatLine.
     */
    private Vector chatMessages = new Vector();
    /**
     * Outgoing chat text. appendChat adds to it, and network action 5 sends and removes the part
     * it read.
     */
    private StringBuffer chatBuffer = new StringBuffer();
    /**
     * Last value taken from MessageQueue, or null when the queue was empty.
     */
    private String lastMessage = null;
    /**
     * Outcome of a bet check: -1 none, 0 the local score is too low, 1 the rival's score is too
     * low. drawBetDialog shows a warning line for 0 and for 1.
     */
    private byte betResult = -1;
    /**
     * Set when a bet of 0 or less is confirmed online. appendDigit clears it once the amount is
     * positive.
     */
    private boolean betTooLow = false;
    /**
     * Set by menu item 5 before the STAND request, so that an OK reply exits with code 2 instead
     * of 0.
     */
    private boolean pendingStart = false;
    /**
     * MIDI player created once by startMusic; it is null if that failed.
     */
    private Player bgmPlayer;

    /**
     * Order matters here. The player slots read the profile, the chat images must exist before
     * paintChat, and the frame thread starts last, once every field it reads is set. State stays
     * 0, so the thread only sleeps until update starts a session.
     */
    public RockPaperScissorsCanvas(Encoder encoder, Display disp)
    {
        setFullScreenMode(true);
        startMusic();
        createPlayerSlots();
        host = encoder;
        display = disp;
        chatTop = loadImage("top");
        // chatTopCap is the mirrored 33×19 corner of the tab image. paintChat puts it left of
        // centre and chatTop right of centre, so the tab is symmetric.
        chatTopCap = Image.createImage(chatTop, 0, 0, 33, 19, Sprite.TRANS_MIRROR);
        chatSide = loadImage("bian");
        // chatSideCap is the mirrored 21×7 border strip. paintChat picks 7×7 tiles from it and
        // from chatSide by shifting the image under a 7×7 clip.
        chatSideCap = Image.createImage(chatSide, 0, 0, 21, 7, Sprite.TRANS_MIRROR);
        resetRoundState();
        requestSent = false;
        state = 0;
        // The panel is tall enough for six font lines plus a 7-pixel border at top and bottom,
        // with its bottom edge at y = 200, just above the soft-key bar.
        initChat(176, fontHeight * 6 + 14, 0, 200);
        startThread();
    }

    /**
     * Tile counts round up so the border tiles cover the whole edge. For a 176-pixel width, (176 -
     * 14) / 7 = 23 remainder 1, giving 24 columns; for a 110-pixel height, (110 - 7) / 7 = 14
     * remainder 5, giving 15 rows.
     */
    private void initChat(int width, int height, int x, int y) {
        chatWidth = width;
        chatHeight = height;
        chatCols = (chatWidth - 14) / 7 + ((chatWidth - 14) % 7 == 0 ? 0 : 1);
        chatRows = (chatHeight - 7) / 7 + ((chatHeight - 7) % 7 == 0 ? 0 : 1);
        chatX = x;
        chatY = y;
        chatLines = new Vector();
    }

    /**
     * Keeps only the five newest lines, dropping the oldest first, then joins them with '~' so
     * wrapText starts each on its own row. The whole list is rewrapped to chatWidth - 20 pixels,
     * which leaves 10 pixels on each side and matches the x = chatX + 10 that paintChat draws at.
     */
    private void addChatLine(String line) {
        if (chatLines.size() >= 5) {
            chatLines.removeElementAt(0);
        }
        chatLines.addElement(line);
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < chatLines.size() - 1; i++) {
            buf.append(chatLines.elementAt(i) + "~");
        }
        buf.append(chatLines.elementAt(chatLines.size() - 1));
        chatMessages = wrapText(buf.toString(), chatWidth - 20);
    }

    /**
     * Fills the body, then draws the left and right borders upward from just above chatY, then the
     * top row of tiles and the centred title tab. Last come up to six wrapped lines starting at
     * chatScroll.
     */
    private void paintChat(Graphics g) {
        int ty;
        g.setColor(0x7F8446);
        g.fillRect(chatX, chatY - chatHeight, chatWidth, chatHeight);
        g.setColor(0x1C58);
        g.drawLine(chatX, chatY, chatX + chatWidth, chatY);
        int leftX = chatX;
        int topY = chatY - 7;
        for (int i = 0; i < chatRows; i++) {
            g.setClip(leftX, topY - i * 7, 7, 7);
            g.drawImage(chatSideCap, leftX, topY - i * 7, 20);
        }
        int rightX = chatX + chatWidth - 7;
        // The right border shows columns 14 to 20 of the 21-pixel strip, by drawing the strip 14
        // pixels left of the 7×7 clip.
        for (int i = 0; i < chatRows; i++) {
            g.setClip(rightX, topY - i * 7, 7, 7);
            g.drawImage(chatSide, rightX - 14, topY - i * 7, 20);
        }
        ty = chatY - chatHeight;
        g.setClip(chatX, ty, 7, 7);
        g.drawImage(chatSideCap, chatX - 7, ty, 20);
        int bx = chatX + 7;
        for (int i = 0; i < chatCols; i++) {
            g.setClip(bx + i * 7, ty, 7, 7);
            g.drawImage(chatSide, bx + i * 7, ty, 20);
        }
        bx = chatX + chatWidth - 7;
        g.setClip(bx, ty, 7, 7);
        g.drawImage(chatSide, bx - 7, ty, 20);
        int cx = chatX + (chatWidth >> 1);
        // The tab rises above the panel. Both halves are bottom-anchored, with anchor 40 (BOTTOM |
        // RIGHT) and anchor 36 (BOTTOM | LEFT), at 6 pixels below the panel top.
        ty += 6;
        g.setClip(cx - 33, ty - 19, 33, 19);
        g.drawImage(chatTopCap, cx, ty, 40);
        g.setClip(cx, ty - 19, 33, 19);
        g.drawImage(chatTop, cx, ty, 36);
        g.setClip(0, 0, 176, 220);
        drawOutlinedText("\u804a\u5929\u8bb0\u5f55", cx, ty - 18, g, 17, 0x5A2708, 0xFFFFFF);
        int lineY = ty + 6;
        bx = chatX + 10;
        for (int i = 0; i < 6 && chatScroll + i < chatMessages.size(); i++) {
            g.drawString((String)chatMessages.elementAt(i + chatScroll), bx, lineY + i * fontHeight, 20);
        }

        // Opening the chat copies state into previousState, so a state change while the panel is
        // open closes it on the next paint.
        if (state != previousState) {
            chatOpen = false;
        }
    }

    /**
     * Entry point for outgoing chat text. Text added while an earlier send is running stays in the
     * buffer for that send or for the next one.
     */
    public final void appendChat(String text) {
        chatBuffer.append(text);
        doNetworkAction(5);
    }

    /**
     * Brings the canvas back after the chat form.
     */
    public final void showGame() {
        display.setCurrent(this);
        chatMenu = null;
    }

    private void openChatMenu() {
        chatMenu = new ChatForm2(this);
        display.setCurrent(chatMenu);
    }

    /**
     * Draws the text eight times in the outline colour, at each one-pixel offset around (x, y),
     * then once in the text colour on top, which gives a one-pixel outline.
     */
    private static void drawOutlinedText(String text, int x, int y, Graphics g, int anchor, int outlineColor, int textColor) {
        g.setColor(outlineColor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * The request threads call these around each request, so the 720-frame limit in run() applies
     * to the time a request blocks.
     */
    public final void resetIdleTimer() {
        idleTimerOn = true;
        idleTicks = 0;
    }

    public final void stopIdleTimer() {
        idleTimerOn = false;
    }

    /**
     * Static, so pausing or resuming affects every instance.
     */
    public final void resume() {
        animating = true;
    }

    public final void pause() {
        animating = false;
    }

    /**
     * Codes: 0 sends the local hand (CQ-OUT), 1 continues (CQ-CONT), 2 quits (CQ-QUIT), 3 sends
     * the bet (CQ-BET), 4 stands (STAND), 5 sends chat (TALKTABLE). Each request runs on a new
     * thread, so a blocking encode does not stall the frame loop. The catch covers only starting
     * the thread, and System.gc runs right away, not after the reply.
     */
    private void doNetworkAction(int action) {
        try {
            switch (action) {
                case 2:
                    if (!requestSent) {
                        requestSent = true;
                        new Thread() {
                            public void run() {
                                resetIdleTimer();
                                setDialogState(RockPaperScissorsCanvas.this, (byte)0);
                                String response = getHost().encode("c=CQ-QUIT");
                                String parts[];
                                // CQ-OK leaves with code 0 and any other reply with code 1. The
                                // wait overlay (dialogState 0) stays up until then.
                                if ((parts = splitString(response, '|'))[0].equals("CQ-OK")) {
                                    debugLog("CQ_QUIT CQ_OK.");
                                    exitToHost((byte)0);
                                } else {
                                    debugLog("CQ_QUIT CQ_ERR.");
                                    exitToHost((byte)1);
                                }
                                setDialogState(RockPaperScissorsCanvas.this, (byte)-1);
                                stopIdleTimer();
                            }
                        }
                        .start();
                    }
                    break;

                case 4:
                    new Thread() {
                        public void run() {
                            resetIdleTimer();
                            String str = getHost().encode("c=STAND");
                            String tokens[];
                            if ((tokens = splitString(str, '|'))[0].equals("OK")) {
                                debugLog("STAND OK.");
                                // After menu item 5, an OK reply leaves with code 2; otherwise an
                                // OK reply leaves with code 0 when online. Any other reply turns
                                // the wait overlay into the question overlay (dialogState 1),
                                // whose -6 key sends the quit request.
                                if (isPendingStart(RockPaperScissorsCanvas.this)) {
                                    setPendingStart(RockPaperScissorsCanvas.this, false);
                                    if (getHost() != null) {
                                        exitToHost((byte)2);
                                    }
                                } else if (!isOffline(RockPaperScissorsCanvas.this)) {
                                    exitToHost((byte)0);
                                }
                                setDialogState(RockPaperScissorsCanvas.this, (byte)-1);
                            } else {
                                debugLog((new StringBuffer("STAND ")).append(tokens[0]).append(".").toString());
                                setDialogState(RockPaperScissorsCanvas.this, (byte)1);
                            }
                            stopIdleTimer();
                        }
                    }.start();
                    break;

                case 1:
                    new Thread() {
                        public void run() {
                            resetIdleTimer();
                            String reply = getHost().encode("c=CQ-CONT");
                            String tokens[];
                            // CQ-OK and CQ-ERR only log, and any other first field ends the game
                            // with code 1. The CQ-OUT and CQ-BET replies below follow the same
                            // rule.
                            if ((tokens = splitString(reply, '|'))[0].equals("CQ-OK")) {
                                debugLog("CQ_CONT CQ_OK.");
                            } else if (tokens[0].equals("CQ-ERR")) {
                                debugLog("CQ_CONT CQ_ERR.");
                            } else {
                                exitToHost((byte)1);
                            }
                            stopIdleTimer();
                        }
                    }.start();
                    break;

                case 0:
                    new Thread() {
                        public void run() {
                            resetIdleTimer();
                            // The hand index is appended after '+'. decideRound compares the same
                            // 0 to 2 indices for both seats.
                            String reply = getHost().encode((new StringBuffer("c=CQ-OUT+")).append(getPlayers(RockPaperScissorsCanvas.this)[getMyIndex(RockPaperScissorsCanvas.this)].hand).toString());
                            String tokens[];
                            if ((tokens = splitString(reply, '|'))[0].equals("CQ-OK")) {
                                debugLog("CQ_OUT CQ_OK.");
                            } else if (tokens[0].equals("CQ-ERR")) {
                                debugLog("CQ_OUT CQ_ERR.");
                            } else {
                                exitToHost((byte)1);
                            }
                            stopIdleTimer();
                        }
                    }.start();
                    break;

                case 3:
                    new Thread() {
                        public void run() {
                            resetIdleTimer();
                            String reply = getHost().encode((new StringBuffer("c=CQ-BET+")).append(getBet(RockPaperScissorsCanvas.this)).toString());
                            String tokens[];
                            // CQ-NOT switches the dialog to answer mode with betResult 0. That
                            // draws the not-enough-score line, makes -6 return to bet entry and
                            // makes -7 quit.
                            if ((tokens = splitString(reply, '|'))[0].equals("CQ-OK")) {
                                debugLog("CQ_BET CQ_OK.");
                            } else if (tokens[0].equals("CQ-NOT")) {
                                setDialogMode(RockPaperScissorsCanvas.this, 2);
                                setBetResult(RockPaperScissorsCanvas.this, (byte)0);
                                debugLog("CQ_BET CQ_NOT.");
                            } else if (tokens[0].equals("CQ-ERR")) {
                                debugLog("CQ_BET CQ_ERR.");
                            } else {
                                exitToHost((byte)1);
                            }
                            stopIdleTimer();
                        }
                    }.start();
                    break;

                case 5:
                    new Thread() {
                        public void run() {
                            resetIdleTimer();
                            // The chat buffer's text goes out as one TALKTABLE parameter. Only that
                            // text is taken out of the buffer, before it is sent, whatever the reply.
                            String text = getChatBuffer(RockPaperScissorsCanvas.this).toString();
                            getChatBuffer(RockPaperScissorsCanvas.this).delete(0, text.length());
                            getHost().encode((new StringBuffer("c=TALKTABLE+")).append(MessageCodec.escape(text)).toString());
                            stopIdleTimer();
                        }
                    }.start();
                    break;
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Runs on the event thread and only records the key; the frame thread acts on it.
     */
    public final void keyPressed(int keyCode) {
        lastKey = translateKey(keyCode);
        keyHeld = true;
    }

    /**
     * processKey clears keyHeld itself after every handled key, so this matters only between a
     * press and the next frame.
     */
    public final void keyReleased(int keyCode) {
        keyHeld = false;
    }

    public final void paint(Graphics g) {
        paintScene(g);
    }

    /**
     * Spins with Thread.yield until more than frameInterval ms have passed since the last frame
     * began, runs the frame, then sleeps for what is left minus 10 ms. With 125 ms frames and a 40
     * ms frame, it sleeps 125 - 40 - 10 = 75 ms and yields for the rest. A tick with state 0 or
     * animating off only sleeps, and an exception from a frame ends the loop and the thread.
     */
    public final void run() {
        try {
            long lastFrameStart = 0L;
            while (running) {
                Thread.yield();
                long frameStart;
                if ((frameStart = System.currentTimeMillis()) - lastFrameStart > frameInterval) {
                    if (animating && state != 0) {
                        updateFrame();
                        refreshScreen();
                        if (idleTimerOn) {
                            idleTicks++;
                            if (idleTicks >= 720) {
                                stopIdleTimer();
                                exitToHost((byte)1);
                            }
                        }
                    }
                    // A frame longer than frameInterval - 10 ms gives a zero or negative wait,
                    // which sleepMillis skips.
                    sleepMillis(frameInterval - (System.currentTimeMillis() - frameStart) - 10L);
                    lastFrameStart = frameStart;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startThread() {
        running = true;
        (new Thread(this)).start();
    }

    public final void stop() {
        running = false;
    }

    /**
     * serviceRepaints blocks until paint has run, so the draw helpers' counters advance once per
     * frame, in step with processKey and processMessages.
     */
    private void refreshScreen() {
        repaint();
        serviceRepaints();
    }

    private static void sleepMillis(long ms) {
        if (ms > 0L) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called to enter a session. It first discards anything queued before the first CQ-BEGIN, then
     * resets session fields, loads images, runs initRound and shows the canvas.
     */
    public final void update() {
        for (int i = 0; i < pendingMessages.size(); i++) {
            debugLog((new StringBuffer("show")).append(i).append("=").append(pendingMessages.elementAt(i)).toString());
        }

        while (pendingMessages.size() > 0) {
            String msgParts[] = splitString((String)pendingMessages.elementAt(0), '|');
            debugLog((new StringBuffer()).append(pendingMessages.elementAt(0)).append("delete =").append(msgParts.length).toString());
            int i;
            // Finds the first field containing CQ-BEGIN, without looking at the last field. For
            // "CQ-HIM 1|CQ-BEGIN ...|", i is 1 and the head is rewritten to start at CQ-BEGIN.
            // With no CQ-BEGIN, i ends at the last field and consumeMessage removes the whole
            // chunk. A head already starting with CQ-BEGIN, or one with a single field, stops the
            // loop.
            for (i = 0; i < msgParts.length - 1 && msgParts[i].indexOf("CQ-BEGIN") == -1; i++);
            if (i == 0) {
                break;
            }
            consumeMessage(msgParts, i);
        }
        requestSent = false;
        state = 7;
        frameInterval = 125L;
        inputLocked = false;
        running = true;
        chatOpen = false;
        lastKey = 100;
        loadGameImages();
        initRound();
        debugLog("\u6e38\u620f\u5f00\u59cb.");
        display.setCurrent(this);
    }

    /**
     * Digits, star, pound and the raw codes -6 and -7 pass through unchanged; every other key
     * becomes its game action. A digit key therefore never becomes UP, DOWN or FIRE, which is why
     * handlers list both forms. The handlers pair -6 with the label drawn at the bottom left and
     * -7 with the one at the bottom right.
     */
    private int translateKey(int keyCode) {
        switch (keyCode) {
        case -7:
        case -6:
        case KEY_POUND:
        case KEY_STAR:
        case KEY_NUM0:
        case KEY_NUM1:
        case KEY_NUM2:
        case KEY_NUM3:
        case KEY_NUM4:
        case KEY_NUM5:
        case KEY_NUM6:
        case KEY_NUM7:
        case KEY_NUM8:
        case KEY_NUM9:
            return keyCode;
        default:
            return getGameAction(keyCode);
        }
    }

    public static void debugLog(String msg) {
        if (debugEnabled) {
            System.out.println(msg);
        }
    }

    /**
     * Full reset, used at construction and by exitToHost. It also returns myIndex to 0, clears
     * firstRound so the next CQ-BEGIN picks the seat again, turns sound off and hides every
     * overlay. handSlots is replaced with a zeroed array that initRound refills.
     */
    private void resetRoundState() {
        handSlots = new byte[3];
        roundCount = 0;
        animFrame = 0;
        frameCounter = 0;
        blinkFrame = 0;
        throwTimer = 0;
        sceneTicks = 0;
        menuIndex = 0;
        myIndex = 0;
        handPhase = 0;
        scrollLoops = 0;
        scrollX = scrollWidth;
        messageScrolling = false;
        handsActive = false;
        swapLeft = false;
        swapRight = false;
        waitingRivalThrow = false;
        turnCountdownOn = false;
        showMenu = false;
        firstRound = false;
        offline = false;
        soundOn = false;
        inputLocked = false;
        chatOpen = false;
        dialogState = -1;
    }

    /**
     * Runs once per session from update. releaseImages, called by exitToHost, replaces these
     * images.
     */
    private void loadGameImages() {
        headsImage = loadImage("heads");
        shine0Image = loadImage("gamecq/shine0");
        shine1Image = loadImage("gamecq/shine1");
        shine2Image = loadImage("gamecq/shine2");
        handImage = loadImage("gamecq/hand");
        pointImage = loadImage("gamecq/point");
        round0Image = loadImage("gamecq/round0");
        round1Image = loadImage("gamecq/round1");
        winImage = loadImage("gamecq/win");
        loseImage = loadImage("gamecq/lose");
        loadImage("hands");
        fontImage = loadImage("gamecq/font");
        softKeysImage = loadImage("softkeymenus");
        popMenuBarImage = loadImage("popmenusbar");
        pingImage = loadImage("gamecq/ping");
        // pingBuffer is the mirrored ping. drawDeuce draws it right-anchored and the original
        // left-anchored at the same x, forming one symmetric badge.
        pingBuffer = Image.createImage(pingImage, 0, 0, pingImage.getWidth(), pingImage.getHeight(), Sprite.TRANS_MIRROR);
        Image sourceImage = loadImage("gamecq/bg");
        // The background image is 176 pixels wide. The source is drawn at x 0 and its mirror right
        // after it, so the pair covers twice the source width.
        backgroundImage = Image.createImage(176, sourceImage.getHeight());
        Graphics g = backgroundImage.getGraphics();
        g.drawImage(sourceImage, 0, 0, 20);
        // Right half is the mirrored left half
        sourceImage = Image.createImage(sourceImage, 0, 0, sourceImage.getWidth(), sourceImage.getHeight(), Sprite.TRANS_MIRROR);
        g.drawImage(sourceImage, sourceImage.getWidth(), 0, 20);
        System.gc();
    }

    /**
     * Swaps each image for a 1×1 one rather than null, so a paint that still runs after exit has a
     * non-null image to draw.
     */
    private void releaseImages() {
        try {
            pingImage = Image.createImage(1, 1);
            pingBuffer = Image.createImage(1, 1);
            headsImage = Image.createImage(1, 1);
            shine0Image = Image.createImage(1, 1);
            shine1Image = Image.createImage(1, 1);
            shine2Image = Image.createImage(1, 1);
            handImage = Image.createImage(1, 1);
            pointImage = Image.createImage(1, 1);
            round0Image = Image.createImage(1, 1);
            round1Image = Image.createImage(1, 1);
            winImage = Image.createImage(1, 1);
            loseImage = Image.createImage(1, 1);
            Image.createImage(1, 1);
            fontImage = Image.createImage(1, 1);
            popMenuBarImage = Image.createImage(1, 1);
            backgroundImage = Image.createImage(1, 1);
        } catch (Exception exception) {
        }
        System.gc();
    }

    /**
     * Every profile read and write in this class goes through this call.
     */
    public static SaveRecord getProfile() {
        return UserInfoStore.load();
    }

    /**
     * Ends the session. Setting state to 0 stops frame updates at once; then the chat history is
     * cleared, frames slow to 1000 ms and images are released. The per-round reset and
     * host.exitGame run only when host is set. This class passes code 1 on failed replies and the
     * idle limit, code 2 on the STAND and menu item 5 path, and code 0 otherwise.
     */
    public final void exitToHost(byte exitCode) {
        state = 0;
        if (chatLines != null) {
            chatLines.removeAllElements();
        }
        if (chatMessages != null) {
            chatMessages.removeAllElements();
        }
        frameInterval = 1000L;
        releaseImages();
        firstRound = false;
        if (host != null) {
            resetRoundState();
            host.exitGame(exitCode);
        }
    }

    /**
     * Runs in the constructor before host and display are set. PlayerState reads only the profile.
     */
    private void createPlayerSlots() {
        for (int i = 0; i < 2; i++) {
            players[i] = new PlayerState();
        }

    }

    /**
     * Resets one round. Both slide countdowns go to -2, so no throw animation runs; the bet and
     * dialog mode return to 0; handSlots becomes 0, 1, 2 with hand 1 in the centre. Online it sets
     * state 7, so the next round waits for a CQ-BEGIN, and drawDeuce overrides that with state 1
     * to replay at once.
     */
    private void initRound() {
        idleTimerOn = false;
        // soundOn mirrors the profile's soundOn flag, and handleSettingsKey writes it back.
        soundOn = getProfile().soundOn;
        roundDone = false;
        startDelay = -2;
        resultDelay = -2;
        turnCountdownOn = false;
        handsActive = true;
        handPhase = 0;
        betAmount = 0;
        dialogMode = 0;
        if (!offline) {
            state = 7;
        }
        for (int i = 0; i < 3; i++) {
            handSlots[i] = (byte)i;
        }
    }

    /**
     * Runs when the turn countdown reaches 0. Running out of time while choosing a hand or in the
     * bet dialog sends the quit request. After the throw, it shows the result if the rival's hand
     * has arrived and otherwise quits too. Other states do nothing.
     */
    private void checkRoundTimeout() {
        switch (state) {
        case 1:
            doNetworkAction(2);
            return;

        case 2:
            if (roundDone) {
                waitingRivalThrow = false;
                resultDelay = 10;
            } else {
                doNetworkAction(2);
            }
            return;

        case 9:
            doNetworkAction(2);
            return;
        }
    }

    /**
     * Handles at most one server message per frame. Only when no message is scrolling does it take
     * a new one from MessageQueue, which also goes into the chat history.
     */
    private void pumpMessages() {
        processMessages();
        if (!messageScrolling) {
            lastMessage = MessageQueue.getInstance().dequeue();
            if (lastMessage != null) {
                if (messageQueue == null) {
                    messageQueue = new Vector();
                }
                messageQueue.addElement(lastMessage);
                addChatLine(lastMessage);
                messageScrolling = true;
            }
        }
    }

    /**
     * 420 frames. drawCountdown shows turnCountdown / 7, so the label starts at 60 and drops by
     * one every 7 frames.
     */
    private void startTurnTimer() {
        turnCountdown = 420;
        turnCountdownOn = true;
    }

    /**
     * Turns the countdown off. The value -1 matches neither of drawCountdown's branches, so it
     * cannot fire.
     */
    private void stopTurnTimer() {
        turnCountdown = -1;
        turnCountdownOn = false;
    }

    /**
     * Also sets inputLocked, so server messages wait while the menu is open.
     */
    private void openMenu(byte menuId) {
        showMenu = true;
        inputLocked = true;
        buildMenu(menuId);
    }

    /**
     * Callers pass only 1, 2, 3 or 7. Each of these yields a non-empty list, which menuCount and
     * drawMenu rely on.
     */
    private void buildMenu(byte menuId) {
        menuItems = null;
        switch (menuId) {
        case 1:
        case 2:
        case 3:
            byte defaultMenu[] = {0, 3, 2, 4};
            menuItems = new byte[defaultMenu.length];
            System.arraycopy(defaultMenu, 0, menuItems, 0, defaultMenu.length);
            break;

        case 7:
            byte menu7[] = {0, 1, 4, 5};
            menuItems = new byte[menu7.length];
            System.arraycopy(menu7, 0, menuItems, 0, menu7.length);
            break;
        }
        menuCount = (byte)menuItems.length;
        System.gc();
    }

    private void closeMenu() {
        showMenu = false;
    }

    // Splits on '~' and wraps lines wider than maxWidth
    private static Vector wrapText(String text, int maxWidth) {
        // Widens each row one character at a time and, once the row is wider than maxWidth, steps
        // back one character. With 12-pixel characters and maxWidth 146, 12 characters measure 144
        // and 13 measure 156, so rows hold 12. A '~' ends a row and is skipped, and a '~' at the
        // very end adds no empty row.
        Vector seg = new Vector();
        for(int i = 0, len = text.length(); i < len;) {
            int j;
            for(j = i; j < len && text.charAt(j) != '~'; j++)
                if(font.stringWidth(text.substring(i, j)) > maxWidth) {
                    j--;
                    break;
                }

            seg.addElement(text.substring(i, j));
            i = j;
            if(j < len && text.charAt(i) == '~')
                i++;
        }

        return seg;
    }

    /**
     * Input is applied before server messages, so a key pressed in the same frame as a
     * message-driven state change acts on the old state.
     */
    private void updateFrame() {
        processKey();
        pumpMessages();
    }

    /**
     * Chooses the screen by state, then draws the menu, the quit overlay and the chat panel on top
     * in every state. Several draw helpers also count frames and change state, so painting is part
     * of the game logic. States not listed, such as 0, draw only those overlays.
     */
    private void paintScene(Graphics g) {
        g.setFont(font);
        switch (state) {
            case 7:
                drawBackground(g);
                drawWaitStart(g);
                drawSoftKeys(g, (byte)1, (byte)7);
                drawMessageTicker(g);
                break;

            case 1:
                drawBackground(g);
                drawShine(g);
                drawRoundScore(g);
                drawHandSelection(g);
                drawPlayerThrow(g);
                drawSoftKeys(g, (byte)1, (byte)7);
                drawCountdown(g);
                drawMessageTicker(g);
                break;

            case 2:
                drawBackground(g);
                drawRoundScore(g);
                drawPlayerThrow(g);
                drawRivalThrow(g);
                drawRivalResult(g);
                drawSoftKeys(g, (byte)1, (byte)7);
                drawCountdown(g);
                drawMessageTicker(g);
                break;

            case 4:
                drawBackground(g);
                drawLoseAnim(g);
                drawSoftKeys(g, (byte)1, (byte)7);
                drawMessageTicker(g);
                break;

            case 3:
                drawBackground(g);
                drawWinAnim(g);
                drawSoftKeys(g, (byte)1, (byte)7);
                drawMessageTicker(g);
                break;

            case 5:
                drawBackground(g);
                drawDeuce(g);
                drawSoftKeys(g, (byte)1, (byte)7);
                drawMessageTicker(g);
                break;

            case 6:
                drawBackground(g);
                drawContinueDialog(g);
                break;

            case 8:
                drawHelp(g);
                break;

            case 11:
                drawStatsScreen(g);
                break;

            case 10:
                drawBackground(g);
                drawLoseDialog(g);
                break;

            case 9:
                drawBackground(g);
                drawBetDialog(g);
                drawCountdown(g);
                drawMessageTicker(g);
                break;

            case 12:
                drawSoundMenu(g);
                break;
        }
        drawMenu(g);
        drawQuitDialog(g);
        if(chatOpen) {
            paintChat(g);
        }
    }

    /**
     * A filled rectangle framed by one black outline and two darker nested outlines.
     */
    private static void drawPanel(Graphics g, int x, int y, int width, int height) {
        g.setColor(235, 97, 0);
        g.fillRect(x, y, width, height);
        g.setColor(0, 0, 0);
        g.drawRect(x, y, width, height);
        g.setColor(161, 34, 0);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(125, 0, 0);
        g.drawRect(x + 2, y + 2, width - 4, height - 4);
    }

    /**
     * softKeysImage is a column of 12-pixel-high labels. Index n shows by drawing the image 12 × n
     * pixels higher under a 25×12 clip, so index 7 puts the image's top at 204 - 84 = 120. An
     * index of -1 leaves that side empty.
     */
    private void drawSoftKeys(Graphics g, byte leftIndex, byte rightIndex) {
        drawPanel(g, 0, 200, 176, 20);
        if(leftIndex != -1) {
            g.setClip(5, 204, 25, 12);
            g.drawImage(softKeysImage, 5, 204 - 12 * leftIndex, 20);
        }
        if(rightIndex != -1) {
            g.setClip(146, 204, 25, 12);
            g.drawImage(softKeysImage, 146, 204 - 12 * rightIndex, 20);
        }
        g.setClip(0, 0, 176, 220);
    }

    private void drawBackground(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 20);
    }

    /**
     * Loads "/name.png" from the resources. On failure it logs and returns a 1×1 image, or null if
     * even that cannot be made.
     */
    private Image loadImage(String name) {
        try {
            return Image.createImage((new StringBuffer("/")).append(name).append(".png").toString());
        } catch(Exception e) {
            debugLog((new StringBuffer("ERR IMAGE:")).append(name).toString());
            try {
                return Image.createImage(1, 1);
            }
            catch(Exception e1) {
                return null;
            }
        }
    }

    /**
     * The label drawn bottom-left (anchor 36) belongs to -6, which toggles sound; the one
     * bottom-right (anchor 40) belongs to -7, which returns.
     */
    private void drawSoundMenu(Graphics g) {
        drawPanel(g, 0, 136, 176, 84);
        drawRoundedPanel(g, 0, 136, 176, 84);
        g.setColor(125, 0, 0);
        g.drawString((new StringBuffer("\u97f3\u6548\uff1a")).append(soundOn ? "\u5f00" : "\u5173").toString(), 88, 136 + fontHeight, 17);
        g.drawString("\u4fee\u6539", 9, 215, 36);
        g.drawString("\u8fd4\u56de", 167, 215, 40);
    }

    /**
     * Draws nothing when dialogState is -1. For 0 it draws one line with no key labels; for 1 it
     * draws two lines plus labels for the -6 and -7 keys that processKey handles.
     */
    private void drawQuitDialog(Graphics g) {
        if(dialogState == -1) {
            return;
        }
        drawPanel(g, 0, 136, 176, 84);
        drawRoundedPanel(g, 0, 136, 176, 84);
        g.setColor(125, 0, 0);
        if(dialogState == 0) {
            g.drawString("\u8bf7\u7a0d\u7b49...", 88, 136 + fontHeight, 17);
        } else if(dialogState == 1) {
            g.drawString("\u6b63\u7b49\u5f85\u6e38\u620f\u5f00\u59cb\uff0c", 88, 136 + fontHeight, 17);
            g.drawString("\u786e\u5b9a\u9000\u51fa\u5417?", 88, 136 + (fontHeight << 1), 17);
            g.drawString("\u786e\u5b9a", 9, 215, 36);
            g.drawString("\u8fd4\u56de", 167, 215, 40);
        }
    }

    /**
     * Scrolls messageQueue's first entry 5 pixels per frame inside a centred strip at the bottom
     * edge. Once the text's right end has passed the strip's left edge (width + scrollX <= 0), it
     * restarts from the right. After the second pass the entry is removed, and an empty queue ends
     * scrolling so pumpMessages can take the next message.
     */
    private void drawMessageTicker(Graphics g) {
        if(messageScrolling) {
            // Parsed as (176 - scrollWidth) >> 1, because '-' binds tighter than '>>'.
            int x = 176 - scrollWidth >> 1;
            int msgWidth = font.stringWidth((String)messageQueue.elementAt(0));
            g.setClip(x, 200, scrollWidth, 20);
            g.setColor(255, 255, 255);
            g.fillRoundRect(x, 220 - (fontHeight - 2), scrollWidth, fontHeight - 2, 6, 6);
            g.setColor(0);
            // Anchor 68 is BASELINE | LEFT, so the text's baseline sits on y = 220.
            g.drawString((String)messageQueue.elementAt(0), x + scrollX, 220, 68);
            if(msgWidth + scrollX > 0) {
                scrollX -= 5;
            }
            else {
                scrollX = scrollWidth;
                scrollLoops++;
                if(scrollLoops >= 2) {
                    scrollLoops = 0;
                    messageQueue.removeElementAt(0);
                    if(messageQueue.size() <= 0) {
                        messageScrolling = false;
                    }
                }
            }
            g.setClip(0, 0, 176, 220);
        }
    }

    /**
     * Shows the rival seat (1 - myIndex) under headers 0 to 5 of GameTexts.profileHeaders.
     */
    private void drawStatsScreen(Graphics g) {
        drawPanel(g, 0, 0, 176, 220);
        drawRoundedPanel(g, 0, 0, 176, 220);
        g.setColor(125, 0, 0);
        // Parsed as (220 - rows × fontHeight) >> 1. With 6 rows of 16 pixels that is (220 - 96) /
        // 2 = 62.
        int startY = 220 - GameTexts.profileHeaders.length * fontHeight >> 1;
        
        g.drawString((new StringBuffer(String.valueOf(GameTexts.profileHeaders[0]))).append("\uff1a").append(players[1 - myIndex].userId).toString(), 7, startY, 20);
        g.drawString((new StringBuffer(String.valueOf(GameTexts.profileHeaders[1]))).append("\uff1a").append(players[1 - myIndex].nickname).toString(), 7, startY + 1 * fontHeight, 20);
        g.drawString((new StringBuffer(String.valueOf(GameTexts.profileHeaders[2]))).append("\uff1a").append(players[1 - myIndex].gender).toString(), 7, startY + 2 * fontHeight, 20);
        g.drawString((new StringBuffer(String.valueOf(GameTexts.profileHeaders[3]))).append("\uff1a").append(players[1 - myIndex].region).toString(), 7, startY + 3 * fontHeight, 20);
        g.drawString((new StringBuffer(String.valueOf(GameTexts.profileHeaders[4]))).append("\uff1a").append(players[1 - myIndex].winRate).append("%").toString(), 7, startY + 4 * fontHeight, 20);
        g.drawString((new StringBuffer(String.valueOf(GameTexts.profileHeaders[5]))).append("\uff1a").append(players[1 - myIndex].scoreText).toString(), 7, startY + 5 * fontHeight, 20);
        g.drawString("\u8fd4\u56de", 167, 215, 40);
    }

    /**
     * Only a left label is drawn, matching handleOutOfScoreKey, which reacts only to -6.
     */
    private void drawLoseDialog(Graphics g) {
        drawPanel(g, 0, 136, 176, 84);
        drawRoundedPanel(g, 0, 136, 176, 84);
        g.setColor(125, 0, 0);
        g.drawString("\u8f93\u5149\u4e86\uff0c\u8fd4\u56de\u5927\u5385!", 88, 136 + fontHeight, 17);
        g.drawString("\u786e\u5b9a", 9, 215, 36);
    }

    /**
     * Mode 0 shows the amount typed so far with a cursor, nothing when it is 0, plus a warning
     * line for betTooLow or betResult. Mode 2 shows the offered amount, and its key labels change
     * while betResult is set. Modes 1 and 3 show a wait text; -6 sends the quit request and -7
     * opens chat.
     */
    private void drawBetDialog(Graphics g) {
        drawPanel(g, 0, 136, 176, 84);
        drawRoundedPanel(g, 0, 136, 176, 84);
        g.setColor(125, 0, 0);
        switch (dialogMode) {
        case 0:
            int baseY = 136 + fontHeight;
            if (betAmount == 0)
                g.drawString((new StringBuffer(String.valueOf(GameTexts.promptInput))).append("_").toString(), 88, baseY, 17);
            else
                g.drawString((new StringBuffer(String.valueOf(GameTexts.promptInput))).append(betAmount).append("_").toString(), 88, baseY, 17);
            if(betTooLow)
                g.drawString("\u8bf7\u60a8\u538b\u5206", 88, baseY + fontHeight, 17);
            if(betResult == 0)
                g.drawString("\u60a8\u7684\u5206\u6570\u4e0d\u591f", 88, baseY + fontHeight, 17);
            else if(betResult == 1)
                g.drawString("\u5bf9\u5bb6\u5206\u6570\u4e0d\u591f", 88, baseY + fontHeight, 17);
            g.drawString("\u786e\u5b9a", 9, 215, 36);
            g.drawString("\u64a4\u6d88", 167, 215, 40);
            break;

        case 1:
            g.drawString(GameTexts.waitingText, 88, 136 + fontHeight, 17);
            g.drawString("\u8fd4\u56de", 9, 215, 36);
            g.drawString("\u804a\u5929", 167, 215, 40);
            break;

        case 2:
            baseY = 136 + fontHeight;
            g.drawString((new StringBuffer(String.valueOf(GameTexts.agreeText))).append(betAmount).append(GameTexts.pointsQuestionText).toString(), 88, baseY, 17);
            if(betResult == 0) {
                g.drawString("\u60a8\u7684\u5206\u6570\u4e0d\u591f", 88, baseY + fontHeight, 17);
                g.drawString("\u786e\u5b9a", 9, 215, 36);
                g.drawString("\u8fd4\u56de", 167, 215, 40);
            } else {
                g.drawString("\u540c\u610f", 9, 215, 36);
                g.drawString("\u62d2\u7edd", 167, 215, 40);
            }
            break;

        case 3:
            g.drawString(GameTexts.pleaseWaitText, 88, 136 + fontHeight, 17);
            g.drawString("\u8fd4\u56de", 9, 215, 36);
            g.drawString("\u804a\u5929", 167, 215, 40);
            break;
        }
    }

    /**
     * Draws the local avatar and name and a centred notice box. The notice line sits at (220 -
     * fontHeight) >> 1.
     */
    private void drawWaitStart(Graphics g) {
        drawAvatar(g, players[myIndex].headIndex, 0, 176);
        g.setColor(0xffffff);
        g.drawString(players[myIndex].nickname, 25, 176, 20);
        g.setColor(255, 239, 250);
        g.fillRoundRect(16, 88, 144, 44, 10, 10);
        g.setColor(255, 160, 160);
        g.drawRoundRect(16, 88, 144, 44, 10, 10);
        g.setColor(125, 0, 0);
        g.drawString("\u7b49\u5f85\u5f00\u59cb(1/2)", 88, 220 - fontHeight >> 1, 17);
    }

    /**
     * Draws the local seat along the bottom (avatar at y 176) and the rival along the top. The bet
     * line is drawn only online.
     */
    private void drawRoundScore(Graphics g) {
        drawAvatar(g, players[myIndex].headIndex, 0, 176);
        g.setColor(0xffffff);
        g.drawString(players[myIndex].nickname, 40, 175, 36);
        g.drawString((new StringBuffer("\u7b2c")).append(roundCount).append("\u5c40").toString(), 0, 176, 36);
        g.drawString((new StringBuffer("\u80dc\u7387")).append(players[myIndex].winRate).append("%").toString(), 174, 195, 40);
        g.drawString((new StringBuffer("\u603b\u5206")).append(players[myIndex].scoreText).toString(), 25, 195, 36);
        if (!offline) {
            g.drawString((new StringBuffer("\u538b\u5206:")).append(players[myIndex].bet).toString(), 174, 175, 40);
        }
        drawAvatar(g, players[1 - myIndex].headIndex, 0, 0);
        g.setColor(0xffffff);
        g.drawString(players[1 - myIndex].nickname, 25, 5, 20);
        g.drawString((new StringBuffer("\u80dc\u7387")).append(players[1 - myIndex].winRate).append("%").toString(), 174, 0, 24);
    }

    /**
     * Shows cell headIndex of headsImage by shifting the strip left by headIndex × 24 under a
     * 24×24 clip; index 3 shifts it 72 pixels.
     */
    private void drawAvatar(Graphics g, int headIndex, int x, int y) {
        g.setClip(x, y, 24, 24);
        g.drawImage(headsImage, x - headIndex * 24, y, 20);
        g.setClip(0, 0, 176, 220);
    }

    /**
     * animFrame cycles 0, 1, 2, one step per paint. One sparkle is cut from shine2Image at a fixed
     * spot. The other comes from shine0Image at the position listed for that frame, moving from
     * (19, 84) to (8, 117).
     */
    private void drawShine(Graphics g) {
        animFrame++;
        if(animFrame > 2) {
            animFrame = 0;
        }
        g.setClip(0, 130, 39, 33);
        g.drawImage(shine2Image, 0 - animFrame * 39, 130, 20);
        int offsetX[] = {
            19, 14, 8
        };
        int offsetY[] = {
            84, 98, 117
        };
        g.setClip(offsetX[animFrame], offsetY[animFrame], 17, 14);
        g.drawImage(shine0Image, offsetX[animFrame] - animFrame * 17, offsetY[animFrame], 20);
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Counts down during paint, one tick per frame. On the frame it reaches 0 it turns itself off
     * and calls checkRoundTimeout. The label is turnCountdown / 7 truncated, so 420 shows 60 and 6
     * shows 0.
     */
    private void drawCountdown(Graphics g) {
        if(turnCountdownOn) {
            if (turnCountdown > 0) {
                turnCountdown--;
            } else if(turnCountdown == 0) {
                stopTurnTimer();
                checkRoundTimeout();
            }
            String countdownText = (new StringBuffer(String.valueOf(turnCountdown / 7))).append("\u79d2").toString();
            g.setColor(15991878);
            g.drawString(countdownText, 88, 2, 17);
        }
    }

    /**
     * Animates a swap over four frames after a swap key. Frame 1 draws the rest pose and enters
     * phase 1, frames 2 and 3 draw the two middle poses, and frame 4 rotates handSlots, clears the
     * flag and plays music. A left rotation turns [0, 1, 2] into [2, 0, 1]; a right one turns it
     * into [1, 2, 0]. FIRE is accepted only in phase 0, so a throw waits for the rotation to end.
     */
    private void drawHandSelection(Graphics g) {
        if (!handsActive)
            return;
        if (swapLeft || swapRight) {
            frameCounter++;
        }
        switch (handPhase) {
        case 0:
            drawHand(g, 28, 20, handSlots[0], false);
            drawHand(g, 66, 75, handSlots[1], true);
            drawHand(g, 103, 20, handSlots[2], false);
            if (frameCounter >= 1) {
                handPhase = 1;
            }
            break;

        case 1:
            if (swapLeft) {
                drawHand(g, 33, 40, handSlots[0], false);
                drawHand(g, 88, 70, handSlots[1], false);
                drawHand(g, 91, 5, handSlots[2], false);
            } else if (swapRight) {
                drawHand(g, 47, 5, handSlots[0], false);
                drawHand(g, 48, 70, handSlots[1], false);
                drawHand(g, 108, 40, handSlots[2], false);
            }
            if (frameCounter >= 2) {
                handPhase = 2;
            }
            break;

        case 2:
            if (swapLeft) {
                drawHand(g, 51, 55, handSlots[0], false);
                drawHand(g, 90, 54, handSlots[1], false);
                drawHand(g, 69, 20, handSlots[2], false);
            } else if (swapRight) {
                drawHand(g, 66, 19, handSlots[0], false);
                drawHand(g, 51, 54, handSlots[1], false);
                drawHand(g, 88, 54, handSlots[2], false);
            }
            if (frameCounter >= 3) {
                handPhase = 3;
            }
            break;

        case 3:
            if (frameCounter >= 3) {
                if (swapLeft) {
                    byte temp = handSlots[2];
                    handSlots[2] = handSlots[1];
                    handSlots[1] = handSlots[0];
                    handSlots[0] = temp;
                    swapLeft = false;
                } else if (swapRight) {
                    byte temp = handSlots[0];
                    handSlots[0] = handSlots[1];
                    handSlots[1] = handSlots[2];
                    handSlots[2] = temp;
                    swapRight = false;
                }
                handPhase = 0;
                frameCounter = 0;
                playMusic();
            }
            drawHand(g, 28, 20, handSlots[0], false);
            drawHand(g, 66, 75, handSlots[1], false);
            drawHand(g, 103, 20, handSlots[2], false);
            break;
        }
        drawCursor(g);
    }

    /**
     * Slot value 0 is drawn from image column 1, value 1 from column 0 and value 2 from column 2.
     * round1Image gives the 44×44 frame and round0Image the 31×30 face inside it, with two faces
     * per hand. Only the active centre hand alternates faces, and only while frameCounter is at
     * most 6, which includes rest, when it is 0.
     */
    private void drawHand(Graphics g, int x, int y, int index, boolean active) {
        int handId = -1;
        if (index == 0) {
            handId = 1;
        } else if (index == 1) {
            handId = 0;
        } else if (index == 2) {
            handId = 2;
        }
        g.setClip(x, y, 44, 44);
        g.drawImage(round1Image, x - 44 * handId, y, 20);
        x += 7;
        y += 6;
        g.setClip(x, y, 31, 30);
        byte frameIndex = 0;
        if (active && index == handSlots[1]) {
            if (frameCounter <= 6) {
                blinkFrame++;
                if (blinkFrame >= 2) {
                    blinkFrame = 0;
                }
            } else {
                blinkFrame = 0;
            }
            frameIndex = blinkFrame;
        }
        g.drawImage(round0Image, x - ((handId << 1) + frameIndex) * 31, y, 20);
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Uses the same blinkFrame as the centre hand, so the pointer blinks in step with it. Only
     * drawHand advances blinkFrame.
     */
    private void drawCursor(Graphics g) {
        g.setClip(117, 110, 31, 37);
        g.drawImage(pointImage, 117 - blinkFrame * 31, 110, 20);
        g.setClip(0, 0, 176, 220);
    }

    /**
     * After a throw the hand slides down 4 pixels per frame, y = 75 + (10 - startDelay) × 4: 75 at
     * 10, 115 at 0, and 119 once startDelay is -1. At 0 the round enters state 2 and the rival
     * spin starts. Offline it lasts 10 to 26 frames and the rival's hand is that count mod 3;
     * online it lasts 480 frames and the turn timer restarts.
     */
    private void drawPlayerThrow(Graphics g) {
        if (startDelay == -2)
            return;
        if (startDelay > 0) {
            startDelay--;
        } else if (startDelay == 0) {
            startDelay--;
            state = 2;
            waitingRivalThrow = true;
            if (offline) {
                // currentTimeMillis % 17 gives 0 to 16, so throwTimer is 10 to 26. For example, 26
                // % 3 picks hand 2.
                throwTimer = (short)(System.currentTimeMillis() % 17L + 10L);
                players[1 - myIndex].hand = throwTimer % 3;
            } else {
                startTurnTimer();
                throwTimer = 480;
            }
        }
        drawHand(g, 66, 75 + (10 - startDelay) * 4, players[myIndex].hand, false);
    }

    /**
     * Cycles the three 26-pixel frames of handImage by throwTimer % 3 while counting down, and at
     * 0 starts the rival slide. CQ-HIM does the same at once, with the real hand.
     */
    private void drawRivalThrow(Graphics g) {
        if (!waitingRivalThrow)
            return;
        if (throwTimer > 0) {
            throwTimer--;
        } else {
            waitingRivalThrow = false;
            resultDelay = 10;
        }
        g.setClip(75, 75, 26, 28);
        g.drawImage(handImage, 75 - throwTimer % 3 * 26, 75, 20);
        g.setClip(0, 0, 176, 220);
    }

    /**
     * The rival hand slides up from y 75 to y 35 as resultDelay goes from 10 to 0. At 0 the round
     * is decided. Online, a win or a loss with the local effectiveScore at 0 or below goes to
     * state 10; otherwise win, loss and draw go to states 3, 4 and 5, with music.
     */
    private void drawRivalResult(Graphics g) {
        if (resultDelay == -2)
            return;
        if (resultDelay > 0) {
            resultDelay--;
        } else if (resultDelay == 0) {
            resultDelay--;
            players[myIndex].result = decideRound();
            switch (players[myIndex].result) {
            case 0:
                if (!offline && players[myIndex].effectiveScore() <= 0) {
                    state = 10;
                } else {
                    state = 3;
                    playMusic();
                }
                break;

            case 1:
                if (!offline && players[myIndex].effectiveScore() <= 0) {
                    state = 10;
                } else {
                    state = 4;
                    playMusic();
                }
                break;

            case 2:
                state = 5;
                playMusic();
                break;
            }
        }
        drawHand(g, 66, 75 - (10 - resultDelay) * 4, players[1 - myIndex].hand, false);
    }

    /**
     * Shown for 13 frames, then the continue dialog. shine1Image flashes during the first three
     * frames of every six, cut at one of three offsets.
     */
    private void drawWinAnim(Graphics g) {
        if (players[myIndex].result != 0)
            return;
        sceneTicks++;
        if (sceneTicks > 12) {
            sceneTicks = 0;
            state = 6;
        }
        g.setColor(14807038);
        g.fillRoundRect(8, 91, 160, 37, 10, 10);
        g.drawImage(winImage, 8, 91, 20);
        int phase;
        if ((phase = sceneTicks % 6) < 3) {
            int offsetX[] = {
                6, -156, -314
            };
            int offsetY[] = {
                14, 8, -2
            };
            g.setClip(8, 91, 158, 23);
            g.drawImage(shine1Image, 8 + offsetX[phase], 91 + offsetY[phase], 20);
            g.setClip(0, 0, 176, 220);
        }
    }

    /**
     * Same 13-frame timing as the win screen, without the flash.
     */
    private void drawLoseAnim(Graphics g) {
        if (players[myIndex].result != 1)
            return;
        sceneTicks++;
        if (sceneTicks > 12) {
            sceneTicks = 0;
            state = 6;
        }
        g.setColor(14807038);
        g.fillRoundRect(10, 93, 155, 34, 10, 10);
        g.drawImage(loseImage, 10, 93, 20);
    }

    /**
     * After 13 frames, offline play goes to the continue dialog. Online play calls initRound and
     * jumps straight to hand choice (state 1) with a new turn timer, so a draw is replayed without
     * a new bet.
     */
    private void drawDeuce(Graphics g) {
        sceneTicks++;
        if (sceneTicks > 12) {
            sceneTicks = 0;
            if (offline) {
                state = 6;
            } else {
                initRound();
                state = 1;
            }
            startTurnTimer();
        }

        // textWidth is 0, so drawX is 88 and the badge and text are centred on the screen.
        int textWidth = 0;

        int drawX = 88 - (textWidth >> 1);
        // Centres one text line in the 54-pixel band that starts at y 83. With a 16-pixel font
        // this is 83 + 19 = 102.
        int drawY = 83 + (54 - fontHeight >> 1);

        g.drawImage(pingBuffer, drawX, 83, 24);
        g.drawImage(pingImage, drawX, 83, 20);

        g.setColor(125, 0, 0);
        // The same one-pixel outline as drawOutlinedText, in fixed colours.
        g.drawString(GameTexts.drawMessage, drawX + 1, drawY, 17);
        g.drawString(GameTexts.drawMessage, drawX - 1, drawY, 17);
        g.drawString(GameTexts.drawMessage, drawX + 1, drawY + 1, 17);
        g.drawString(GameTexts.drawMessage, drawX - 1, drawY + 1, 17);
        g.drawString(GameTexts.drawMessage, drawX, drawY + 1, 17);
        g.drawString(GameTexts.drawMessage, drawX + 1, drawY - 1, 17);
        g.drawString(GameTexts.drawMessage, drawX - 1, drawY - 1, 17);
        g.drawString(GameTexts.drawMessage, drawX, drawY - 1, 17);

        g.setColor(16777215);
        g.drawString(GameTexts.drawMessage, drawX, drawY, 17);
    }

    /**
     * A light rounded card inset 7 pixels, drawn over drawPanel's frame.
     */
    private static void drawRoundedPanel(Graphics g, int x, int y, int width, int height) {
        g.setColor(255, 239, 250);
        g.fillRoundRect(x + 7, y + 7, width - 14, height - 14, 10, 10);
        g.setColor(255, 160, 160);
        g.drawRoundRect(x + 7, y + 7, width - 14, height - 14, 10, 10);
    }

    /**
     * Rows stack upward from y 183, 17 pixels apart, so a higher index sits higher and UP
     * increases menuIndex. popMenuBarImage holds the highlighted bar at x 0 and the plain one at x
     * 51. The label is row menuItems[i] of fontImage, 12 pixels per row, since (id << 3) + (id <<
     * 2) = 12 × id; id 4 is 48 pixels up.
     */
    private void drawMenu(Graphics g) {
        if (!showMenu) {
            return;
        }
        for (int i = 0; i < menuCount; i++) {
            int posY = 183 - 17 * i;
            g.setClip(0, posY, 51, 17);
            if (menuIndex == i) {
                g.drawImage(popMenuBarImage, 0, posY, 20);
            } else {
                g.drawImage(popMenuBarImage, -51, posY, 20);
            }
            posY += 2;
            g.setClip(2, posY, 47, 12);
            g.drawImage(fontImage, 2, posY - (menuItems[i] << 3) - (menuItems[i] << 2), 20);
        }
        g.setClip(0, 0, 176, 220);
        drawSoftKeys(g, (byte)2, (byte)0);
    }

    /**
     * The continue label appears only when effectiveScore is 0 or more, the same check
     * handleContinueKey makes before continuing.
     */
    private void drawContinueDialog(Graphics g) {
        drawPanel(g, 0, 136, 176, 84);
        drawRoundedPanel(g, 0, 136, 176, 84);
        g.setColor(125, 0, 0);
        if (players[myIndex].effectiveScore() >= 0) {
            g.drawString("\u662f\u5426\u7ee7\u7eed", 88, 136 + fontHeight, 17);
            g.drawString("\u7ee7\u7eed", 167, 215, 40);
        } else {
            g.drawString("\u592a\u5dee\u4e86\uff0c\u4f60\u8f93\u5149\u4e86", 88, 136 + fontHeight, 17);
        }
        g.drawString("\u79bb\u5f00", 9, 215, 36);
    }

    /**
     * Text starts at x = (176 - 146) >> 1 = 15. Small triangles near the bottom show that more
     * lines lie above (helpScroll > 0) or below.
     */
    private void drawHelp(Graphics g) {
        drawPanel(g, 0, 0, 176, 220);
        drawRoundedPanel(g, 0, 0, 176, 220);
        g.setColor(125, 0, 0);
        int textX = 176 - helpTextWidth >> 1;
        g.drawString("\u6e38\u620f\u5e2e\u52a9", 88, 10, 17);
        for (int i = 0; i < helpVisibleLines && i + helpScroll < helpLines.size(); i++)
            g.drawString((String)helpLines.elementAt(helpScroll + i), textX, 30 + fontHeight * i, 20);

        g.drawString("\u8fd4\u56de", 167, 215, 40);
        if (helpScroll > 0) {
            for (int h = 0; h < 4; h++)
                g.drawLine(88 - h, 203 + h, 88 + h, 203 + h);

        }
        if (helpVisibleLines + helpScroll < helpLines.size()) {
            for (int h = 0; h < 4; h++)
                g.drawLine(88 - h, 211 - h, 88 + h, 211 - h);

        }
    }

    // 0 = win, 1 = lose, 2 = draw for the local player
    private int decideRound() {
        // The local seat loses on the pairs (0, 2), (1, 0) and (2, 1) and wins on any other
        // unequal pair. For example, hand 0 against hand 1 gives 0, a win.
        int myHand = players[myIndex].hand;
        int rivalHand = players[1 - myIndex].hand;
        if (myHand == rivalHand)
            return 2;
        if (myHand == 0 && rivalHand == 2 || myHand == 1 && rivalHand == 0 || myHand == 2 && rivalHand == 1)
            return 1;
        else
            return 0;
    }

    /**
     * A key goes first to an open menu, then to the question overlay, then to the handler for the
     * current state. States without a handler ignore it.
     */
    private void processKey() {
        int key;
        if ((key = lastKey) == 100)
            return;
        if (showMenu) {
            handleMenuKey(key);
        } else if (dialogState == 1) {
            if (key == -6) {
                doNetworkAction(2);
            } else if (key == -7) {
                dialogState = -1;
            }
        } else {
            switch (state) {
            case 7:
                handleWaitStartKey(key);
                break;

            case 1:
                handleMainKey(key);
                break;

            case 2:
                handleThrowKey(key);
                break;

            case 4:
            case 3:
            case 5:
                handleResultKey(key);
                break;

            case 6:
                handleContinueKey(key);
                break;

            case 8:
                handleHelpKey(key);
                break;

            case 11:
                handleStatsKey(key);
                break;

            case 12:
                handleSettingsKey(key);
                break;

            case 9:
                handleBetKey(key);
                break;

            case 10:
                handleOutOfScoreKey(key);
                break;
            }
        }
        // keyHeld is cleared just before the test, so lastKey always returns to 100 and each press
        // is handled once.
        keyHeld = false;
        if (!keyHeld) {
            lastKey = 100;
        }
    }

    /**
     * Up and down scroll the chat history and wrap at both ends. KEY_NUM0 closes the panel, and the
     * right soft key opens the chat form.
     */
    private void handleChatKey(int key) {
        if(key == DOWN) {
            chatScroll++;
            if(chatScroll >= chatMessages.size()) {
                chatScroll = 0;
            }
        } else if(key == UP) {
            chatScroll--;
            if(chatScroll < 0) {
                chatScroll = chatMessages.size() - 1;
            }
        } else {
            if(key == -7) {
                openChatMenu();
            } else if(key == KEY_NUM0) {
                chatOpen = !chatOpen;
                chatScroll = 0;
            }
        }
    }

    /**
     * -6 opens the menu, -7 the chat form, and 0 opens the chat panel at y 200, above the soft-key
     * bar. While the panel is open, all keys go to handleChatKey.
     */
    private void handleResultKey(int key) {
        if (chatOpen) {
            handleChatKey(key);
        } else if (key == -6) {
            openMenu((byte)3);
        } else if (key == -7) {
            openChatMenu();
        } else if (key == KEY_NUM0) {
            chatOpen = !chatOpen;
            previousState = state;
            chatScroll = 0;
            chatY = 200;
        }
    }

    /**
     * The only way out of state 10 is -6, which sends the quit request.
     */
    private void handleOutOfScoreKey(int key) {
        if (key == -6) {
            doNetworkAction(2);
        }
    }

    /**
     * In mode 0 the digit keys build the amount. In other modes key 0 toggles the chat panel,
     * drawn at the bottom edge (y 220) because this screen draws no soft-key bar.
     */
    private void handleBetKey(int key) {
        if(chatOpen) {
            handleChatKey(key);
        } else {
            switch(key) {
            case -7:
                if(dialogMode == 0) {
                    betAmount = 0;
                    betResult = -1;
                } else if(dialogMode == 1) {
                    openChatMenu();
                } else if(dialogMode == 2) {
                    if(betResult >= 0) {
                        doNetworkAction(2);
                        betResult = -1;
                    } else {
                        dialogMode = 0;
                        betAmount = 0;
                    }
                } else if(dialogMode == 3) {
                    openChatMenu();
                }
                break;

            case KEY_NUM0:
                if(dialogMode == 0) {
                    appendDigit(0);
                } else {
                    chatOpen = !chatOpen;
                    previousState = state;
                    chatScroll = 0;
                    chatY = 220;
                }
                break;

            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                appendDigit(key - KEY_NUM0);
                break;

            case -6:
                if(dialogMode == 0) {
                    if(!offline) {
                        // Checks run in order: a positive amount, then the local effectiveScore,
                        // then the rival's. With a local score of 5 and an amount of 6, betResult
                        // becomes 0 and the amount is cleared. Only when every check passes is the
                        // bet sent, the dialog set to mode 3 and the timer restarted. Offline,
                        // nothing happens.
                        if(betAmount <= 0) {
                            betTooLow = true;
                            betResult = -1;
                        } else if(players[myIndex].effectiveScore() < betAmount) {
                            betResult = 0;
                            betAmount = 0;
                        } else if(players[1 - myIndex].effectiveScore() < betAmount) {
                            betResult = 1;
                            betAmount = 0;
                        } else {
                            doNetworkAction(3);
                            dialogMode = 3;
                            startTurnTimer();
                        }
                    }
                } else if(dialogMode == 1) {
                    doNetworkAction(2);
                } else if(dialogMode == 2) {
                    // In answer mode, -6 accepts the offered amount by sending it back as the
                    // local bet, unless the local score is below it. After a failed check, -6
                    // returns to bet entry instead.
                    if(betResult >= 0) {
                        dialogMode = 0;
                        betResult = -1;
                        betAmount = 0;
                    } else {
                        if(players[myIndex].effectiveScore() < betAmount) {
                            betResult = 0;
                        } else {
                            doNetworkAction(3);
                            dialogMode = 3;
                            startTurnTimer();
                        }
                    }
                } else if(dialogMode == 3) {
                    doNetworkAction(2);
                }
                break;
            }
        }
    }

    /**
     * Appends the digit as text and parses the result again, so 12 then 3 gives 123, and 0 then 5
     * gives 5. A value past the int range makes parseInt throw, and the amount stays as it was.
     */
    private void appendDigit(int digit) {
        if(dialogMode != 0) {
            return;
        }
        if(betAmount < 0) {
            betAmount = 0;
        }
        try {
            betAmount = Integer.parseInt((new StringBuffer(String.valueOf(betAmount))).append(digit).toString());
        }
        catch(Exception exception) {
        }
        if(betAmount > 0) {
            betTooLow = false;
            betResult = -1;
        }
    }

    /**
     * -7 returns to previousState and drops the wrapped lines. Down is clamped to helpLines.size()
     * - helpVisibleLines so the last page stays full; with 25 lines and 10 visible, scrolling
     * stops at 15.
     */
    private void handleHelpKey(int key) {
        switch(key) {
        case -7:
            state = previousState;
            inputLocked = false;
            helpLines.removeAllElements();
            helpLines = null;
            break;

        case KEY_NUM2:
        case UP:
            helpScroll--;
            if(helpScroll < 0) {
                helpScroll = 0;
            }
            break;

        case KEY_NUM8:
        case DOWN:
            helpScroll++;
            if(helpScroll >= helpLines.size() - helpVisibleLines) {
                helpScroll = helpLines.size() - helpVisibleLines;
            }
            break;
        }
    }

    /**
     * -6 toggles sound and writes the new value into the profile object that getProfile returns.
     * -7 returns to previousState.
     */
    private void handleSettingsKey(int key) {
        if (key == -6) {
            soundOn = !soundOn;
            getProfile().soundOn = soundOn;
        } else if (key == -7) {
            state = previousState;
            inputLocked = false;
        }
    }

    private void handleStatsKey(int key) {
        if (key == -7) {
            state = previousState;
            inputLocked = false;
        }
    }

    /**
     * Same keys as the result screens, except that -6 opens the waiting menu (id 7).
     */
    private void handleWaitStartKey(int key) {
        if(chatOpen) {
            handleChatKey(key);
        } else if(key == -6) {
            openMenu((byte)7);
        } else if(key == -7) {
            openChatMenu();
        } else if(key == KEY_NUM0) {
            chatOpen = !chatOpen;
            previousState = state;
            chatScroll = 0;
            chatY = 200;
        }
    }

    /**
     * -7 closes the menu. -6 acts on the highlighted item and closes the menu. Items 0, 3 and 4
     * open help, the rival profile and the sound setting, each recording previousState, and item 2
     * quits. Item 1 quits once a CQ-BEGIN has been seen and otherwise sends STAND behind the wait
     * overlay. Item 5 sends STAND with pendingStart set, or exits with code 2 when offline.
     */
    private void handleMenuKey(int key) {
        switch(key) {
        case -7:
            closeMenu();
            inputLocked = false;
            break;

        case -6:
            switch(menuItems[menuIndex]) {
            case 5:
                if(offline) {
                    if(host != null) {
                        exitToHost((byte)2);
                    }
                } else {
                    pendingStart = true;
                    doNetworkAction(4);
                }
                break;

            case 1:
                if(firstRound) {
                    if(offline) {
                        exitToHost((byte)0);
                    } else {
                        doNetworkAction(2);
                    }
                } else {
                    dialogState = 0;
                    doNetworkAction(4);
                }
                break;

            case 3:
                previousState = state;
                state = 11;
                break;

            case 4:
                previousState = state;
                state = 12;
                break;

            case 2:
                if(offline) {
                    exitToHost((byte)0);
                } else {
                    doNetworkAction(2);
                }
                break;

            case 0:
                helpLines = wrapText(GameTexts.rulesText, helpTextWidth);
                previousState = state;
                state = 8;
                break;
            }
            closeMenu();
            break;

        case KEY_NUM2:
        case UP:
            // Rows are drawn upward, so UP moves to a higher index. Both ends clamp rather than
            // wrap.
            menuIndex++;
            if(menuIndex >= menuCount) {
                menuIndex = (byte)(menuCount - 1);
            }
            break;

        case KEY_NUM8:
        case DOWN:
            menuIndex--;
            if(menuIndex < 0) {
                menuIndex = 0;
            }
            break;
        }
    }

    /**
     * The left-side keys rotate the slots one way and the right-side keys the other way, by
     * starting the swap animation. FIRE or 5 throws the centre hand only when the slots are at
     * rest.
     */
    private void handleMainKey(int key) {
        if (chatOpen) {
            handleChatKey(key);
        } else {
            switch (key) {
            case -7:
                openChatMenu();
                break;

            case -6:
                openMenu((byte)1);
                break;

            // Lists both the digit codes (KEY_NUM2, KEY_NUM4) and the game actions (UP, LEFT),
            // because translateKey passes digit codes through without mapping them to game actions.
            case KEY_NUM2:
            case KEY_NUM4:
            case UP:
            case LEFT:
                frameCounter = 0;
                swapLeft = true;
                break;

            case KEY_NUM8:
            case DOWN:
            case KEY_NUM6:
            case RIGHT:
                frameCounter = 0;
                swapRight = true;
                break;

            case FIRE:
            case KEY_NUM5:
                if (handPhase == 0) {
                    // Throwing stops the selection and sets handPhase to -1 so no second throw is
                    // taken. It then starts the 10-frame slide and, online, sends the hand.
                    players[myIndex].hand = handSlots[1];
                    handsActive = false;
                    handPhase = -1;
                    startDelay = 10;
                    if (!offline)
                        doNetworkAction(0);
                    break;
                }
                break;
            case KEY_NUM0:
                chatOpen = !chatOpen;
                previousState = state;
                chatScroll = 0;
                chatY = 200;
                break;

            }
        }
    }

    /**
     * While the throw plays out, only the menu (id 2) and chat are available.
     */
    private void handleThrowKey(int key) {
        if (chatOpen) {
            handleChatKey(key);
        } else {
            switch (key) {
            case -7:
                openChatMenu();
                break;

            case -6:
                openMenu((byte)2);
                break;

            case KEY_NUM0:
                chatOpen = !chatOpen;
                previousState = state;
                chatScroll = 0;
                chatY = 200;
                break;
            }
        }
    }

    /**
     * -7 continues only with an effectiveScore of 0 or more. Online it sends CQ-CONT, and
     * initRound puts the table back in state 7 until the next CQ-BEGIN. -6 leaves.
     */
    private void handleContinueKey(int key) {
        switch (key) {
        case -7:
            if (players[myIndex].effectiveScore() >= 0) {
                if (!offline) {
                    doNetworkAction(1);
                }
                initRound();
            }
            break;

        case -6:
            if (!offline) {
                doNetworkAction(2);
            } else {
                exitToHost((byte)0);
            }
            break;
        }
    }

    /**
     * Created once from the /gamecq/ws.mid resource. On failure bgmPlayer stays null and playMusic
     * skips it.
     */
    private void startMusic() {
        try {
            bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream("/gamecq/ws.mid"), "audio/midi");
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Plays only with sound on, and skips start() while the player is already STARTED.
     */
    private void playMusic() {
        if(!soundOn) {
            return;
        }
        try {
            if(bgmPlayer != null && bgmPlayer.getState() != Player.STARTED) {
                bgmPlayer.start();
            }
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    public final String getLabel() {
        return "CQ";
    }

    /**
     * Only appends. The frame thread parses the queue, one chunk per frame.
     */
    public final void queueMessages(String line) {
        pendingMessages.addElement(line);
        debugLog((new StringBuffer("setDLRe..............")).append(pendingMessages.size()).append("=").append(line).toString());
    }

    /**
     * Replaces the head chunk with the fields from startFrom onward, each followed by '|'. The
     * last field is never copied, so a chunk ending in '|' loses only the empty tail that
     * splitString keeps. For "A|B|C|" (fields A, B, C and an empty one), startFrom 1 leaves "B|C|"
     * at the head, and startFrom 3 removes the chunk because no field before the tail remains.
     */
    private void consumeMessage(String msgParts[], int startFrom) {
        if(startFrom + 1 < msgParts.length) {
            StringBuffer sb = new StringBuffer();
            for(int i = startFrom; i < msgParts.length - 1; i++) {
                sb.append((new StringBuffer(String.valueOf(msgParts[i]))).append('|').toString());
            }

            if(pendingMessages.size() > 0) {
                pendingMessages.removeElementAt(0);
            }
            pendingMessages.insertElementAt(new String(sb.toString()), 0);
        } else {
            if(pendingMessages.size() > 0) {
                pendingMessages.removeElementAt(0);
            }
        }
    }

    /**
     * Looks only at the head chunk and handles at most one message per call. It does nothing while
     * a menu is open or the queue is empty. Each handler consumes the fields it read, so the next
     * message heads the queue on the following frame.
     */
    private void processMessages() {
        if(inputLocked) {
            return;
        }
        if(pendingMessages.size() == 0) {
            return;
        }
        debugLog((new StringBuffer("dlreStr====")).append(pendingMessages.elementAt(0)).toString());
        String server[] = splitString((String)pendingMessages.elementAt(0), '|');
        if(handleBeginMessage(server)) {
            // session started
        } else if(server[0].equals("CQ-BETDONE")) {
            // CQ-BETDONE starts hand choice, with the agreed amount as the local bet.
            state = 1;
            players[myIndex].bet = betAmount;
            startTurnTimer();
            consumeMessage(server, 1);
        } else if(server[0].equals("CQ-MISS")) {
            String parts[];
            // For CQ-MISS, field 2 may carry CQ-PARA stats. Either way the quit request is sent
            // and four fields are consumed.
            if((parts = splitString(server[2], ' '))[0].equals("CQ-PARA")) {
                String para1[] = splitString(parts[1], ',');
                // CQ-PARA's comma list gives player 0's pair in entries 0 and 1 and player 1's
                // pair in entries 4 and 5. Entries 2 and 3 are not read.
                int in1 = Integer.parseInt(para1[0]);
                int out1 = Integer.parseInt(para1[1]);
                int in2 = Integer.parseInt(para1[4]);
                int out2 = Integer.parseInt(para1[5]);
                players[0].winRate = winPercent(in1, out1);
                players[1].winRate = winPercent(in2, out2);
            }
            doNetworkAction(2);
            consumeMessage(server, 4);
        } else {
            String parts[];
            if((parts = splitString(server[0], ' '))[0].equals("CQ-YOUBET")) {
                // CQ-YOUBET n is an offered amount. The dialog switches to mode 2 and the turn
                // timer stops.
                betAmount = Integer.parseInt(parts[1]);
                dialogMode = 2;
                stopTurnTimer();
                consumeMessage(server, 1);
            } else if(parts[0].equals("CQ-PARA")) {
                String para[] = splitString(parts[1], ',');
                int in1 = Integer.parseInt(para[0]);
                int out1 = Integer.parseInt(para[1]);
                int in2 = Integer.parseInt(para[4]);
                int out2 = Integer.parseInt(para[5]);
                players[0].winRate = winPercent(in1, out1);
                players[1].winRate = winPercent(in2, out2);
                consumeMessage(server, 2);
            } else if(parts[0].equals("CQ-HIM")) {
                // CQ-HIM h gives the rival's hand, which ends the spin at once and starts the
                // rival slide. Field 1 then gives the outcome. CQ-YOUWIN and CQ-YOULOSE bring
                // CQ-SCORE and CQ-PARA in fields 2 and 3 and consume four fields; CQ-DEUCE
                // consumes two.
                players[1 - myIndex].hand = Integer.parseInt(parts[1]);
                waitingRivalThrow = false;
                resultDelay = 10;
                if(server[1].equals("CQ-YOUWIN")) {
                    String parts3[];
                    if((parts3 = splitString(server[2], ' '))[0].equals("CQ-SCORE")) {
                        String scores[] = splitString(parts3[1], ',');
                        players[0].setScore(scores[0]);
                        players[1].setScore(scores[1]);
                    }
                    String parts4[];
                    if((parts4 = splitString(server[3], ' '))[0].equals("CQ-PARA")) {
                        String para[] = splitString(parts4[1], ',');
                        int in1 = Integer.parseInt(para[0]);
                        int out1 = Integer.parseInt(para[1]);
                        int in2 = Integer.parseInt(para[4]);
                        int out2 = Integer.parseInt(para[5]);
                        players[0].winRate = winPercent(in1, out1);
                        players[1].winRate = winPercent(in2, out2);
                    }
                    // The local score text is copied into the profile after each decided round.
                    getProfile().points = players[myIndex].scoreText;
                    consumeMessage(server, 4);
                } else if(server[1].equals("CQ-YOULOSE")) {
                    String parts5[];
                    if((parts5 = splitString(server[2], ' '))[0].equals("CQ-SCORE")) {
                        String scores[] = splitString(parts5[1], ',');
                        players[0].setScore(scores[0]);
                        players[1].setScore(scores[1]);
                    }
                    String parts6[];
                    if((parts6 = splitString(server[3], ' '))[0].equals("CQ-PARA")) {
                        String para[] = splitString(parts6[1], ',');
                        int in1 = Integer.parseInt(para[0]);
                        int out1 = Integer.parseInt(para[1]);
                        int in2 = Integer.parseInt(para[4]);
                        int out2 = Integer.parseInt(para[5]);
                        players[0].winRate = winPercent(in1, out1);
                        players[1].winRate = winPercent(in2, out2);
                    }
                    getProfile().points = players[myIndex].scoreText;
                    consumeMessage(server, 4);
                } else if(server[1].equals("CQ-DEUCE")) {
                    consumeMessage(server, 2);
                }
                // Lets checkRoundTimeout show the result, rather than quit, if the timer runs out.
                roundDone = true;
                debugLog((new StringBuffer("\u51fa\u62f3\u5b8c\u6bd5=")).append(state).append(".").toString());
            } else {
                // A field no handler knows is dropped, so it cannot hold up the ones behind it.
                consumeMessage(server, 1);
            }
        }
    }

    /**
     * Returns true whenever field 0 starts with CQ-BEGIN, even when it only merged chunks, so
     * processMessages tries no other handler this frame. Field 0 holds ten space-separated player
     * fields after the tag, five per player: id, nickname, head index, gender flag and region.
     */
    private boolean handleBeginMessage(String msgParts[]) {
        String parts[];
        if((parts = splitString(msgParts[0], ' '))[0].equals("CQ-BEGIN")) {
            if(msgParts.length < 4) {
                // Incomplete message: fields 0 to 3 are read below, so join it with the next
                // received chunk
                if(pendingMessages.size() >= 2) {
                    String combined = new String((new StringBuffer(String.valueOf((String)pendingMessages.elementAt(0)))).append((String)pendingMessages.elementAt(1)).toString());
                    pendingMessages.removeElementAt(0);
                    pendingMessages.removeElementAt(0);
                    pendingMessages.insertElementAt(combined, 0);
                }
                // With only one chunk queued, nothing is consumed and the same head is retried
                // next frame, after queueMessages has queued more data.
                return true;
            }
            // Clears the wait or question overlay, since the session has started.
            if(dialogState != -1) {
                dialogState = -1;
            }
            players[0].userId = parts[1];
            players[0].nickname = parts[2];
            players[0].headIndex = Integer.parseInt(parts[3]);
            // A field value of "1" picks one stored text, and every other value picks the other.
            players[0].gender = parts[4].equals("1") ? "\u5973" : "\u7537";
            players[0].region = parts[5];
            players[1].userId = parts[6];
            players[1].nickname = parts[7];
            players[1].headIndex = Integer.parseInt(parts[8]);
            players[1].gender = parts[9].equals("1") ? "\u5973" : "\u7537";
            players[1].region = parts[10];
            // myIndex is fixed once per session. Player 0 is the local seat only if its id equals
            // the profile's userId. firstRound stays true until exitToHost, so a later
            // CQ-BEGIN cannot swap the seats.
            if(!firstRound) {
                if(players[0].userId.equals(getProfile().userId)) {
                    myIndex = 0;
                } else {
                    myIndex = 1;
                }
            }
            firstRound = true;
            String parts2[];
            // CQ-SCORE a,b sets both seats' score text, which setScore parses.
            if((parts2 = splitString(msgParts[1], ' '))[0].equals("CQ-SCORE")) {
                String score[] = splitString(parts2[1], ',');
                players[0].setScore(score[0]);
                players[1].setScore(score[1]);
            }
            String parts3[];
            if((parts3 = splitString(msgParts[2], ' '))[0].equals("CQ-PARA")) {
                String para[] = splitString(parts3[1], ',');
                int in1 = Integer.parseInt(para[0]);
                int out1 = Integer.parseInt(para[1]);
                int in2 = Integer.parseInt(para[4]);
                int out2 = Integer.parseInt(para[5]);
                players[0].winRate = winPercent(in1, out1);
                players[1].winRate = winPercent(in2, out2);
            }
            String parts4[];
            if((parts4 = splitString(msgParts[3], ' '))[0].equals("CQ-YOUBET")) {
                // A CQ-YOUBET value of 0 puts this seat in bet entry and consumes all four fields.
                // Any other value, or another tag, consumes only three, so field 3 becomes the
                // head. A CQ-YOUBET there is handled next frame as an offer (mode 2); anything
                // else is dropped.
                if(Integer.parseInt(parts4[1]) == 0) {
                    dialogMode = 0;
                    state = 9;
                    startTurnTimer();
                    consumeMessage(msgParts, 4);
                } else {
                    dialogMode = 1;
                    state = 9;
                    startTurnTimer();
                    consumeMessage(msgParts, 3);
                }
            } else {
                dialogMode = 1;
                state = 9;
                startTurnTimer();
                consumeMessage(msgParts, 3);
            }
            roundCount++;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Whole-number percentage of in over (in + out), truncated. With out 0 it returns 100, even
     * when in is also 0; in 3 and out 1 give 300 / 4 = 75.
     */
    private static int winPercent(int in, int out) {
        if(out == 0) {
            return 100;
        }
        if(in == 0) {
            return 0;
        } else {
            return (in * 100) / (in + out);
        }
    }

    // Empty tokens between consecutive separators are skipped; the last token is always kept
    public static String[] splitString(String str, char separator) {
        // For example, "a||b|" gives a, b and an empty last token. A leading separator adds no
        // token, and an empty string gives one empty token, so the result is never empty.
        Vector tokens = new Vector();
        int start = 0;
        for(int i = 0; i < str.length(); i++) {
            if(str.charAt(i) == separator) {
                if(start < i) {
                    tokens.addElement(str.substring(start, i));
                }
                start = i + 1;
            }
        }

        tokens.addElement(str.substring(start, str.length()));
        String result[] = new String[tokens.size()];
        for(int j = 0; j < result.length; j++) {
            result[j] = (String)tokens.elementAt(j);
        }

        return result;
    }

    public final String getRules() {
        return "\u731c\u62f3\u6e38\u620f\u6307\u5357\u64cd\u4f5c\uff1a\u3010\u2190\u3011\u3010\u2192\u3011\u7528\u6765\u9009\u62e9\u201c\u77f3\u5934\u3001\u526a\u5200\u3001\u5e03\u201d\u4e4b\u4e2d\u7684\u4e00\u4e2a\uff0c\u3010\u786e\u5b9a\u3011\u952e\u786e\u5b9a\u8981\u9009\u62e9\u7684\u5bf9\u8c61\u3002\u538b\u5206\u89c4\u5219\uff1a\u7531\u7b2c\u4e00\u4e2a\u5750\u4e0b\u7684\u73a9\u5bb6\u5f00\u59cb\u538b\u5206\uff0c\u5f53\u4ed6\u538b\u7684\u5206\u503c\u4f60\u540c\u610f\u7684\u8bdd\u6e38\u620f\u5f00\u59cb\u73a9\u5bb6\u9009\u62e9\u8981\u51fa\u4ec0\u4e48\uff1b\u5982\u679c\u5bf9\u65b9\u538b\u7684\u5206\u503c\u4f60\u4e0d\u540c\u610f\u53ef\u4ee5\u9009\u62e9\u4f60\u6765\u538b\u5206\uff0c\u5f53\u5bf9\u65b9\u540c\u610f\u540e\u6e38\u620f\u5f00\u59cb\u3002\u5907\u6ce8\uff1a\u731c\u62f3\u76f4\u63a5\u4f7f\u7528\u6e38\u620f\u603b\u79ef\u5206\u538b\u5206\u6ca1\u6709\u79ef\u5206\u5219\u4e0d\u80fd\u8fdb\u5165\u8be5\u6e38\u620f\u3002\u73a9\u5bb6\u4f7f\u7528\u53f3\u8f6f\u952e\u53ef\u4ee5\u8fdb\u884c\u804a\u5929\uff0c\u6570\u5b57\u952e0\u53ef\u4ee5\u6253\u5f00\u6216\u5173\u95ed\u804a\u5929\u8bb0\u5f55\u67e5\u770b\u804a\u5929\u4fe1\u606f\u3002";
    }

    public static Encoder getHost() {
        return host;
    }

    /**
     * These static accessors let the anonymous request threads in doNetworkAction read and set the
     * canvas's private fields.
     */
    public static PlayerState[] getPlayers(RockPaperScissorsCanvas canvas) {
        return canvas.players;
    }

    public static byte getMyIndex(RockPaperScissorsCanvas canvas) {
        return canvas.myIndex;
    }

    public static void setDialogState(RockPaperScissorsCanvas canvas, byte value) {
        canvas.dialogState = value;
    }

    public static int getBet(RockPaperScissorsCanvas canvas) {
        return canvas.betAmount;
    }

    public static void setDialogMode(RockPaperScissorsCanvas canvas, int value) {
        canvas.dialogMode = value;
    }

    public static void setBetResult(RockPaperScissorsCanvas canvas, byte value) {
        canvas.betResult = value;
    }

    public static boolean isPendingStart(RockPaperScissorsCanvas canvas) {
        return canvas.pendingStart;
    }

    public static void setPendingStart(RockPaperScissorsCanvas canvas, boolean value) {
        canvas.pendingStart = value;
    }

    public static boolean isOffline(RockPaperScissorsCanvas canvas) {
        return canvas.offline;
    }

    public static StringBuffer getChatBuffer(RockPaperScissorsCanvas canvas) {
        return canvas.chatBuffer;
    }

    /**
     * Per-seat data, filled from the profile at construction and from CQ messages later. scoreText
     * keeps the server's text, and winRate is a whole percentage from winPercent.
     */
    final class PlayerState
    {

        /**
         * Signed whole part of the score. fracPart holds the digits after the point as one
         * integer, so "7.25" gives 7 and 25.
         */
        public int intPart;
        public int fracPart;
        public int winRate;
        public int headIndex;
        /**
         * Thrown hand index, 0 to 2, or -1 before any throw.
         */
        public int hand;
        public int result;
        public int bet;
        public String scoreText;
        public String userId;
        public String nickname;
        public String gender;
        public String region;

        // Score with any fractional part rounded away from zero
        public final int effectiveScore() {
            // For example, "10.5" gives 11, "-2.5" gives -3 and "4.0" gives 4.
            if (fracPart > 0) {
                if (intPart < 0) return intPart - 1;
                else return intPart + 1;
            } else {
                return intPart;
            }
        }

        /**
         * Resets intPart and fracPart, then parses the text one character at a time: an optional
         * leading '-', digits up to the first '.', then the digits after it. Any other character
         * makes parseInt throw, and an empty string fails at substring(0, 1).
         */
        public final void setScore(String score) {
            scoreText = score;
            intPart = fracPart = 0;
            int j = scoreText.length();
            int i = 0;
            boolean flag = false;
            if (score.substring(0, 1).equals("-")) {
                flag = true;
                i = 1;
            }
            for (; i < j; i++) {
                if (scoreText.substring(i, i + 1).equals(".")) {
                    i++;
                    break;
                }
                intPart = intPart * 10 + Integer.parseInt(scoreText.substring(i, i + 1));

            }

            if (flag)
                intPart = -intPart;
            for (; i < j; i++)
                fracPart = fracPart * 10 + Integer.parseInt(scoreText.substring(i, i + 1));

        }

        /**
         * After the defaults, the user id is overwritten with the profile's, so both seats carry
         * the local id until CQ-BEGIN replaces them.
         */
        private void loadProfile() {
            hand = -1;
            result = -1;
            intPart = 0;
            fracPart = 0;
            scoreText = "0.0";
            bet = 0;
            userId = "";
            nickname = "";
            gender = "\u5973";
            region = "";
            // headIndex is parsed from the profile's head field. That field must hold a decimal
            // integer, or constructing a PlayerState throws.
            headIndex = Integer.parseInt(getProfile().head);
            userId = getProfile().userId;
        }

        PlayerState()
        {
            loadProfile();
        }
    }

}
