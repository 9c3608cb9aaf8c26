package unnamed;

import org.junit.Test;

import static org.junit.Assert.*;

public class GameQuitTest {
    @Test
    public void whenTheRivalQuitsTheGameEndsBackInTheHall() throws Exception {
        GameView hall = Emulator.start();
        Emulator.enter(hall, 0);
        MessageCodec bob = Emulator.rivalAtTable("1");

        assertEquals("CN-OK|", bob.encode("c=CN-QUIT"));
        assertTrue(bob.receive().contains("|END|"));
        Emulator.await("the hall's game list", () -> Emulator.display.getCurrent() == hall && hall.args == null);
        assertEquals(0, bob.fetchSeatEntries("1", "1").length);
    }
}
