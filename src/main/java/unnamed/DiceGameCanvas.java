/*
 * Runs a full-screen networked dice-bluffing game on a fixed 176x220 layout, driven by one loop
 * thread that the constructor starts. Each frame the loop handles the latest key for
 * currentScreen, consumes one queued server line and any ticker message, then repaints. Server
 * lines enter through queueMessages. processIncoming turns commands such as CN-BEGIN, CN-TURN,
 * CN-HIM, CN-SHOW and CN-WINLOSE into the static players array and into screen changes. Commands
 * to the server run on short-lived worker threads through runNetworkAction, and any reply other
 * than CN-OK leaves the game through switchScreen. changeScreen frees the old screen's images and
 * panels before loading the new screen's, so code that draws a screen may rely only on what its
 * own changeScreen case loaded.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DiceGameCanvas extends Canvas implements Runnable, Controller {
  /**
   * Gates logDebug; while false, every debug line is dropped.
   */
  private static boolean logEnabled = false;
  /**
   * True while the option menu or one of the overlays opened from it is up; processIncoming
   * returns early while it is set, so server lines stay queued until the menu closes.
   */
  private static boolean menuLocked = false;
  /**
   * Minimum milliseconds between frames in run; switchScreen raises it to 100 and update sets it
   * back to 50.
   */
  private long frameDelay = 50L;

  public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Width of one CJK glyph in the small font, used to size the ticker box and the name column of
   * the result table.
   */
  public static int cjkCharWidth = font.charWidth('字');
  public static int lineHeight = font.getHeight();

  /**
   * Height of the top frame bar: 33 when a text line is 17 pixels or taller, otherwise 31. The
   * menu panel is placed below it, and loadImages uses it to size both the panel and the rotated
   * top bar.
   */
  public static int panelOffset = lineHeight >= 17 ? 33 : 31;
  /**
   * Action code of the latest runNetworkAction call; each worker sets it back to -1 when it
   * finishes.
   */
  public byte threadAction = -1;
  public String message = null;
  public boolean messageShowing = false;

  /**
   * Ticker box width: the screen less 20 pixels and four CJK glyphs, e.g. 176 - (20 + 48) = 108
   * with 12-pixel glyphs.
   */
  private int msgBoxWidth = 176 - (20 + 4 * cjkCharWidth);

  /**
   * Starts at the right edge of the ticker box so the first message scrolls in from the right.
   */
  private int msgScrollX = this.msgBoxWidth;
  /**
   * Counts full scroll passes of the head message; drawMessageTicker drops it after two.
   */
  private int msgRepeatCount;
  /**
   * Ticker queue whose head is the message on screen; created on first use in updateGame.
   */
  private Vector messages;
  /**
   * Frames counted while no message is showing; updateGame tries to take a new message once it
   * passes 10.
   */
  private byte messageTimer;
  /**
   * Wrapped rules text for the help screen; rebuilt by handleOptionKeys on each opening and set to
   * null on exit.
   */
  public Vector helpLines = new Vector();

  /**
   * Index of the first help line shown; clamped by handleHelpKeys.
   */
  private int helpScroll;

  /**
   * Help lines that fit in 160 pixels, e.g. 160 / 16 = 10 lines for a 16-pixel font.
   */
  private byte helpVisibleLines = (byte) (160 / lineHeight);
  private int helpTextWidth = 146;
  private Image topTabImage;
  private Image topImage;
  private Image chatEdgeSmall;
  private Image chatEdgeImage;
  /**
   * Number of 7-pixel border tiles along the top edge of the chat box, rounded up by setChatBox.
   */
  private int chatTilesX;
  /**
   * Number of 7-pixel border tiles down each side of the chat box, rounded up by setChatBox.
   */
  private int chatTilesY;
  private int chatX;
  /**
   * Bottom edge of the chat box; drawChatBox builds the box upwards from here by chatHeight.
   */
  private int chatY;
  private int chatWidth;
  private int chatHeight;
  /**
   * Raw chat history, at most five lines, oldest first.
   */
  private Vector chatLines;
  /**
   * Whether the chat history box is drawn over the current screen; KEY_NUM0 toggles it.
   */
  private boolean chatOpen;
  /**
   * Index of the first wrapped chat line shown in the box.
   */
  private int chatScroll;
  /**
   * Host object that sends commands and receives control when the game is left.
   */
  private Encoder host;
  private static Display display;
  private boolean running = false;

  /**
   * Screen id that paint and handleKeys dispatch on: 0 roll, 1 bid, 2 challenge, 3 to 5 results, 6
   * wait, 7 continue, 9 help, 10 sound, 11 menu, 12 stats, 13 and 14 dialogs. -1 means no screen,
   * and the run loop then skips input, updates and drawing.
   */
  private static byte currentScreen;

  /**
   * Screen to return to when the menu, help, sound or stats overlay closes; set when the menu or a
   * dialog opens.
   */
  private static byte previousScreen;

  /**
   * Mapped code of the last key press, or 1000 for none; handleKeys consumes it once per frame.
   */
  private static int lastKey = 1000;
  /**
   * Server lines waiting for processIncoming, oldest first; one is handled per frame.
   */
  public Vector incomingLines;
  /**
   * Frame bars: index 0 is loaded and indexes 1 to 3 are its rotations, drawn bottom, left, top
   * and right in the order 0, 1, 2, 3 of drawFrameImages.
   */
  public static Image[] barImages;
  /**
   * Centre panel image built once by loadImages and drawn on every framed screen.
   */
  public static Image menuPanelImage;
  /**
   * Corner pieces: index 0 is loaded and the other three are its rotations.
   */
  public static Image[] circleImages;
  public static Image softkeyImage;
  public static Image diceImage;
  public static Image winRateImage;
  public static Image numberImage;
  public static Image headImage;
  public static Image timeDigitsA;
  public static Image timeDigitsB;
  public static Image cowHornImage;
  public static Image pointImage;
  /**
   * Cycles through 0 to 6 in drawBottomBar to blink the points icon.
   */
  public int flashTimer;
  /**
   * Frames left on the turn timer, or -1 when it is off; drawCountdown shows countdown >> 4 as
   * seconds and sends a quit when it reaches 0.
   */
  public int countdown;

  /**
   * Selected die face minus one on the bid screen, kept in 0..5.
   */
  public int faceIndex;

  /**
   * Latest bid as {count, face}; resetGame starts it at 1 x 1 and CN-HIM replaces it with another
   * player's bid.
   */
  public int[] lastBid = new int[2];

  /**
   * Bid being composed as {count, face}; resetGame sets face 7, which FIRE rejects until LEFT or
   * RIGHT picks a face.
   */
  public int[] myBid = new int[2];

  /**
   * Result of the round: [0] is the number of dice counted by CN-SHOW, [1] is the face that was
   * last bid.
   */
  public int[] diceCount = new int[2];

  /**
   * Whether a rolled 1 counts as any face; cleared once any player bids face 1.
   */
  public boolean onesWild;

  /**
   * Idle frame counter for the turn marker, 0..11; divided by 3 it selects horn frames 0 to 3,
   * each held three frames.
   */
  public int animFrame;

  /**
   * Marker x for each screen position: 0 bottom, 1 left, 2 top, 3 right, as assigned by
   * computeTurnSeat.
   */
  public static int[] seatX = {26, 0, 127, 152};

  /**
   * Marker y for the same four screen positions as seatX.
   */
  public static int[] seatY = {175, 31, 9, 131};

  /**
   * Screen position the marker slides away from; -1 means no slide is in progress and the marker
   * bounces in place.
   */
  public int moveTarget = -1;

  /**
   * Set when the standing bid is every die on the table at face 6 or higher, which cannot be
   * raised, so only a challenge is offered.
   */
  private boolean maxBidReached = false;

  /**
   * Index into players of the player drawn at the top, or -1 when that side is empty; mapSeats
   * fills these four seat fields.
   */
  public int seatTop;

  public int seatBottom;

  public int seatRight;

  public int seatLeft;

  /**
   * Local player's index in players, found by matching the stored user id in CN-BEGIN.
   */
  private static int mySeatIndex = 0;

  /**
   * Players in the current game, 2 to 4, set by initPlayers.
   */
  private static int playerCount = 0;

  /**
   * Screen position (see seatX) of the player on turn; -1 until the first CN-TURN after a
   * CN-BEGIN.
   */
  private static int currentTurn = -1;

  /**
   * Server index of the player on turn, from the latest CN-TURN.
   */
  private static int turnPlayer = -1;

  /**
   * Per-player data shared by all code here, indexed by server seat.
   */
  private static SaveState[] players;

  /**
   * Forces initPlayers to allocate a new array; set by update before each session.
   */
  private static boolean firstInit;

  /**
   * When set, handleKeys ignores every key and CN-WINLOSE lines are skipped; the quit action sets
   * it.
   */
  private static boolean inputLocked;

  /**
   * Faces shown in the score bar; 7 selects the same image cell as face 0 in drawDie.
   */
  private byte[] dieValues = {7, 7, 7, 7, 7};

  private WaitScreen waitScreen;

  private DicePanel bidPanel;

  private SpriteAnimator resultPanel;

  private CallPanel challengePanel;

  private DiceAnimation rollPanel;

  private MenuList optionMenu;

  private ChatForm chatScreen;

  private static boolean renderEnabled = true;
  /**
   * Frames counted while a network action is running; at 1800, roughly 90 seconds at 50 ms frames,
   * run leaves the game.
   */
  public int idleTicks = 0;

  /**
   * Whether run counts idleTicks; network actions other than chat turn it on and off.
   */
  public boolean idleActive;
  /**
   * Chat history wrapped to the chat box width, rebuilt by every addChatLine.
   */
  private Vector chatWrapped = new Vector();
  /**
   * Current x of the scrolling tip text; changeScreen resets it to 40.
   */
  public int marqueeX = 40;
  public int marqueeY = 126;

  /**
   * '~' marks line breaks for wrapText. getRules returns the same text without them.
   */
  public static String rulesText =
      "吹牛游戏指南~~操作：~每人5个骰子，【←】【→】用来选择骰子面数；【↑】【↓】用来选择骰子个数，骰数＝骰子个数*骰子面数，然后通过自己的判断选择相信或者不相信，相信的话游戏继续规则一样，不相信的话游戏结束，展示结果。（当掷出的骰子面数是1时，1即为王牌，可分别充当任何骰数，然而当1被当成骰数叫出时，则失去王牌的作用。每家所喊出的骰数总和必须大于上家，若怀疑对方吹牛，可喊开牌。）~输赢规则：~自己不相信别人开盘，别人吹破则自己赢，反之则输。别人不相信自己开盘，自己吹破则自己输，反之则赢。~点数获得规则：~玩家赢得点数=骰数×1=股子个数×股子面数×1。玩家输的点数＝前一玩家叫的股数。玩家不输不赢者的点数不变，若不是自己开盘或自己叫别人开盘，则不输不赢。~玩家使用右软键可以进行聊天，数字键0可以打开或关闭聊天记录查看聊天信息。";

  /**
   * Tip texts: index 0 is shown on the bid screen straight after the roll, 1 on the challenge
   * screen while no choice is open, 2 on later bid screens.
   */
  public static String[] tipLines = {"请选择点数和个数，方向键上下左右控制方向,中间键确定,1不选可做白搭",
                                     "等待其他人操作，牛头跳动的人正在操作", "方向键上下左右控制方向,中间键确定,点数和必须大于上家"};

  /**
   * Sets up layout fields and shared images, creates the chat box, then starts the loop thread
   * last so the thread finds every field ready. currentScreen stays -1, so the loop draws nothing
   * until update picks a screen.
   */
  public DiceGameCanvas(Encoder host, Display display) {
    // Centres a name column four glyphs wide, a 16-pixel gap and a two-glyph result column, e.g.
    // (176 - 72 - 16) >> 1 = 44 with 12-pixel glyphs.
    this.nameColumnX = 176 - cjkCharWidth * 6 - 16 >> 1;
    tableY = 40;
    this.nameColumnWidth = cjkCharWidth << 2;
    this.animCurrent = new int[2];
    this.animStarted = false;
    this.totalTooSmall = false;
    this.myTurnDone = false;
    this.resultTimer = 0;
    this.revealCounter = 0;
    this.revealX = 0;
    this.revealY = 0;


    setFullScreenMode(true);
    this.host = host;
    DiceGameCanvas.display = display;
    resetGame();
    previousScreen = -1;
    currentScreen = -1;

    this.incomingLines = new Vector();

    if (optionMenu == null) {
      optionMenu = new MenuList(this);
    }

    softkeyImage = loadImage("gamecn/softkey");
    headImage = loadImage("heads");
    pointImage = loadImage("gamecn/point");
    numberImage = loadImage("gamecn/shuzibai");
    timeDigitsA = loadImage("gamecn/time0");
    timeDigitsB = loadImage("gamecn/time1");

    this.topImage = loadImage("top");
    // The left 33x19 of "top" is mirrored to form the other half of the tab.
    topTabImage = Image.createImage(this.topImage, 0, 0, 33, 19, Sprite.TRANS_MIRROR);
    this.chatEdgeImage = loadImage("bian");
    this.chatEdgeSmall = Image.createImage(this.chatEdgeImage, 0, 0, 21, 7, Sprite.TRANS_MIRROR);

    loadImages();

    this.chatScroll = 0;
    // Room for six text lines plus a 7-pixel border above and below, with the bottom edge on the
    // score bar at y 195.
    setChatBox(176, lineHeight * 6 + 14, 0, 195);
    startGameLoop();
  }

  /**
   * Passes the flag to the host's setEnabled when a host is present; switchScreen calls it with
   * true before handing control back.
   */
  public final void notifyHostState(boolean flag) {
    if (this.host != null)
      this.host.setEnabled(flag);
  }

  /**
   * Tile counts are rounded up, e.g. a width of 176 gives (176 - 14) / 7 = 23 remainder 1, so 24
   * tiles. Setting the box also clears the chat history.
   */
  private void setChatBox(int width, int height, int x, int y) {
    this.chatWidth = width;
    this.chatHeight = height;
    this.chatTilesX = (this.chatWidth - 14) / 7 + ((this.chatWidth - 14) % 7 == 0 ? 0 : 1);
    this.chatTilesY = (this.chatHeight - 7) / 7 + ((this.chatHeight - 7) % 7 == 0 ? 0 : 1);
    this.chatX = x;
    this.chatY = y;
    this.chatLines = new Vector();
  }

  /**
   * Keeps the newest five lines, joins them with '~' so wrapText breaks between them, and rewraps
   * the result to the box width less its 10-pixel side margins.
   */
  private void addChatLine(String line) {
    if (this.chatLines.size() >= 5) {
      this.chatLines.removeElementAt(0);
    }
    this.chatLines.addElement(line);

    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < this.chatLines.size() - 1; i++) {
      buffer.append(
          new StringBuffer().append((String) this.chatLines.elementAt(i)).append("~").toString());
    }
    buffer.append((String) this.chatLines.elementAt(this.chatLines.size() - 1));
    this.chatWrapped = wrapText(buffer.toString(), this.chatWidth - 20);
  }

  /**
   * Draws the chat box upwards from chatY: background, a column of 7-pixel edge tiles on each
   * side, a row along the top, a centre tab made of the mirrored and plain top images, the title,
   * and up to six wrapped lines starting at chatScroll.
   */
  private void drawChatBox(Graphics graphics) {
    graphics.setColor(8356934);
    graphics.fillRect(this.chatX, this.chatY - this.chatHeight, this.chatWidth, this.chatHeight);

    graphics.setColor(7256);
    graphics.drawLine(this.chatX, this.chatY, this.chatY + this.chatWidth, this.chatY);

    int left = this.chatX;
    int top = this.chatY - 7;
    for (int row = 0; row < this.chatTilesY; row++) {
      graphics.setClip(left, top - row * 7, 7, 7);
      graphics.drawImage(this.chatEdgeSmall, left, top - row * 7, 20);
    }

    int right = this.chatX + this.chatWidth - 7;
    for (int row = 0; row < this.chatTilesY; row++) {
      graphics.setClip(right, top - row * 7, 7, 7);
      // Drawing the image 14 pixels left shows its cell at x 14..20 through the 7-pixel clip.
      graphics.drawImage(this.chatEdgeImage, right - 14, top - row * 7, 20);
    }

    int headTop = this.chatY - this.chatHeight;
    graphics.setClip(this.chatX, headTop, 7, 7);
    graphics.drawImage(this.chatEdgeSmall, this.chatX - 7, headTop, 20);

    int tabX = this.chatX + 7;
    for (int col = 0; col < this.chatTilesX; col++) {
      graphics.setClip(tabX + col * 7, headTop, 7, 7);
      graphics.drawImage(this.chatEdgeImage, tabX + col * 7, headTop, 20);
    }

    int rightCapX = this.chatX + this.chatWidth - 7;
    graphics.setClip(rightCapX, headTop, 7, 7);
    graphics.drawImage(this.chatEdgeImage, rightCapX - 7, headTop, 20);

    int centerX = this.chatX + (this.chatWidth >> 1);

    headTop += 6;
    // The mirrored half is anchored at its right and bottom edge on the centre line, and the plain
    // half at its left and bottom edge, so together they form one tab 66 pixels wide.
    graphics.setClip(centerX - 33, headTop - 19, 33, 19);
    graphics.drawImage(this.topTabImage, centerX, headTop, 40);
    graphics.setClip(centerX, headTop - 19, 33, 19);
    graphics.drawImage(this.topImage, centerX, headTop, 36);

    // The clip is reset before the title because the title sits on the tab, outside the text area
    // clipped next.
    graphics.setClip(0, 0, 176, 220);
    drawOutlinedText("聊天记录", centerX, headTop - 18, graphics, 17, 5908232, 16777215);

    int textX = this.chatX + 10;
    headTop += 6;
    graphics.setClip(textX, headTop, this.chatWidth - 20, this.chatHeight - 14);
    // Six lines match the height given to setChatBox; lines past the end of chatWrapped are
    // skipped.
    for (int line = 0; line < 6; line++) {
      if (this.chatScroll + line < this.chatWrapped.size()) {
        graphics.drawString((String) this.chatWrapped.elementAt(line + this.chatScroll), textX,
                            headTop + lineHeight * line, 20);
      }
    }
  }

  /**
   * Restarts the idle count from zero; run leaves the game if it reaches 1800 before
   * stopIdleTimer.
   */
  public final void startIdleTimer() {
    this.idleActive = true;
    this.idleTicks = 0;
  }

  public final void stopIdleTimer() {
    this.idleActive = false;
  }

  /**
   * Lets the loop resume input, updates and drawing after pause.
   */
  public final void resume() {
    renderEnabled = true;
  }

  public final void pause() {
    renderEnabled = false;
  }

  /**
   * Restores per-round state: all seats empty, ones wild, last bid 1 x 1 and a composed bid of 2
   * dice at face 7, timer off.
   */
  private void resetGame() {
    this.idleActive = false;
    menuLocked = false;
    inputLocked = false;
    this.maxBidReached = false;
    this.onesWild = true;
    this.chatOpen = false;
    this.seatTop = this.seatBottom = this.seatRight = this.seatLeft = -1;
    this.lastBid[0] = 1;
    this.lastBid[1] = 1;
    this.myBid[0] = 2;
    this.myBid[1] = 7;
    this.faceIndex = 0;
    this.countdown = -1;
    this.animFrame = 0;
  }

  /**
   * Returns rulesText with its '~' markers removed.
   */
  public final String getRules() {
    return "吹牛游戏指南操作：每人5个骰子，【←】【→】用来选择骰子面数；【↑】【↓】用来选择骰子个数，骰数＝骰子个数*骰子面数，然后通过自己的判断选择相信或者不相信，相信的话游戏继续规则一样，不相信的话游戏结束，展示结果。（当掷出的骰子面数是1时，1即为王牌，可分别充当任何骰数，然而当1被当成骰数叫出时，则失去王牌的作用。每家所喊出的骰数总和必须大于上家，若怀疑对方吹牛，可喊开牌。）输赢规则：自己不相信别人开盘，别人吹破则自己赢，反之则输。别人不相信自己开盘，自己吹破则自己输，反之则赢。点数获得规则：玩家赢得点数=骰数×1=股子个数×股子面数×1。玩家输的点数＝前一玩家叫的股数。玩家不输不赢者的点数不变，若不是自己开盘或自己叫别人开盘，则不输不赢。玩家使用右软键可以进行聊天，数字键0可以打开或关闭聊天记录查看聊天信息。";
  }

  /**
   * The layout is fixed at 176x220 pixels whatever the real canvas size.
   */
  public final int getScreenWidth() {
    return 176;
  }

  public final int getScreenHeight() {
    return 220;
  }

  public final void drawFrame(Graphics graphics) {
    drawFrameImages(graphics);
    drawBottomBar(graphics);
  }

  /**
   * Loads "/name.png" from the application resources; on failure it logs and returns a blank 1x1
   * image, so later drawImage calls still have an image, and returns null only if even that fails.
   */
  public final Image loadImage(String name) {
    try {
      return Image.createImage(new StringBuffer("/").append(name).append(".png").toString());
    } catch (Exception ex) {
      logDebug(new StringBuffer("ERR IMAGE    :").append(name).toString());
      try {
        return Image.createImage(1, 1);
      } catch (Exception ignored) {
        return null;
      }
    }
  }

  /**
   * Only the most recent press before a frame is seen, because handleKeys reads lastKey once per
   * frame.
   */
  public final void keyPressed(int key) {
    lastKey = mapKey(key);
  }

  /**
   * A press and release within one frame is lost, since the release sets lastKey back to 1000
   * before handleKeys runs. It also clears the arrow highlight on the stats screen.
   */
  public final void keyReleased(int key) {
    lastKey = 1000;
    this.selectDirection = 0;
  }

  /**
   * Leaves the game: clears the menu and the chat history, sets the screen to -1 so the loop stops
   * drawing, slows the loop to 100 ms, re-enables the host and passes the screen code to
   * host.exitGame.
   */
  public final void switchScreen(byte screen) {
    if (this.optionMenu != null) {
      this.optionMenu.clearItems();
    }

    if (this.chatLines != null) {
      this.chatLines.removeAllElements();
    }

    if (this.chatWrapped != null) {
      this.chatWrapped.removeAllElements();
    }
    currentScreen = -1;
    this.frameDelay = 100L;
    notifyHostState(true);
    this.host.exitGame(screen);
  }

  private static SaveRecord getUserInfo() {
    return UserInfoStore.load();
  }

  /**
   * Draws the current screen; screens 0 to 7 also draw the message ticker, and the chat box is
   * drawn last on top of every screen.
   */
  public final void paint(Graphics graphics) {
    graphics.setFont(font);
    switch (currentScreen) {
      case 0:
        drawStartScreen(graphics);
        drawMessageTicker(graphics);
        break;

      case 1:
        drawBidScreen(graphics);
        drawMessageTicker(graphics);
        break;

      case 2:
        drawChallengeScreen(graphics);
        drawMessageTicker(graphics);
        break;

      case 3:
        drawResultScreen(graphics);
        drawMessageTicker(graphics);
        break;

      case 4:
        drawShowScreen(graphics);
        drawMessageTicker(graphics);
        break;

      case 5:
        drawEndScreen(graphics);
        drawMessageTicker(graphics);
        break;

      case 6:
        this.waitScreen.paint(graphics);
        drawSoftkeys(graphics, 5, 1);
        drawMessageTicker(graphics);
        break;

      case 7:
        drawContinueScreen(graphics);
        drawMessageTicker(graphics);
        break;

      case 9:
        drawHelpScreen(graphics);
        break;

      case 10:
        drawSoundSettings(graphics);
        break;

      case 11:
        // The menu keeps the turn timer running even though drawCountdown is not drawn here, and
        // sends a quit through onTimeout at 0. With no timer running it returns before the chat
        // box step.
        drawSoftkeys(graphics, -1, 3);
        this.optionMenu.paint(graphics);
        if (this.countdown < 0) {
          return;
        }
        if (this.countdown == 0) {
          onTimeout();
        }
        this.countdown--;
        break;

      case 12:
        drawStatsScreen(graphics);
        break;

      case 13:
        drawFrame(graphics);
        drawSeats(graphics);
        drawDialogScreen(graphics);
        break;

      case 14:
        drawDialogBox(graphics, pendingDialogMessage);
        break;
    }


    if (this.chatOpen) {
      drawChatBox(graphics);
    }
  }

  /**
   * Scrolls the tip 4 pixels left per frame inside a 110-pixel window starting at x 33; once the
   * text's right end passes x 33 it restarts at 143, the window's right edge.
   */
  private void drawTipScroll(Graphics graphics, int index) {
    graphics.setClip(33, this.marqueeY, 110, 20);
    drawOutlinedText(tipLines[index], this.marqueeX, this.marqueeY, graphics, 20, 0, 16777215);

    this.marqueeX -= 4;
    if (font.stringWidth(tipLines[index]) + this.marqueeX < 33)
      this.marqueeX = 143;
    graphics.setClip(0, 0, 176, 220);
  }

  /**
   * Draws the text at the eight one-pixel offsets around the point in the outline colour, then
   * once on top in the text colour.
   */
  public final void drawOutlinedText(String text, int x, int y, Graphics graphics, int anchor,
                                     int outlineColor, int textColor) {
    graphics.setColor(outlineColor);
    graphics.drawString(text, x, y - 1, anchor);
    graphics.drawString(text, x, y + 1, anchor);
    graphics.drawString(text, x - 1, y - 1, anchor);
    graphics.drawString(text, x - 1, y + 1, anchor);
    graphics.drawString(text, x - 1, y, anchor);
    graphics.drawString(text, x + 1, y - 1, anchor);
    graphics.drawString(text, x + 1, y + 1, anchor);
    graphics.drawString(text, x + 1, y, anchor);
    graphics.setColor(textColor);
    graphics.drawString(text, x, y, anchor);
  }

  /**
   * Builds the frame pieces and the centre panel once. The panel is 114 pixels wide and 195 - 2 *
   * panelOffset tall, e.g. 133 when panelOffset is 31.
   */
  private void loadImages() {
    int panelHeight = 195 - (panelOffset << 1);
    circleImages = new Image[4];
    barImages = new Image[4];
    circleImages[0] = loadImage("gamecn/yuan");
    barImages[0] = loadImage("gamecn/tiao");
    try {
      // The three rotations give the other three corners and bars from one image.
      circleImages[1] = Image.createImage(circleImages[0], 0, 0, 32, 32, Sprite.TRANS_ROT90);
      circleImages[2] = Image.createImage(circleImages[0], 0, 0, 32, 32, Sprite.TRANS_ROT180);
      circleImages[3] = Image.createImage(circleImages[0], 0, 0, 32, 32, Sprite.TRANS_ROT270);

      barImages[1] = Image.createImage(barImages[0], 0, 0, 176, 31, Sprite.TRANS_ROT90);
      // The rotated top bar is panelOffset tall so it meets the panel drawn at y panelOffset.
      barImages[2] = Image.createImage(barImages[0], 0, 0, 176, panelOffset, Sprite.TRANS_ROT180);
      barImages[3] = Image.createImage(barImages[0], 0, 0, 176, 31, Sprite.TRANS_ROT270);
    } catch (Exception ex) {
      ex.printStackTrace();
      logDebug("error");
    }

    menuPanelImage = Image.createImage(114, panelHeight);
    Graphics graphics;
    (graphics = menuPanelImage.getGraphics()).setColor(39236);
    graphics.fillRect(0, 0, 114, panelHeight);

    Image image = loadImage("gamecn/jiao");
    // Centres the 81-pixel-tall background vertically in the panel.
    graphics.drawImage(loadImage("gamecn/bg"), 16, panelHeight - 81 >> 1, 20);
    graphics.drawImage(image, 0, 0, 20);
    // One corner image is drawn at all four corners by rotating it and anchoring it at each
    // corner.
    graphics.drawRegion(image, 0, 0, 7, 7, Sprite.TRANS_ROT90, 114, 0, 24);
    graphics.drawRegion(image, 0, 0, 7, 7, Sprite.TRANS_ROT180, 114, panelHeight, 40);
    graphics.drawRegion(image, 0, 0, 7, 7, Sprite.TRANS_ROT270, 0, panelHeight, 36);

    graphics.setColor(16773376);
    graphics.drawLine(0, 0, 114, 0);
    graphics.drawLine(113, 0, 113, panelHeight);
    graphics.drawLine(0, panelHeight - 1, 114, panelHeight - 1);
    graphics.drawLine(0, 0, 0, panelHeight);

    // Requests a collection after the temporary images used to build the panel are dropped.
    System.gc();
  }

  /**
   * Top bar centred at x 88, bottom bar ending at y 195, side bars from y 9, four corners, then
   * the panel at (31, panelOffset).
   */
  private static void drawFrameImages(Graphics graphics) {
    graphics.drawImage(barImages[2], 88, 0, 17);
    graphics.drawImage(barImages[0], 88, 195, 33);
    graphics.drawImage(barImages[1], 0, 9, 20);
    graphics.drawImage(barImages[3], 145, 9, 20);

    graphics.drawImage(circleImages[0], 176, 195, 40);
    graphics.drawImage(circleImages[1], 0, 195, 36);
    graphics.drawImage(circleImages[2], 0, 0, 20);
    graphics.drawImage(circleImages[3], 176, 0, 24);
    graphics.drawImage(menuPanelImage, 31, panelOffset, 20);
  }

  /**
   * Shows the selected other player's head and five stats, the block centred vertically, e.g. (220
   * - 5 * 16 - 24) >> 1 = 58 for 16-pixel lines. The arrow on the side of the last LEFT or RIGHT
   * press is white until the key is released.
   */
  private void drawStatsScreen(Graphics graphics) {
    drawRoundFrame(graphics, 0, 0, 176, 220);

    int top = 220 - this.statLabels.length * lineHeight - 24 >> 1;
    drawHead(graphics, players[this.selectedSeat].head, 30, top);

    if (this.selectDirection < 0) {
      graphics.setColor(16777215);
      graphics.fillTriangle(22, top + 12, 26, top + 8, 26, top + 16);
    } else {
      graphics.setColor(0);
      graphics.fillTriangle(22, top + 12, 26, top + 8, 26, top + 16);
    }
    if (this.selectDirection > 0) {
      graphics.setColor(16777215);
      graphics.fillTriangle(62, top + 12, 58, top + 8, 58, top + 16);
    } else {
      graphics.setColor(0);
      graphics.fillTriangle(62, top + 12, 58, top + 8, 58, top + 16);
    }

    top += 25;
    graphics.setColor(125, 0, 0);
    graphics.drawString(new StringBuffer(String.valueOf(this.statLabels[0])).append("：")
                        .append(players[this.selectedSeat].userId).toString(), 15, top, 20);
    graphics.drawString(new StringBuffer(String.valueOf(this.statLabels[1])).append("：")
                        .append(players[this.selectedSeat].nickname).toString(), 15,
                        top + lineHeight, 20);
    graphics.drawString(new StringBuffer(String.valueOf(this.statLabels[2])).append("：")
                        .append(players[this.selectedSeat].gender).toString(), 15,
                        top + 2 * lineHeight, 20);
    graphics.drawString(new StringBuffer(String.valueOf(this.statLabels[3])).append("：")
                        .append(players[this.selectedSeat].winRate).append("%").toString(), 15,
                        top + 3 * lineHeight, 20);
    graphics.drawString(new StringBuffer(String.valueOf(this.statLabels[4])).append("：")
                        .append(players[this.selectedSeat].points).toString(), 15,
                        top + 4 * lineHeight, 20);
    graphics.drawString("返回", 169, 215, 40);
  }

  /**
   * Sound setting shown on screen 10; toggled by handleSoundKeys.
   */
  private boolean soundOn;

  private void drawSoundSettings(Graphics graphics) {
    drawRoundFrame(graphics, 0, 136, 176, 84);
    graphics.setColor(125, 0, 0);
    graphics.drawString(new StringBuffer("音效：").append(this.soundOn ? "开" : "关").toString(), 88,
                        136 + lineHeight, 17);
    graphics.drawString("修改", 7, 215, 36);
    graphics.drawString("返回", 169, 215, 40);
  }

  /**
   * Orange fill with three dark outlines, then a pale inner panel inset by 7 pixels with a pink
   * outline.
   */
  private static void drawRoundFrame(Graphics graphics, int x, int y, int w, int h) {
    graphics.setColor(235, 97, 0);
    graphics.fillRoundRect(x, y, w, h, 10, 10);
    graphics.setColor(0, 0, 0);
    graphics.drawRoundRect(x, y, w, h, 10, 10);
    graphics.setColor(161, 34, 0);
    graphics.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 10, 10);
    graphics.setColor(125, 0, 0);
    graphics.drawRoundRect(x + 2, y + 2, w - 4, h - 4, 10, 10);
    graphics.setColor(255, 239, 250);
    graphics.fillRoundRect(x + 7, y + 7, w - 14, h - 14, 10, 10);
    graphics.setColor(255, 160, 160);
    graphics.drawRoundRect(x + 7, y + 7, w - 14, h - 14, 10, 10);
  }

  /**
   * Centres the 146-pixel text column, i.e. x 15, and draws the up or down arrow only when lines
   * are hidden above or below.
   */
  private void drawHelpScreen(Graphics graphics) {
    drawRoundFrame(graphics, 0, 0, 176, 220);

    graphics.setColor(125, 0, 0);
    int x = 176 - this.helpTextWidth >> 1;
    graphics.drawString("游戏帮助", 88, 10, 17);

    for (int line = 0; line < this.helpVisibleLines; line++) {
      if (line + this.helpScroll < this.helpLines.size()) {
        graphics.drawString((String) this.helpLines.elementAt(this.helpScroll + line), x,
                            30 + lineHeight * line, 20);
      }
    }

    graphics.drawString("返回", 169, 215, 40);

    if (this.helpScroll > 0) {
      for (int i = 0; i < 4; i++) {
        graphics.drawLine(88 - i, 203 + i, 88 + i, 203 + i);
      }
    }

    if (this.helpVisibleLines + this.helpScroll < this.helpLines.size()) {
      for (int i = 0; i < 4; i++) {
        graphics.drawLine(88 - i, 211 - i, 88 + i, 211 - i);
      }
    }
  }

  /**
   * Frame loop: runs a frame when more than frameDelay ms have passed since the last one, then
   * sleeps for the rest of the frame less 10 ms so the next check comes just in time. The first
   * frame runs at once because startTime starts at 0. An exception thrown anywhere in a frame, for
   * example from parsing a server line, ends the loop and with it the thread.
   */
  public final void run() {
    try {
      long startTime = 0L;
      long elapsed = 0L;
      while (this.running) {
        Thread.yield();
        long currentTime = System.currentTimeMillis();
        elapsed = currentTime - startTime;

        if (elapsed > this.frameDelay) {
          if (renderEnabled && currentScreen != -1) {
            handleKeys();
            updateGame();
            repaint();
            serviceRepaints();
            if (this.idleActive) {
              this.idleTicks++;
              // 1800 frames without stopIdleTimer means a network action has not returned, so the
              // game is left.
              if (this.idleTicks >= 1800) {
                stopIdleTimer();
                switchScreen((byte) 1);
              }
            }
          }

          sleepMillis(this.frameDelay - (System.currentTimeMillis() - currentTime) - 10L);
          startTime = currentTime;
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Only one loop thread is expected; stop ends it after the current pass.
   */
  private void startGameLoop() {
    this.running = true;
    (new Thread(this)).start();
  }

  public final void stop() {
    this.running = false;
  }

  /**
   * Zero or negative durations are skipped, so an overlong frame does not sleep at all.
   */
  private static void sleepMillis(long millis) {
    if (millis > 0L) {
      try {
        Thread.sleep(millis);
        return;
      } catch (InterruptedException ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Splits on every separator and keeps empty fields, e.g. "a||b" gives "a", "", "b"; a trailing
   * separator gives a trailing empty field and an empty text gives one empty field.
   */
  public static String[] splitString(String text, char separator) {
    Vector vector = new Vector();
    int length = text.length();
    int start = 0;
    for (int i = 0; i < length; i++) {
      if (text.charAt(i) == separator) {
        vector.addElement(text.substring(start, i));
        start = i + 1;
      }
    }
    vector.addElement(text.substring(start, length));

    String[] parts = new String[vector.size()];
    for (int i = 0; i < parts.length; i++) {
      parts[i] = new String((String) vector.elementAt(i));
    }
    return parts;
  }

  public final String getLabel() {
    return "CN";
  }

  /**
   * Splits incoming data on '|' and queues the non-empty pieces for processIncoming, one per
   * frame.
   */
  public final void queueMessages(String data) {
    String[] parts = splitString(data, '|');
    for (int i = 0; i < parts.length; i++) {
      logDebug(new StringBuffer("被动协议 data[").append(i).append("]=").append(parts[i]).toString());
      if (!parts[i].equals("")) {
        this.incomingLines.addElement(parts[i]);
      }
    }
  }

  // Handles the oldest queued server message
  private void processIncoming() {
    // The line is left queued, so it is handled once the menu closes.
    if (menuLocked) {
      return;
    }
    if (this.incomingLines.size() == 0) {
      return;
    }

    logDebug(new StringBuffer("(String)dlreStr.elementAt(0)=")
             .append((String) this.incomingLines.elementAt(0)).append("...").toString());
    String[] parts;
    // The first space-separated word is the command; its arguments follow as further words.
    if ((parts = splitString((String) this.incomingLines.elementAt(0), ' '))[0]
            .equals("CN-BEGIN")) {
      // The player count comes from the word count, one command word plus five per player: 21 or
      // more words means 4 players, 16 means 3 and 11 means 2. Fewer than 11 leaves the previous
      // count and array.
      if (parts.length >= 21) {
        initPlayers(4);
      } else if (parts.length >= 16) {
        initPlayers(3);
      } else if (parts.length >= 11) {
        initPlayers(2);
      }

      String myId = getUserInfo().userId;

      for (int i = 0; i < playerCount; i++) {
        int base = i * 5;
        if (parts[base + 1].equals(myId)) {
          mySeatIndex = i;

          if (mySeatIndex == 0) {
            // Preselects the first player other than the local one for the stats screen.
            this.selectedSeat = 1;
          } else {
            this.selectedSeat = 0;
          }
        }
        players[i].userId = parts[base + 1];

        players[i].nickname = parts[base + 2];

        players[i].head = Integer.parseInt(parts[base + 3]);

        // Gender "1" is shown as female, anything else as male.
        players[i].gender = parts[base + 4].equals("1") ? "女" : "男";
      }

      // Seats can be mapped only after the loop has found mySeatIndex.
      mapSeats();

      // A currentTurn of -1 makes the next CN-TURN only place the marker, leaving the screen
      // choice to the roll animation.
      currentTurn = -1;
      this.moveTarget = -1;
      turnPlayer = -1;
    } else if (parts[0].equals("CN-PARA")) {
      // One comma-separated list with three fields per player: points, wins and losses.
      String[] fields = splitString(parts[1], ',');

      for (int i = 0; i < playerCount; i++) {
        int base = 3 * i;

        players[i].points = fields[base];

        players[i].winRate = calcWinRate(Integer.parseInt(fields[base + 1]),
                                       Integer.parseInt(fields[base + 2]));
      }

      // Rebuilds the score bar so the local player's new points show.
      buildScoreBar();
    } else if (parts[0].equals("CN-DICE")) {
      for (int i = 0; i < 5; i++) {
        players[mySeatIndex].dice[i] = (byte) Integer.parseInt(parts[i + 1]);
      }
      sortDice(players[mySeatIndex].dice);
      changeScreen((byte) 0);
    } else if (parts[0].equals("CN-TURN")) {
      turnPlayer = Integer.parseInt(parts[1]);
      logDebug(new StringBuffer("playerGameTURN=").append(currentTurn).toString());

      // Only turns after the first change the screen. On the local player's turn, an unbeatable
      // standing bid goes straight to the challenge screen with the call choice, otherwise to the
      // bid screen; on other turns the challenge screen waits.
      if (currentTurn != -1) {
        computeTurnSeat(turnPlayer);

        if (mySeatIndex == turnPlayer) {

          if (this.lastBid[0] >= playerCount * 5 && this.lastBid[1] >= 6) {
            changeScreen((byte) 2);

            this.challengePanel.phase = 2;

            this.maxBidReached = true;
          } else {
            changeScreen((byte) 1);
            this.myTurnDone = false;
          }
        } else {
          changeScreen((byte) 2);
        }
      } else {
        computeTurnSeat(turnPlayer);
      }
    } else if (parts[0].equals("CN-HIM")) {
      // Another player's bid as seat, count and face; the local player's own bid is ignored. It
      // also becomes the starting value for the local player's next bid.
      if (mySeatIndex != Integer.parseInt(parts[1])) {
        this.lastBid[0] = Integer.parseInt(parts[2]);
        this.lastBid[1] = Integer.parseInt(parts[3]);
        this.myBid[0] = this.lastBid[0];
        this.myBid[1] = this.lastBid[1];
        this.diceCount[1] = this.lastBid[1];
        // Once face 1 has been bid, ones are no longer counted as wild in CN-SHOW.
        if (this.lastBid[1] == 1) {
          this.onesWild = false;
        }

        // The challenge panel exists only on the challenge screen; on any other screen the bid is
        // only recorded.
        if (this.lastBid[0] >= playerCount * 5 && this.lastBid[1] >= 6) {
          if (this.challengePanel != null) {
            this.challengePanel.phase = 2;
          }
          this.maxBidReached = true;
        } else if (this.challengePanel != null) {
          this.challengePanel.phase = 1;
        }
        // Restarts the turn timer for the local player's answer.
        startCountdown();
      }
    } else if (parts[0].equals("CN-WINLOSE")) {
      String[] fields;
      // Two comma-separated fields per player, state and amount; the line is skipped while
      // quitting or if the field count is wrong.
      if (!inputLocked && (fields = splitString(parts[1], ',')).length == playerCount * 2) {
        for (int i = 0; i < playerCount; i++) {

          players[i].resultState = (byte) Integer.parseInt(fields[i * 2]);

          players[i].amount = fields[i * 2 + 1];
          // The local player's state picks the result screen: 1 goes to screen 4, 0 to screen 5
          // and 2 to screen 3. Any other state changes nothing.
          switch (players[i].resultState) {
            case 1:
              if (mySeatIndex == i) {
                changeScreen((byte) 4);
              }

              // State 1 amounts are shown with a leading '-', added when it is missing.
              if (players[i].amount.indexOf("-") == -1) {
                players[i].amount = new StringBuffer("-").append(players[i].amount).toString();
              }
              break;

            case 0:
              if (mySeatIndex == i) {
                changeScreen((byte) 5);
              }
              break;

            case 2:
              if (mySeatIndex == i) {
                changeScreen((byte) 3);
              }
              break;
          }
        }
      }
    } else if (parts[0].equals("CN-SHOW")) {
      // Every player's five dice, in player order. diceCount[0] counts dice showing the bid face
      // plus ones while they are wild, e.g. face 4 bid over 1, 4, 4, 2, 6 counts 3.
      String[] fields = splitString(parts[1], ',');
      this.diceCount[0] = 0;
      logDebug(new StringBuffer(String.valueOf(this.onesWild)).append("diceCount[0]")
               .append(this.diceCount[0]).append("diceCount[1]=").append(this.diceCount[1])
               .toString());

      for (int i = 0; i < playerCount; i++) {
        for (int j = 0; j < 5; j++) {
          players[i].dice[j] = (byte) Integer.parseInt(fields[i * 5 + j]);


          if (players[i].dice[j] == this.diceCount[1]) {
            this.diceCount[0]++;
          }

          if (this.onesWild && players[i].dice[j] == 1) {
            this.diceCount[0]++;
          }
          logDebug(new StringBuffer(String.valueOf(this.onesWild)).append("diceCount[0]=")
                   .append(this.diceCount[0]).toString());
        }
        sortDice(players[i].dice);
      }
    } else if (parts[0].equals("CN-RES")) {
      logDebug(new StringBuffer("data[1]=").append(parts[1]).toString());
    } else if (parts[0].equals("CN-MISS")) {
      logDebug(new StringBuffer("data[1]=").append(parts[1]).toString());
      runNetworkAction((byte) 15);
    }

    // Every command, known or not, removes exactly one line, so each frame advances the queue by
    // one.
    this.incomingLines.removeElementAt(0);
  }

  /**
   * With no losses the rate is 99 even if there are no wins; otherwise it is the truncated
   * percentage, e.g. 3 wins and 1 loss give 75. The result is never above 99, so drawNumber's two
   * digits always fit.
   */
  private static int calcWinRate(int wins, int losses) {
    if (losses == 0)
      return 99;
    if (wins == 0) {
      return 0;
    }
    return wins * 100 / (wins + losses);
  }

  // Sends a server command on a worker thread
  private void runNetworkAction(final byte action) {
    // Each action calls host encode with one command and splits the reply on '|'. A first field
    // other than CN-OK leaves the game through switchScreen(1). Actions other than chat start the
    // idle timer first, so a reply that never comes ends the game after 1800 frames.
    this.threadAction = action;
    (new Thread() {
      public final DiceGameCanvas outer = DiceGameCanvas.this;

      public final void run() {
        // Each thread runs its own action; threadAction is shared by every such thread.
        switch (action) {
          case 12: {
            outer.startIdleTimer();

            String s;
            String[] parts =
                DiceGameCanvas.splitString(s = getHost(outer).encode(
                    new StringBuffer("c=CN-OUT+").append(outer.myBid[0]).append("+")
                    .append(outer.myBid[1]).toString()), '|');


            DiceGameCanvas.logDebug(new StringBuffer("out=").append(s).toString());
            if (!parts[0].equals("CN-OK")) {
              outer.switchScreen((byte) 1);
            }
            outer.stopIdleTimer();
            break;
          }

          case 13: {
            outer.startIdleTimer();

            String s;
            String[] parts = DiceGameCanvas.splitString(s = getHost(outer).encode("c=CN-PASS"), '|');


            DiceGameCanvas.logDebug(new StringBuffer("pass=").append(s).toString());
            if (!parts[0].equals("CN-OK")) {
              outer.switchScreen((byte) 1);
            }
            outer.stopIdleTimer();
            break;
          }

          case 14: {
            outer.startIdleTimer();

            String s;
            String[] parts = DiceGameCanvas.splitString(s = getHost(outer).encode("c=CN-CALL"), '|');


            DiceGameCanvas.logDebug(new StringBuffer("call=").append(s).toString());
            if (!parts[0].equals("CN-OK")) {
              outer.switchScreen((byte) 1);
            }
            outer.stopIdleTimer();
            break;
          }

          case 15: {
            outer.startIdleTimer();
            // Locks input at once so no key or CN-WINLOSE result acts while the quit is pending.
            DiceGameCanvas.setInputLocked(true);
            String s;
            String[] parts = DiceGameCanvas.splitString(s = getHost(outer).encode("c=CN-QUIT"), '|');


            DiceGameCanvas.logDebug(new StringBuffer("quit=").append(s).toString());

            // Unlike the other actions, a CN-OK reply here also leaves the game, with code 0
            // instead of 1.
            if (parts[0].equals("CN-OK")) {
              outer.switchScreen((byte) 0);
            } else {
              outer.switchScreen((byte) 1);
            }
            outer.stopIdleTimer();
            break;
          }

          case 16: {
            outer.startIdleTimer();

            String s;
            String[] parts = DiceGameCanvas.splitString(s = getHost(outer).encode("c=CN-NEXT"), '|');


            DiceGameCanvas.logDebug(new StringBuffer("next=").append(s).toString());

            if (!parts[0].equals("CN-OK")) {
              outer.switchScreen((byte) 1);
            }
            outer.stopIdleTimer();
            break;
          }

          case 20: {
            outer.threadAction = -1;
            String s;
            // Only the text sent is taken out of the buffer, before it goes, whatever the reply.
            String text = getOutgoing(outer).toString();
            getOutgoing(outer).delete(0, text.length());
            // The reply is only logged when it is "OK|"; no other reply changes anything.
            if ((s = getHost(outer).encode(
                     new StringBuffer("c=TALKTABLE+").append(MessageCodec
                         .escape(text)).toString()))
                .equals("OK|")) {
              DiceGameCanvas.logDebug(new StringBuffer("TALKTABLE:").append(s).toString());
            }
            break;
          }
        }

        outer.threadAction = -1;
      }
    }).start();
  }

  /**
   * Text is appended to the shared buffer that the chat worker takes out and sends.
   */
  public final void sendChat(String text) {
    this.outgoingBuffer.append(text);
    runNetworkAction((byte) 20);
  }

  /**
   * Returns from the chat form to the game and drops the form.
   */
  public final void showGameCanvas() {
    display.setCurrent(this);
    this.chatScreen = null;
  }

  /**
   * Dialog screen 13: box text, with an exit hint 40 pixels lower than the box position.
   */
  private void drawDialogScreen(Graphics graphics) {
    drawDialogBox(graphics, dialogMessage);
    drawOutlinedText("按确定键退出游戏", 88, (220 - lineHeight - 30 >> 1) + 40, graphics, 17, 0,
                     16777215);
  }

  /**
   * Switches screens without changeScreen, so the previous screen's images and panels stay loaded.
   */
  private static void showDialog(String message, byte screen) {
    pendingDialogMessage = message;
    previousScreen = currentScreen;
    currentScreen = screen;
  }

  /**
   * Sizes the box to the text plus 36 pixels and centres it in the area above the softkey row,
   * e.g. 100-pixel text gives width 136 at x 20; text wider than the screen starts at x 0.
   */
  private static void drawDialogBox(Graphics graphics, String text) {
    int width = font.stringWidth(text) + 16 + 20;
    int height = lineHeight + 16 + 10;
    int x;
    if ((x = 176 - width >> 1) < 0) {
      x = 0;
    }
    int y = 220 - height - 30 >> 1;

    graphics.setColor(7798784);
    graphics.fillRoundRect(x, y, width, height, 10, 10);

    graphics.setColor(15623680);
    graphics.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 10, 10);


    graphics.setColor(16772863);
    graphics.fillRoundRect(x + 6, y + 6, width - 12, height - 12, 10, 10);

    graphics.setColor(8192000);
    graphics.drawString(text, x + 18, y + 13, 20);
  }

  // Maps a server seat number to the screen position of the player on turn
  private void computeTurnSeat(int turn) {
    // Remembers the old position so drawTurnMarker slides the marker from it. Two players use only
    // bottom and top. A turn that matches no seat leaves currentTurn as it was.
    this.moveTarget = currentTurn;
    if (playerCount == 2) {
      if (turn == this.seatBottom) {
        currentTurn = 0;
        return;
      }
      if (turn == this.seatTop) {
        currentTurn = 2;
        return;
      }
    } else if (playerCount == 3) {
      if (turn == this.seatBottom) {
        currentTurn = 0;
        return;
      }
      if (turn == this.seatLeft) {
        currentTurn = 1;
        return;
      }
      if (turn == this.seatRight) {
        currentTurn = 3;
        return;
      }
    } else if (playerCount == 4) {
      if (turn == this.seatBottom) {
        currentTurn = 0;
        return;
      }
      if (turn == this.seatLeft) {
        currentTurn = 1;
        return;
      }
      if (turn == this.seatTop) {
        currentTurn = 2;
        return;
      }
      if (turn == this.seatRight) {
        currentTurn = 3;
        return;
      }
    }
  }

  /**
   * Starts a session: drops queued lines until a CN-BEGIN is at the head, refreshes the score bar,
   * resets round state, forces a new players array and shows the waiting screen.
   */
  public final void update() {
    String[] parts;

    for (int size = this.incomingLines.size(); size > 0
            && !(parts = splitString((String) this.incomingLines.elementAt(0), ' '))[0]
            .equals("CN-BEGIN"); size = this.incomingLines.size()) {
      this.incomingLines.removeElementAt(0);
    }
    buildScoreBar();
    this.frameDelay = 50L;

    resetGame();


    if (this.optionMenu == null) {
      this.optionMenu = new MenuList(this);
    }
    firstInit = true;
    inputLocked = false;
    changeScreen((byte) 6);

    display.setCurrent(this);
  }

  /**
   * Number, star and pound keys and the codes -6 and -7 pass through unchanged; all other keys
   * become game actions such as UP or FIRE. -6 acts as the left soft key and -7 as the right one,
   * matching the labels drawn at the bottom corners.
   */
  private int mapKey(int key) {
    switch (key) {
      default:
        return getGameAction(key);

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
      case -7:
      case -6:
        return key;
    }
  }

  public static void logDebug(String text) {
    if (logEnabled) {
      System.out.println(text);
    }
  }

  public int tableY;
  public int nameColumnX;
  public int nameColumnWidth;

  /**
   * Two columns, nickname and amount, with rows 20 pixels apart. Nicknames wider than the
   * four-glyph column scroll left 2 pixels per frame inside a clip and restart once they have
   * moved by their full width.
   */
  private void drawPlayerTable(Graphics graphics) {
    drawOutlinedText("昵称", this.nameColumnX, this.tableY, graphics, 20, 0, 16777215);

    drawOutlinedText("输赢", this.nameColumnX + (cjkCharWidth << 2) + 16, this.tableY, graphics, 20,
                     0, 16777215);

    graphics.setColor(16777215);

    int offsetY = 0;
    for (int i = 0; i < playerCount; i++) {
      offsetY += 20;
      int textWidth;
      if ((textWidth = font.stringWidth(players[i].nickname)) > this.nameColumnWidth) {
        graphics.setClip(this.nameColumnX, this.tableY + offsetY, this.nameColumnWidth, lineHeight);

        players[i].nameOffset += 2;
        drawOutlinedText(players[i].nickname, this.nameColumnX - players[i].nameOffset,
                         this.tableY + offsetY, graphics, 20, 0, 16777215);

        if (players[i].nameOffset >= textWidth) {
          players[i].nameOffset = 0;
        }
        graphics.setClip(0, 0, 176, 220);
      } else {
        drawOutlinedText(players[i].nickname, this.nameColumnX, this.tableY + offsetY, graphics, 20,
                         0, 16777215);
      }

      drawOutlinedText(players[i].amount, this.nameColumnX + (cjkCharWidth << 2) + 16,
                       this.tableY + offsetY, graphics, 20, 0, 16777215);
    }
  }

  /**
   * Draws win rate, nickname and head for each occupied side, each piece clipped from a shared
   * image. The sides are drawn only when both side seats are set, which mapSeats does for three
   * and four players.
   */
  private void drawSeats(Graphics graphics) {
    if (this.seatTop >= 0) {
      graphics.setClip(61, 0, 26, 13);
      graphics.drawImage(winRateImage, 61, 0, 20);
      graphics.setClip(101, 0, 13, 13);
      graphics.drawImage(winRateImage, 75, 0, 20);
      drawNumber(graphics, players[this.seatTop].winRate, 87, 2);

      graphics.setColor(16777215);

      graphics.drawString(players[this.seatTop].nickname, 88, 14, 17);

      drawHead(graphics, players[this.seatTop].head, 152, 0);
    }

    if (this.seatBottom >= 0) {
      graphics.setClip(61, 182, 26, 13);
      graphics.drawImage(winRateImage, 61, 182, 20);
      graphics.setClip(101, 182, 13, 13);
      graphics.drawImage(winRateImage, 75, 182, 20);
      drawNumber(graphics, players[this.seatBottom].winRate, 87, 184);

      graphics.setColor(16777215);

      graphics.drawString(players[this.seatBottom].nickname, 88, 182, 33);

      drawHead(graphics, players[this.seatBottom].head, 0, 171);
    }

    if (this.seatLeft >= 0 && this.seatRight >= 0) {
      graphics.setClip(0, 71, 13, 13);
      graphics.drawImage(winRateImage, 0, 71, 20);
      graphics.setClip(163, 71, 13, 13);
      graphics.drawImage(winRateImage, 163, 71, 20);
      graphics.setClip(0, 84, 13, 13);
      graphics.drawImage(winRateImage, -13, 84, 20);
      graphics.setClip(163, 84, 13, 13);
      graphics.drawImage(winRateImage, 150, 84, 20);
      drawNumber(graphics, players[this.seatLeft].winRate, 0, 99);

      drawVerticalText(graphics, players[this.seatLeft].nickname, 15, 20);

      drawHead(graphics, players[this.seatLeft].head, 0, 0);

      drawNumber(graphics, players[this.seatRight].winRate, 163, 99);

      drawVerticalText(graphics, players[this.seatRight].nickname, 161, 24);

      drawHead(graphics, players[this.seatRight].head, 152, 171);

      graphics.setClip(0, 110, 13, 13);
      graphics.drawImage(winRateImage, -26, 110, 20);
      graphics.setClip(163, 110, 13, 13);
      graphics.drawImage(winRateImage, 137, 110, 20);
    }
    graphics.setClip(0, 0, 176, 220);
  }

  /**
   * Marker position {x, y} while it slides between seats.
   */
  private int[] animCurrent;
  private boolean animStarted;

  // Moves the cow-head marker to the seat on turn, or animates it there
  private void drawTurnMarker(Graphics graphics, int index) {
    if (this.moveTarget != -1) {
      if (!this.animStarted) {
        this.animCurrent[0] = seatX[this.moveTarget];
        this.animCurrent[1] = seatY[this.moveTarget];
        this.animStarted = true;
      }

      // The non-short-circuit & makes both axes step every frame; with && the y axis would wait
      // until x arrived. At 15 pixels a step, bottom (26, 175) to left (0, 31) takes 2 frames in x
      // and 10 in y.
      if (stepToward(this.animCurrent, 0, seatX[index], 15) & stepToward(this.animCurrent, 1,
                                                                         seatY[index], 15)) {
        this.moveTarget = -1;
        this.animStarted = false;
      }
      drawHornIcon(graphics, this.animCurrent[0], this.animCurrent[1], 1);
    } else {
      if (this.animFrame >= 12) {
        this.animFrame = 0;
      }
      drawHornIcon(graphics, seatX[index], seatY[index], this.animFrame / 3);
      this.animFrame++;
    }
  }

  /**
   * Moves one coordinate a step toward the target and snaps to it when within a step; returns true
   * once it is there, e.g. 26 toward 0 goes 11, then 0.
   */
  private static boolean stepToward(int[] values, int index, int target, int step) {
    if (values[index] == target) {
      return true;
    }
    if (values[index] < target) {
      if (values[index] + step >= target) {
        values[index] = target;
        return true;
      }
      values[index] += step;
    } else {
      if (values[index] - step <= target) {
        values[index] = target;
        return true;
      }
      values[index] -= step;
    }
    return false;
  }

  /**
   * Shows one 24-pixel cell of the horn image: kind 0 the first cell, kinds 1 and 2 the second
   * cell raised 9 and 7 pixels, kind 3 the third, giving a bounce when the kinds cycle.
   */
  private static void drawHornIcon(Graphics graphics, int x, int y, int kind) {
    switch (kind) {
      case 0:
        graphics.setClip(x, y, 24, 20);
        graphics.drawImage(cowHornImage, x, y, 20);
        break;

      case 1:
        graphics.setClip(x, y - 9, 24, 20);
        graphics.drawImage(cowHornImage, x - 24, y - 9, 20);
        break;

      case 2:
        graphics.setClip(x, y - 7, 24, 20);
        graphics.drawImage(cowHornImage, x - 24, y - 7, 20);
        break;

      case 3:
        graphics.setClip(x, y, 24, 20);
        graphics.drawImage(cowHornImage, x - 48, y, 20);
        break;
    }

    graphics.setClip(0, 0, 176, 220);
  }

  /**
   * One character per line, stepping lineHeight - 1 and centred in the 195-pixel play area, e.g. 4
   * characters at 16 pixels start at (195 - 64) >> 1 = 65.
   */
  private static void drawVerticalText(Graphics graphics, String text, int x, int anchor) {
    int length = text.length();


    int y = 195 - lineHeight * length >> 1;
    graphics.setColor(16777215);

    for (int k = 0; k < length; k++) {
      graphics.drawString(text.substring(k, k + 1), x, y, anchor);
      y += lineHeight - 1;
    }
  }

  /**
   * Draws up to two digits from a strip of 7-pixel cells, the image shifted so the wanted cell
   * falls inside the clip; a single digit is moved right 3 pixels. E.g. 75 draws cell 7 at x - 49,
   * then cell 5.
   */
  private static void drawNumber(Graphics graphics, int value, int x, int y) {
    int tens = value / 10;
    int ones = value % 10;

    if (tens > 0) {
      graphics.setClip(x, y, 7, 10);
      graphics.drawImage(numberImage, x - tens * 7, y, 20);
      x += 7;
    } else {
      x += 3;
    }
    graphics.setClip(x, y, 7, 10);
    graphics.drawImage(numberImage, x - ones * 7, y, 20);
    graphics.setClip(0, 0, 176, 220);
  }

  /**
   * The face number selects a 24-pixel cell of the head image.
   */
  private static void drawHead(Graphics graphics, int face, int x, int y) {
    graphics.setClip(x, y, 24, 24);
    graphics.drawImage(headImage, x - face * 24, y, 20);
    graphics.setClip(0, 0, 176, 220);
  }

  public static Image scoreBarImage;

  /**
   * Redraws the cached 176x12 score bar: white over yellow, the local player's points, then five
   * dice 10 pixels apart starting no further left than x 63. Does nothing more until players
   * exists.
   */
  private void buildScoreBar() {
    if (scoreBarImage == null) {
      scoreBarImage = Image.createImage(176, 12);
    }
    if (players == null)
      return;
    Graphics graphics;
    (graphics = scoreBarImage.getGraphics()).setColor(16777215);
    graphics.fillRect(0, 0, 176, 6);
    graphics.setColor(16773376);
    graphics.fillRect(0, 6, 176, 6);


    int scoreX;
    if ((scoreX = drawPointText(graphics, players[mySeatIndex].points, 6, 2, 176, 12)) < 63) {
      scoreX = 63;
    }
    for (int i = 0; i < 5; i++) {
      drawDie(graphics, scoreX, 1, this.dieValues[i]);
      scoreX += 10;
    }
  }


  /**
   * Draws the cached score bar and a points icon that shows its first cell for frames 0 to 2 and
   * its second for 3 to 5; at 6 the counter goes to -1 and then back to 0, so that frame draws
   * nothing.
   */
  private void drawBottomBar(Graphics graphics) {
    graphics.drawImage(scoreBarImage, 0, 195, 20);
    if (this.flashTimer < 3) {
      graphics.setClip(6, 197, 8, 8);
      graphics.drawImage(pointImage, 6, 197, 20);
    } else if (this.flashTimer < 6) {
      graphics.setClip(6, 197, 8, 8);
      graphics.drawImage(pointImage, -2, 197, 20);
    } else {
      this.flashTimer = -1;
    }
    this.flashTimer++;
    graphics.setClip(0, 0, 176, 220);

    graphics.setColor(9255681);
    graphics.drawLine(0, 195, 176, 195);
    graphics.drawLine(0, 195, 0, 196);
    graphics.drawLine(175, 195, 175, 196);
    graphics.drawLine(0, 206, 176, 206);
    graphics.drawLine(0, 205, 0, 207);
    graphics.drawLine(175, 205, 175, 207);
  }


  /**
   * Copies the first five values into the score bar faces.
   */
  private void setDieValues(byte[] values) {
    for (int i = 0; i < 5; i++) {
      this.dieValues[i] = values[i];
    }
  }

  /**
   * Draws a number string digit by digit with 7-pixel glyphs and a 3-pixel dot for '.', starting 8
   * pixels right and 1 up; returns the x 7 pixels past the end. E.g. "12" from x 6 starts at 14,
   * ends at 28 and returns 35. Characters other than digits and '.' throw NumberFormatException.
   */
  private int drawPointText(Graphics graphics, String text, int x, int y, int clipWidth,
                            int clipHeight) {
    int length = text.length();
    x += 8;
    y--;

    for (int k = 0; k < length; k++) {
      String ch;
      if ((ch = text.substring(k, k + 1)).equals(".")) {
        graphics.setClip(0, 0, clipWidth, clipHeight);
        graphics.setColor(0);
        x += 3;
        graphics.fillRect(x, y + 7, 3, 3);
        graphics.setColor(16777215);
        graphics.fillRect(x + 1, y + 8, 1, 1);
      } else {
        drawNumber(graphics, Integer.parseInt(ch), x, y);
        x += 7;
      }
    }

    return x + 7;
  }

  /**
   * Faces 1 to 6 select 10-pixel cells 0 to 5; face 0 selects the cell at 60, as does face 7.
   */
  private static void drawDie(Graphics graphics, int x, int y, int face) {
    if (face == 0) {
      graphics.setClip(x, y, 10, 10);
      graphics.drawImage(diceImage, x - 60, y, 20);
    } else {
      graphics.setClip(x, y, 10, 10);
      graphics.drawImage(diceImage, x - (face - 1) * 10, y, 20);
    }
    graphics.setClip(0, 0, 176, 220);
  }

  /**
   * Each index selects a 12-pixel row of the softkey image for the left or right label; a negative
   * index draws none.
   */
  private static void drawSoftkeys(Graphics graphics, int leftIndex, int rightIndex) {
    graphics.setColor(15425792);
    graphics.fillRoundRect(0, 207, 176, 13, 2, 2);

    graphics.setColor(16687401);
    graphics.drawRoundRect(0, 207, 176, 13, 2, 2);
    if (leftIndex >= 0) {
      graphics.setClip(4, 207, 25, 12);
      graphics.drawImage(softkeyImage, 4, 207 - 12 * leftIndex, 20);
    }
    if (rightIndex >= 0) {
      graphics.setClip(147, 207, 25, 12);
      graphics.drawImage(softkeyImage, 147, 207 - 12 * rightIndex, 20);
    }
    graphics.setClip(0, 0, 176, 220);
  }


  /**
   * Shows countdown >> 4 as minutes and seconds, e.g. 969 >> 4 = 60 shows minute 1, tens 0, ones
   * 0. At 0 it sends a quit once, and the decrement then turns the timer off at -1.
   */
  private void drawCountdown(Graphics graphics) {
    if (this.countdown < 0) {
      return;
    }
    int seconds = this.countdown >> 4;

    graphics.drawImage(timeDigitsA, 64, 160, 36);

    graphics.setClip(67, 151, 7, 6);
    graphics.drawImage(timeDigitsB, 60, 157, 36);
    graphics.setClip(75, 151, 7, 6);
    graphics.drawImage(timeDigitsB, 75 - 7 * (seconds / 60 + 1), 157, 36);
    graphics.setClip(83, 151, 7, 6);
    graphics.drawImage(timeDigitsB, 83, 157, 36);
    graphics.setClip(91, 151, 7, 6);
    graphics.drawImage(timeDigitsB, 91 - 7 * (seconds / 10 % 6 + 1), 157, 36);
    graphics.setClip(99, 151, 7, 6);
    graphics.drawImage(timeDigitsB, 99 - 7 * (seconds % 10 + 1), 157, 36);

    if (this.countdown == 0) {
      onTimeout();
    }
    this.countdown--;

    graphics.setClip(0, 0, 176, 220);
  }

  /**
   * 969 frames, shown as 60 seconds.
   */
  private void startCountdown() {
    this.countdown = 969;
  }

  /**
   * Running out of time quits the game.
   */
  private void onTimeout() {
    runNetworkAction((byte) 15);
  }

  /**
   * Scrolls the head message 3 pixels left per frame from the right edge of the box; once it is
   * fully past the left edge it restarts, and after two passes it is dropped. When the queue
   * empties, updateGame may take the next message.
   */
  private void drawMessageTicker(Graphics graphics) {
    if (this.messageShowing) {
      int x = 176 - this.msgBoxWidth >> 1;
      int textWidth = font.stringWidth((String) this.messages.elementAt(0));

      graphics.setClip(x, 200, this.msgBoxWidth, 20);
      graphics.setColor(255, 255, 255);
      graphics.fillRoundRect(x, 220 - (lineHeight - 2), this.msgBoxWidth, lineHeight - 2, 6, 6);
      graphics.setColor(0);
      graphics.drawString((String) this.messages.elementAt(0), x + this.msgScrollX, 220, 68);

      if (textWidth + this.msgScrollX > 0) {
        this.msgScrollX -= 3;
      } else {
        this.msgScrollX = this.msgBoxWidth;

        this.msgRepeatCount++;
        if (this.msgRepeatCount >= 2) {
          this.msgRepeatCount = 0;
          this.messages.removeElementAt(0);
          if (this.messages.size() <= 0) {
            this.messageShowing = false;
          }
        }
      }
      graphics.setClip(0, 0, 176, 220);
    }
  }

  /**
   * Chat input uses a separate form; showGameCanvas brings the game back.
   */
  private void showChatScreen() {
    this.chatScreen = new ChatForm(this);
    display.setCurrent(this.chatScreen);
  }

  /**
   * Down and up wrap around the wrapped chat lines. KEY_NUM0 shows or hides the box and
   * returns to the top.
   */
  private void scrollChat() {
    if (lastKey == DOWN) {
      this.chatScroll++;
      if (this.chatScroll >= this.chatWrapped.size()) {
        this.chatScroll = 0;
        return;
      }
    } else if (lastKey == UP) {
      this.chatScroll--;
      if (this.chatScroll < 0) {
        this.chatScroll = Math.max(this.chatWrapped.size() - 1, 0);
        return;
      }
    } else {
      // -7 opens the chat form even while the history box is open.
      if (lastKey == -7) {
        showChatScreen();
        return;
      }
      if (lastKey == KEY_NUM0) {
        this.chatOpen = !this.chatOpen;
        this.chatScroll = 0;
      }
    }
  }

  /**
   * Roll screen keys. -6 opens the menu with items 2, 0, 3 and 1, remembers this screen and holds
   * server lines until the menu closes.
   */
  private void handleStartKeys() {
    if (this.chatOpen) {
      scrollChat();
      return;
    }
    if (lastKey == -6) {
      byte[] values = new byte[4];
      values[0] = 2;
      values[2] = 3;
      values[3] = 1;
      this.optionMenu.setItems(values);
      previousScreen = currentScreen;
      currentScreen = 11;
      menuLocked = true;
      return;
    }
    if (lastKey == -7) {
      showChatScreen();
      return;
    }
    if (lastKey == KEY_NUM0) {
      this.chatOpen = !this.chatOpen;
      this.chatScroll = 0;
    }
  }

  /**
   * Waiting screen keys: -6 quits at once instead of opening the menu.
   */
  private void handleBackKeys() {
    if (this.chatOpen) {
      scrollChat();
      return;
    }
    if (lastKey == -6) {
      runNetworkAction((byte) 15);
      return;
    }
    if (lastKey == -7) {
      showChatScreen();
      return;
    }
    if (lastKey == KEY_NUM0) {
      this.chatOpen = !this.chatOpen;
      this.chatScroll = 0;
    }
  }

  /**
   * Bid screen keys: LEFT and RIGHT pick the face within 1..6, UP lowers the count wrapping from 1
   * to playerCount * 5, DOWN raises it wrapping back to 2, and FIRE sends the bid.
   */
  private void handleBidKeys() {
    // Any key press hides the "total too small" warning.
    if (lastKey != 1000) {
      this.totalTooSmall = false;
    }
    if (this.chatOpen) {
      scrollChat();
      return;
    }
    switch (lastKey) {
      case -6:
        byte[] values = new byte[3];
        values[0] = 2;
        values[2] = 3;
        this.optionMenu.setItems(values);
        previousScreen = currentScreen;
        currentScreen = 11;
        menuLocked = true;
        break;

      case -7:
        showChatScreen();
        return;

      case KEY_NUM0:
        this.chatOpen = !this.chatOpen;
        this.chatScroll = 0;
        return;

      case LEFT:
        if (this.faceIndex < 6) {
          this.faceIndex--;
          if (this.faceIndex < 0) {
            this.faceIndex = 0;
          }
        } else {
          this.faceIndex = 5;
        }
        this.myBid[1] = this.faceIndex + 1;
        return;

      case RIGHT:
        if (this.faceIndex < 6) {
          this.faceIndex++;
          if (this.faceIndex > 5) {
            this.faceIndex = 5;
          }
        } else {
          this.faceIndex = 0;
        }
        this.myBid[1] = this.faceIndex + 1;
        return;

      case UP:
        this.myBid[0]--;
        if (this.myBid[0] < 2) {
          this.myBid[0] = playerCount * 5;
          return;
        }
        break;

      case DOWN:
        this.myBid[0]++;
        if (this.myBid[0] > playerCount * 5) {
          this.myBid[0] = 2;
        }
        break;

      case FIRE:
        // The bid must be at least 2 dice of a face from 1 to 6, and count times face must exceed
        // the last bid's, e.g. after 3 x 4 = 12, a bid of 4 x 3 = 12 is rejected but 5 x 3 = 15 is
        // sent.
        if (this.myBid[0] >= 2 && this.myBid[1] > 0 && this.myBid[1] < 7
            && this.myBid[0] * this.myBid[1] > this.lastBid[0] * this.lastBid[1]) {
          runNetworkAction((byte) 12);
          logDebug(new StringBuffer("mydice[1]=").append(this.myBid[1]).toString());
          if (this.myBid[1] == 1) {
            this.onesWild = false;
          }

          // Records the bid face for counting when the dice are shown.
          this.diceCount[1] = this.myBid[1];
          this.faceIndex = 0;
          changeScreen((byte) 2);
          return;
        }
        this.totalTooSmall = true;
        return;
    }
  }

  /**
   * Challenge screen keys. While the panel offers a choice, phase above 0, RIGHT and LEFT ask the
   * panel to open or close it, except that an unbeatable bid keeps the call choice, phase 2. FIRE
   * in phase 1 sends a pass and restarts the timer; in phase 2 it sends a call.
   */
  private void handleChallengeKeys() {
    if (this.chatOpen) {
      scrollChat();
      return;
    }
    switch (lastKey) {
      case -6:
        byte[] values = new byte[3];
        values[0] = 2;
        values[2] = 3;
        this.optionMenu.setItems(values);
        previousScreen = currentScreen;
        currentScreen = 11;
        menuLocked = true;
        break;

      case -7:
        showChatScreen();
        return;

      case KEY_NUM0:
        this.chatOpen = !this.chatOpen;
        this.chatScroll = 0;
        return;

      case RIGHT:
        if (this.challengePanel.phase > 0) {
          if (this.maxBidReached) {
            this.challengePanel.phase = 2;
            return;
          }
          this.challengePanel.beginOpen();
          return;
        }
        break;

      case LEFT:
        if (this.challengePanel.phase > 0) {
          if (this.maxBidReached) {
            this.challengePanel.phase = 2;
            return;
          }
          this.challengePanel.beginClose();
          return;
        }
        break;

      case FIRE:
        if (this.challengePanel.phase == 1) {
          this.challengePanel.phase = 0;
          runNetworkAction((byte) 13);
          startCountdown();
          return;
        }
        if (this.challengePanel.phase == 2) {
          this.challengePanel.phase = 0;
          this.maxBidReached = false;
          runNetworkAction((byte) 14);
          return;
        }
        break;
    }
  }

  /**
   * Handles one server line, then, while no message is on the ticker, tries every 11 frames to
   * take a message from the shared queue, showing it on the ticker and adding it to the chat
   * history.
   */
  private void updateGame() {
    processIncoming();
    if (!this.messageShowing) {
      this.messageTimer = (byte) (this.messageTimer + 1);
      if (this.messageTimer > 10) {
        this.messageTimer = 0;
        this.message = MessageQueue.getInstance().dequeue();
        if (this.message != null) {
          if (this.messages == null) {
            this.messages = new Vector();
          }
          logDebug(new StringBuffer("message:").append(this.message).toString());
          this.messages.addElement(this.message);
          addChatLine(this.message);
          this.messageShowing = true;
        }
      }
    }
  }

  /**
   * Keys on result screen 3 work like those of the other result screens.
   */
  private void handleResultKeys() {
    if (this.chatOpen) {
      scrollChat();
      return;
    }
    if (lastKey == -6) {
      byte[] values = new byte[3];
      values[0] = 2;
      values[2] = 3;
      this.optionMenu.setItems(values);
      previousScreen = currentScreen;
      currentScreen = 11;
      menuLocked = true;
    } else if (lastKey == -7) {
      showChatScreen();
    } else if (lastKey == KEY_NUM0) {
      this.chatOpen = !this.chatOpen;
      this.chatScroll = 0;
    }
  }

  private void handleShowKeys() {
    if (this.chatOpen) {
      scrollChat();
      return;
    }
    if (lastKey == -6) {
      byte[] values = new byte[3];
      values[0] = 2;
      values[2] = 3;
      this.optionMenu.setItems(values);
      previousScreen = currentScreen;
      currentScreen = 11;
      menuLocked = true;
    } else if (lastKey == -7) {
      showChatScreen();
    } else if (lastKey == KEY_NUM0) {
      this.chatOpen = !this.chatOpen;
      this.chatScroll = 0;
    }
  }

  private void handleEndKeys() {
    if (this.chatOpen) {
      scrollChat();
      return;
    }
    if (lastKey == -6) {
      byte[] values = new byte[3];
      values[0] = 2;
      values[2] = 3;
      this.optionMenu.setItems(values);
      previousScreen = currentScreen;
      currentScreen = 11;
      menuLocked = true;
    } else if (lastKey == -7) {
      showChatScreen();
    } else if (lastKey == KEY_NUM0) {
      this.chatOpen = !this.chatOpen;
      this.chatScroll = 0;
    }
  }

  /**
   * Continue screen keys: -7 asks for the next round and goes back to the waiting screen; -6 opens
   * a menu with items 1, 0 and 3.
   */
  private void handleRoundKeys() {
    if (lastKey == -7) {
      runNetworkAction((byte) 16);
      resetGame();
      changeScreen((byte) 6);
      this.maxBidReached = false;
    } else if (lastKey == -6) {
      byte[] values = new byte[3];
      values[0] = 1;
      values[2] = 3;
      this.optionMenu.setItems(values);
      previousScreen = currentScreen;
      currentScreen = 11;
      menuLocked = true;
    }
  }

  /**
   * Handles at most one key per frame and always consumes it; locked input and no key skip this.
   */
  private void handleKeys() {
    if (inputLocked)
      return;
    if (lastKey == 1000)
      return;
    switch (currentScreen) {
      case 0:
        handleStartKeys();
        break;

      case 1:
        handleBidKeys();
        break;

      case 2:
        handleChallengeKeys();
        break;

      case 3:
        handleResultKeys();
        break;

      case 4:
        handleShowKeys();
        break;

      case 5:
        handleEndKeys();
        break;

      case 6:
        handleBackKeys();
        break;

      case 7:
        handleRoundKeys();
        break;

      case 9:
        handleHelpKeys();
        break;

      case 10:
        handleSoundKeys();
        break;

      case 11:
        handleOptionKeys();
        break;

      case 12:
        handleSeatPickKeys();
        break;

      case 13:
        handleDialogKeys();
        break;
    }
    lastKey = 1000;
  }

  /**
   * FIRE leaves the game from the exit dialog.
   */
  private void handleDialogKeys() {
    if (lastKey == FIRE)
      switchScreen((byte) 1);
  }

  /**
   * Menu keys. Help, sound and stats screens are set directly, so previousScreen still names the
   * game screen and closing them returns there. Items 1 and 2 both quit and show the waiting
   * dialog, leaving menuLocked set.
   */
  private void handleOptionKeys() {
    switch (lastKey) {
      case -7:
        this.optionMenu.clearItems();
        currentScreen = previousScreen;
        menuLocked = false;
        break;

      case UP:
        this.optionMenu.selectNext();
        return;

      case DOWN:
        this.optionMenu.selectPrev();
        break;

      case FIRE:
        switch (this.optionMenu.getSelectedValue()) {
          case 3:
            currentScreen = 12;
            break;

          case 2:
            runNetworkAction((byte) 15);
            showDialog("请稍候...", (byte) 14);
            break;

          case 0:
            this.helpLines = wrapText(rulesText, this.helpTextWidth);
            currentScreen = 9;
            break;

          case 1:
            runNetworkAction((byte) 15);
            showDialog("请稍候...", (byte) 14);
            break;

          case 4:
            currentScreen = 10;
            break;
        }
        this.optionMenu.clearItems();
        break;
    }
  }

  /**
   * Cycles the stats screen through the other players in either direction, skipping the local
   * index; with two players it always stays on the one other player.
   */
  private void handleSeatPickKeys() {
    switch (lastKey) {
      case -7:
        this.selectedSeat = 0;

        currentScreen = previousScreen;
        menuLocked = false;
        return;

      case LEFT:
        this.selectedSeat--;
        if (this.selectedSeat < 0) {
          this.selectedSeat = players.length - 1;
        }
        if (this.selectedSeat == mySeatIndex) {
          this.selectedSeat--;
          if (this.selectedSeat < 0) {
            this.selectedSeat = players.length - 1;
          }
        }
        this.selectDirection = -1;
        return;

      case RIGHT:
        this.selectedSeat++;
        if (this.selectedSeat >= players.length) {
          this.selectedSeat = 0;
        }
        if (this.selectedSeat == mySeatIndex) {
          this.selectedSeat++;
          if (this.selectedSeat >= players.length) {
            this.selectedSeat = 0;
          }
        }
        this.selectDirection = 1;
        break;
    }
  }

  /**
   * -6 toggles sound and writes the value to the loaded user record; -7 closes the screen and
   * releases held server lines.
   */
  private void handleSoundKeys() {
    if (lastKey == -6) {
      this.soundOn = !this.soundOn;
      getUserInfo().soundOn = this.soundOn;
      return;
    }

    if (lastKey == -7) {
      currentScreen = previousScreen;
      menuLocked = false;
    }
  }

  /**
   * Help keys: -7 returns and drops the wrapped lines; UP and DOWN scroll with clamping, DOWN
   * stopping when the last line reaches the bottom.
   */
  private void handleHelpKeys() {
    switch (lastKey) {
      case -7:
        currentScreen = previousScreen;
        menuLocked = false;
        this.helpLines.removeAllElements();
        this.helpLines = null;
        break;

      case UP:
        this.helpScroll--;
        if (this.helpScroll < 0) {
          this.helpScroll = 0;
        }
        return;

      case DOWN:
        this.helpScroll++;
        if (this.helpScroll >= this.helpLines.size() - this.helpVisibleLines) {
          this.helpScroll = this.helpLines.size() - this.helpVisibleLines;
        }
        break;
    }
  }

  // Splits text into lines at '~' or when a line exceeds maxWidth pixels
  public final Vector wrapText(String text, int maxWidth) {
    Vector lines = new Vector();
    int length = text.length();
    int end;
    for (int start = 0; start < length; start = end) {


      end = start;
      // Grows the line until it meets '~' or gets wider than maxWidth; backing off one character
      // leaves the longest prefix that fits. A '~' is skipped after its line, so "a~~b" gives "a",
      // "" and "b".
      for (; end < length && text.charAt(end) != '~'; end++) {
        if (font.stringWidth(text.substring(start, end)) > maxWidth) {
          end--;
          break;
        }
      }

      lines.addElement(text.substring(start, end));

      if (end < length && text.charAt(end) == '~') {
        end++;
      }
    }
    return lines;
  }


  /**
   * Plays the roll animation; when it ends, the dice go to the score bar and the screen moves to
   * bidding with the first tip if the local player is on turn, otherwise to the challenge screen.
   */
  private void drawStartScreen(Graphics graphics) {
    drawFrame(graphics);

    drawSeats(graphics);
    if (this.rollPanel.drawAnimation(graphics, players[mySeatIndex].dice)) {
      setDieValues(players[mySeatIndex].dice);
      buildScoreBar();
      if (mySeatIndex == turnPlayer) {
        changeScreen((byte) 1);
        this.myTurnDone = true;
      } else {
        changeScreen((byte) 2);
      }
    }
    drawSoftkeys(graphics, 0, 1);
  }

  /**
   * Shows the standing bid, the bid being composed, the timer, a warning after a rejected bid, the
   * tip and the turn marker.
   */
  private void drawBidScreen(Graphics graphics) {
    drawFrame(graphics);

    drawSeats(graphics);
    drawSoftkeys(graphics, 0, 1);
    this.bidPanel.drawDie(graphics, 64, this.lastBid[0], this.lastBid[1]);
    this.bidPanel.drawDiceRow(graphics, this.faceIndex, this.myBid[0], this.myBid[1]);
    drawCountdown(graphics);
    if (this.totalTooSmall) {
      graphics.setColor(16777215);
      graphics.drawString("总点数太小", 88, 120, 65);
    }
    if (this.myTurnDone) {
      drawTipScroll(graphics, 0);
    } else {
      drawTipScroll(graphics, 2);
    }
    drawTurnMarker(graphics, currentTurn);
  }

  /**
   * The standing bid is shown only while a choice is offered; the tip scrolls only while waiting.
   */
  private void drawChallengeScreen(Graphics graphics) {
    drawFrame(graphics);

    drawSeats(graphics);
    drawSoftkeys(graphics, 0, 1);
    this.challengePanel.paint(graphics);
    if (this.challengePanel.phase > 0) {
      this.bidPanel.drawDie(graphics, 64, this.lastBid[0], this.lastBid[1]);
    }
    if (this.maxBidReached) {
      graphics.setColor(16777215);
      graphics.drawString("总点数最大", 88, 67, 65);
    }
    drawCountdown(graphics);
    if (this.challengePanel.phase == 0) {
      drawTipScroll(graphics, 1);
    }
    drawTurnMarker(graphics, currentTurn);
  }

  /**
   * Set when FIRE rejects a bid; cleared by the next key.
   */
  private boolean totalTooSmall;
  /**
   * Selects tip 0 instead of tip 2 on the bid screen.
   */
  public boolean myTurnDone;
  /**
   * Frames since the dice reveal ended on a result screen.
   */
  private int resultTimer = 0;
  /**
   * Frames of dice reveal; resetReveal sets it to 0.
   */
  private int revealCounter = 0;
  private int revealX = 0;
  private int revealY = 0;

  /**
   * Reveals the dice for playerCount * 5 + 30 frames, e.g. 50 with four players, then runs
   * resultTimer: frames 1 to 85 the flight animation, 86 to 105 the table, and at 106 the continue
   * screen.
   */
  private void drawResultScreen(Graphics graphics) {
    drawFrame(graphics);
    if (this.revealCounter < playerCount * 5 + 30) {
      revealDice(graphics);
      drawOutlinedText(new StringBuffer("结果为").append(this.diceCount[0]).append("个")
                       .append(this.diceCount[1]).toString(), 88, 32, graphics, 17, 0, 16777215);
    } else {
      this.resultTimer++;
      if (this.resultTimer > 105) {
        changeScreen((byte) 7);
        this.resultTimer = 0;
      } else if (this.resultTimer > 85) {
        drawPlayerTable(graphics);
      } else if (this.resultTimer > 0) {
        this.resultPanel.paintFlight(graphics);
      }
    }
    drawSoftkeys(graphics, 0, 1);
  }

  /**
   * Same reveal, then frames 1 to 60 the bomb animation, 61 to 90 the table, and at 91 the
   * continue screen.
   */
  private void drawShowScreen(Graphics graphics) {
    drawFrame(graphics);
    if (this.revealCounter < playerCount * 5 + 30) {
      revealDice(graphics);
      drawOutlinedText(new StringBuffer("结果为").append(this.diceCount[0]).append("个")
                       .append(this.diceCount[1]).toString(), 88, 32, graphics, 17, 0, 16777215);
    } else {
      this.resultTimer++;
      if (this.resultTimer > 90) {
        changeScreen((byte) 7);
        this.resultTimer = 0;
      } else if (this.resultTimer > 60) {
        drawPlayerTable(graphics);
      } else if (this.resultTimer > 0) {
        this.resultPanel.paintBomb(graphics);
      }
    }
    drawSoftkeys(graphics, 0, 1);
  }

  /**
   * Same reveal, then frames 1 to 25 the round-end text, 26 to 55 the table, and at 56 the
   * continue screen.
   */
  private void drawEndScreen(Graphics graphics) {
    drawFrame(graphics);
    if (this.revealCounter < playerCount * 5 + 30) {
      revealDice(graphics);
      drawOutlinedText(new StringBuffer("结果为").append(this.diceCount[0]).append("个")
                       .append(this.diceCount[1]).toString(), 88, 32, graphics, 17, 0, 16777215);
    } else {
      this.resultTimer++;
      if (this.resultTimer > 55) {
        changeScreen((byte) 7);
        this.resultTimer = 0;
      } else if (this.resultTimer > 25) {
        drawPlayerTable(graphics);
      } else if (this.resultTimer > 0) {
        drawOutlinedText("本局结束", 88, 110, graphics, 65, 0, 16777215);
      }
    }

    drawSoftkeys(graphics, 0, 1);
  }

  /**
   * Reveal starts at frame 0 with the grid at (53, 51).
   */
  private void resetReveal() {
    this.revealCounter = 0;
    this.revealX = 53;
    this.revealY = 51;
  }

  // Reveals every player's dice one by one, each frame adding one more
  private void revealDice(Graphics graphics) {
    // Each row holds one player's dice 15 pixels apart and rows are lineHeight + 15 apart; a
    // player's nickname appears once the first die of that row is drawn.
    this.revealCounter++;

    int row = 0;
    for (int k = 0; k < this.revealCounter && k < playerCount * 5; k++) {
      row = k / 5;
      int column = k % 5;
      drawDie(graphics, this.revealX + column * 15,
              this.revealY + row * (lineHeight + 10 + 5) + lineHeight, players[row].dice[column]);
    }
    for (int k = 0; k <= row; k++) {
      drawOutlinedText(players[k].nickname, this.revealX, this.revealY + k * (lineHeight + 10 + 5),
                       graphics, 20, 0, 16777215);
    }
  }

  private void drawContinueScreen(Graphics graphics) {
    drawFrame(graphics);

    graphics.setColor(16777215);
    drawOutlinedText("是否继续", 88, 110, graphics, 65, 0, 16777215);
    drawSoftkeys(graphics, 0, 4);
  }

  /**
   * The first call after update(), and a call with another player count, allocate the array.
   * Other calls reuse it and reset each entry.
   */
  private static void initPlayers(int count) {
    if (firstInit || players.length != count) {
      playerCount = count;
      players = new SaveState[playerCount];
      for (int i = 0; i < playerCount; i++) {
        players[i] = new SaveState();
      }

      // New entries are reset the same way as reused ones.
      for (int i = 0; i < playerCount; i++) {
        players[i].reset();
      }

      firstInit = false;

    } else {

      playerCount = count;
      for (int i = 0; i < playerCount; i++) {
        players[i].reset();
      }
    }
  }

  /**
   * Text of dialog screen 13.
   */
  private static String dialogMessage = "";
  /**
   * Text of dialog screen 14, set by showDialog.
   */
  private static String pendingDialogMessage = "";

  /**
   * Places the other players clockwise after the local one, wrapping with modulo. E.g. with four
   * players and the local index 2: index 3 goes left, 0 top and 1 right.
   */
  private void mapSeats() {
    this.seatBottom = mySeatIndex;

    for (int i = mySeatIndex + 1; i < playerCount + mySeatIndex; i++) {

      int relative = i - mySeatIndex;

      if (playerCount == 2) {
        if (relative == 1) {
          this.seatTop = i % playerCount;
        }
      } else if (playerCount == 3) {

        if (relative == 1) {
          this.seatLeft = i % playerCount;
        } else if (relative == 2) {
          this.seatRight = i % playerCount;
        }
      } else if (playerCount == 4) {

        if (relative == 1) {
          this.seatLeft = i % playerCount;
        } else if (relative == 2) {
          this.seatTop = i % playerCount;
        } else if (relative == 3) {
          this.seatRight = i % playerCount;
        }
      }
    }
  }

  /**
   * In-place ascending bubble sort; each pass leaves the largest remaining value at the end, so
   * the next pass stops one short.
   */
  private static void sortDice(byte[] values) {
    int sorted = 0;

    for (int pass = 0; pass < values.length - 1; pass++) {


      for (int j = 0; j < values.length - 1 - sorted; j++) {

        if (values[j] > values[j + 1]) {

          byte temp = values[j];
          values[j] = values[j + 1];
          values[j + 1] = temp;
        }
      }
      sorted++;
    }
  }

  /**
   * Frees the old screen's images and panels, clears the pending key, timer and tip position,
   * loads what the new screen draws, and only then sets currentScreen so paint never sees a screen
   * without its resources.
   */
  private void changeScreen(byte screen) {
    releaseScreen(currentScreen);

    lastKey = 1000;
    // Cleared before the screens below that start the turn timer.
    this.countdown = -1;

    this.marqueeX = 40;
    switch (screen) {
      case 0:
        diceImage = loadImage("gamecn/xdice");

        winRateImage = loadImage("gamecn/shenglv");

        this.rollPanel = new DiceAnimation(this);
        break;

      case 1:
        this.bidPanel = new DicePanel(this);
        diceImage = loadImage("gamecn/xdice");

        winRateImage = loadImage("gamecn/shenglv");

        loadImage("gamecn/shuzi");
        loadImage("gamecn/kuang");
        cowHornImage = loadImage("gamecn/niutou");
        startCountdown();
        break;

      case 2:
        this.bidPanel = new DicePanel(this);
        this.challengePanel = new CallPanel(this);
        diceImage = loadImage("gamecn/xdice");

        winRateImage = loadImage("gamecn/shenglv");

        cowHornImage = loadImage("gamecn/niutou");
        startCountdown();
        break;

      case 3:
      case 4:
        diceImage = loadImage("gamecn/xdice");
        this.resultPanel = new SpriteAnimator(this);
        winRateImage = loadImage("gamecn/shenglv");
        resetReveal();
        break;

      case 5:
        this.resultTimer = 0;
        diceImage = loadImage("gamecn/xdice");
        winRateImage = loadImage("gamecn/shenglv");
        resetReveal();
        break;

      case 6:
        // A new round clears every player's data before the waiting screen.
        if (players != null) {
          for (int i = 0; i < playerCount; i++) {
            players[i].reset();
          }
        }
        this.waitScreen = new WaitScreen(this);
        diceImage = loadImage("gamecn/xdice");
        break;

      case 7:
        // Face 7 in every slot clears the dice in the score bar until the next roll.
        for (int i = 0; i < 5; i++) {
          this.dieValues[i] = 7;
        }
        buildScoreBar();
        diceImage = loadImage("gamecn/xdice");
        break;
    }
    currentScreen = screen;
  }

  /**
   * Nulls the images and panels loaded for the screen being left, then requests a collection; the
   * next changeScreen case reloads whatever its screen needs.
   */
  private void releaseScreen(byte screen) {
    switch (screen) {
      case 0:
        diceImage = null;
        winRateImage = null;
        this.rollPanel = null;
        break;

      case 7:
        diceImage = null;
        break;

      case 1:
        this.bidPanel = null;
        diceImage = null;
        winRateImage = null;
        cowHornImage = null;
        break;

      case 2:
        this.bidPanel = null;
        this.challengePanel = null;
        diceImage = null;
        winRateImage = null;
        cowHornImage = null;
        break;

      case 3:
      case 4:
        this.resultPanel = null;
        winRateImage = null;
        break;

      case 5:
        winRateImage = null;
        break;

      case 6:
        this.waitScreen = null;
        diceImage = null;
        break;
    }

    System.gc();
  }

  /**
   * Lets the worker threads in runNetworkAction reach the host.
   */
  public static Encoder getHost(DiceGameCanvas canvas) {
    return canvas.host;
  }

  /**
   * Called from the quit worker to block keys and results.
   */
  public static void setInputLocked(boolean locked) {
    inputLocked = locked;
  }

  /**
   * Buffer of chat text waiting to be sent; the chat worker removes what it sends.
   */
  public static StringBuffer getOutgoing(DiceGameCanvas canvas) {
    return canvas.outgoingBuffer;
  }

  /**
   * Index into players shown on the stats screen; never the local index after LEFT or RIGHT.
   */
  private int selectedSeat = 0;
  /**
   * Last stats direction: -1 left, 1 right, 0 after a key release.
   */
  private int selectDirection = 0;

  /**
   * Labels of the five stats, in drawing order.
   */
  public String[] statLabels = {"用户名", "昵称", "性别", "胜率", "点数"};

  private StringBuffer outgoingBuffer = new StringBuffer();
}
