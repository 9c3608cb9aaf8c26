/*
 * After a table is entered, the leave command must free both the seat and the group on the server.
 * Commands queued after a failing one must still run.
 */
package unnamed;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import static org.junit.Assert.*;

public class HallLeaveTest {
    @Test
    public void leavingATableStandsUpAndLeavesTheGroup() throws Exception {
        GameView hall = Emulator.start();
        Emulator.enter(hall, 0);
        // BACK is the hall's leave command.
        Emulator.fire(hall, Command.BACK);
        Emulator.await("the game list again", () -> hall.args == null);
        MessageCodec bob = Emulator.rival("bob");
        assertEquals(0, bob.fetchSeatEntries("1", "1").length);
        assertEquals(0, bob.fetchEntries("1").length);

        // A group command with no game picked fails; the commands queued after it still run.
        hall.dispatch(30, null);
        hall.dispatch(65, "bob");
        Emulator.await("the command after the failed one", () -> hall.item != null);
    }
}
