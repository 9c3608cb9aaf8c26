/*
 * Checks that the exit command first logs the user out, as seen from a second player's online
 * list, and then ends the MIDlet.
 */
package unnamed;

import java.util.Arrays;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.MIDletBridge;

import hall2.YellzoneGame;

import static org.junit.Assert.*;

public class HallExitTest {
    @Test
    public void exitingLogsOutAndEndsTheProgram() throws Exception {
        GameView hall = Emulator.start();
        MessageCodec bob = Emulator.rival("bob");
        assertTrue(Arrays.asList(bob.fetchList("online")).contains("alice"));
        Emulator.fire(hall, Command.EXIT);
        Emulator.await("the logout", () -> !Arrays.asList(bob.fetchList("online")).contains("alice"));
        Emulator.await("the program's end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof YellzoneGame));
    }
}
