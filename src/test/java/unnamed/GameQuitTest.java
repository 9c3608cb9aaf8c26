/*
 * Starts a dice game, feeds the hall two game lines, then lets the rival quit. The hall must come
 * back with no game chosen, and the server must show the table empty.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.*;

public class GameQuitTest {
    @Test
    public void whenTheRivalQuitsTheGameEndsBackInTheHall() throws Exception {
        GameView hall = Emulator.start();
        Emulator.enter(hall, 0);
        MessageCodec bob = Emulator.rivalAtTable("1");
        DiceGameCanvas game = (DiceGameCanvas) Emulator.display.getCurrent();

        // A rival's bid away from the call screen, then a round with a third player, are handled.
        Emulator.await("the deal", () -> game.incomingLines.isEmpty());
        hall.onServerReply("CN-HIM 1 1 2|OK|");
        hall.onServerReply("CN-BEGIN " + hall.user.userId + " alice 0 0 - 10002 bob 0 0 - 10003 carol 0 1 -|"
                + "CN-PARA 100,0,0,100,0,0,100,0,0|OK|");
        Emulator.await("the lines handled", () -> game.incomingLines.isEmpty());

        // The rival sends its quit raw, and its own next poll must report END.
        assertEquals("CN-OK|", bob.encode("c=CN-QUIT"));
        assertTrue(bob.receive().contains("|END|"));
        Emulator.await("the hall's game list", () -> Emulator.display.getCurrent() == hall && hall.args == null);
        assertEquals(0, bob.fetchSeatEntries("1", "1").length);
    }
}
