/*
 * Uses one hall started once for the class, so a test that changes shared state puts it back.
 * Besides the hall flow, it checks the codec's escaping and entry parsing without a server.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class HallTest {
    static GameView hall;

    @BeforeClass
    public static void start() throws Exception {
        hall = Emulator.start();
    }

    @Test
    public void startRegistersLogsInAndListsTheGames() throws Exception {
        assertFalse(hall.user.userId.isEmpty());
        // The first field of the login reply becomes the hall's message.
        assertEquals("welcome alice", hall.message);
        assertEquals(2, hall.table.length);
        // enter uses column 3 of each game row to pick the canvas.
        assertEquals("1", hall.table[0][3]);
        assertEquals("2", hall.table[1][3]);
    }

    @Test
    public void aWrongPasswordLeavesTheLoginAtERROR() throws Exception {
        String password = hall.user.password;
        hall.user.password = "wrong";
        // Clearing the message first lets the wait see the new login answer.
        hall.message = null;
        hall.dispatch(22, null);
        Emulator.await("the login's answer", () -> hall.message != null);
        assertEquals("ERROR", hall.message);
        // Restores the real password for the other tests sharing this hall.
        hall.user.password = password;
    }

    @Test
    public void aSearchListsTheUsersWhoseNicknameMatches() throws Exception {
        Emulator.rival("carol");
        hall.dispatch(59, "aro");
        Emulator.await("the search's answer", () -> hall.items != null);
        assertEquals(1, hall.items.length);
        assertEquals("carol", hall.items[0].nickname);
        assertEquals("100", hall.items[0].points);
    }

    @Test
    public void aPausedHallRunsNoCommandsUntilItResumes() throws Exception {
        MIDletAccess program = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        // Pausing must cancel the hall's task, so the dispatched command waits; one second covers
        // ten tick periods.
        program.pauseApp();
        assertFalse(hall.active);
        hall.item = null;
        hall.dispatch(65, "alice");
        Thread.sleep(1000);
        assertNull(hall.item);
        program.startApp();
        assertTrue(hall.active);
        Emulator.await("the queued command", () -> hall.item != null);
        assertEquals("alice", hall.item.nickname);
    }

    @Test
    public void aMessageEndingInATabScrollsAcrossTheHall() throws Exception {
        MessageQueue.getInstance().messageText = "bye\t";
        // The text leaves the queue once a tick has taken it for the marquee; the hundred paints
        // then run with the marquee active.
        Emulator.await("the marquee", () -> MessageQueue.getInstance().messageText == null);
        Graphics g = Image.createImage(hall.getWidth(), hall.getHeight()).getGraphics();
        for (int i = 0; i < 100; i++) hall.paint(g);
    }

    @Test
    public void anUnreachableServerGivesNoAnswer() {
        MessageCodec codec = new MessageCodec();
        // Nothing listens on loopback port 1, so every call fails to connect.
        codec.server = "http://127.0.0.1:1/";
        assertEquals("ERROR", codec.login("10001", "pw"));
        assertNull(codec.fetchTable());
        assertNull(codec.receive());
    }

    @Test
    public void escapedTextKeepsOnlyLettersAndDigitsAndDecodesBack() {
        // The text mixes Chinese, a space and each separator the protocol uses.
        String text = "你好 a+b|c,d&e%";
        String escaped = MessageCodec.escape(text);
        assertTrue(escaped, escaped.matches("[A-Za-z0-9%]*"));
        assertEquals(text, MessageCodec.decode(escaped));
    }

    @Test
    public void entriesEndAtTheStatusAndAFailedReplyHasNone() {
        RoomEntry entries[] = MessageCodec.parseEntries("1,ann,0,0,5|2,ben,1,1,7|OK|");
        assertEquals(2, entries.length);
        assertEquals("ben", entries[1].nickname);
        assertEquals("7", entries[1].points);
        // A bare status gives an empty list; a failure status has no OK and gives null.
        assertEquals(0, MessageCodec.parseEntries("OK|").length);
        assertNull(MessageCodec.parseEntries("ERROR|no such user|"));
    }

    @Test
    public void enteringATableRoutesThePolledRepliesUntilTheGameBegins() throws Exception {
        Emulator.enter(hall, 0);
        DiceGameCanvas game = (DiceGameCanvas) hall.scene;

        // A poll while the seat list is awaited: the list first, then the messages.
        hall.onServerReply("10099,zed,3,1,120|OK|NOTICE zed sat down|HEAR 1 10099 zed hi%20there|CN-TURN 1|OK|");
        assertEquals("zed", hall.seatEntries[0].nickname);
        assertEquals("120", hall.seatEntries[0].points);
        assertEquals("系统信息:zed sat down", MessageQueue.getInstance().dequeue());
        assertEquals("zed(悄悄话):hi there", MessageQueue.getInstance().dequeue());
        assertTrue(game.incomingLines.contains("CN-TURN 1"));

        Emulator.rivalAtTable("1");
        // The canvas built on entering stays the one shown once the table starts.
        assertSame(game, Emulator.display.getCurrent());
    }
}
