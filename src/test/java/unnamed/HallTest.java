package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class HallTest {
    static GameView hall;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.launch();
        hall = Emulator.register("alice", "secret");
        Emulator.await("the game list", () -> hall.table != null);
    }

    @Test
    public void startRegistersLogsInAndListsTheGames() throws Exception {
        assertEquals("2", hall.table[1][3]);
    }

    @Test
    public void enteringATableShowsTheGameOnceItBegins() throws Exception {
        Emulator.press(hall.getKeyCode(Canvas.FIRE));
        Emulator.await("the seat list", () -> hall.dealt != null && hall.dealt.length == 1);
        MessageCodec bob = Emulator.rival("bob");
        assertNotNull(bob.joinGroup("1"));
        assertTrue(bob.confirm());
        Emulator.await("the game", () -> Emulator.display.getCurrent() instanceof DiceGameCanvas);
    }
}
