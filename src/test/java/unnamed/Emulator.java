/*
 * Test harness shared by the hall tests. launch brings up the HTTP server and the emulated MIDlet,
 * and await polls a condition every 100 ms for up to a minute. The other helpers press keys, fire
 * commands and fill forms through the emulator's display. rival builds a second player directly on
 * MessageCodec, so a test can act on the server as another user while the MIDlet plays.
 */
package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import com.sun.net.httpserver.HttpServer;

import stubs.GameServer;

import static org.junit.Assert.*;

/**
 * Starts the stand-in server on a free loopback port and the MIDlet in a headless MicroEmulator
 * pointed at it, as the README's commands do, and acts as a person at its keys.
 */
final class Emulator {
    static HttpServer server;
    static DisplayAccess display;

    static String url() {
        // Uses the port the server actually bound, since it is started on port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    static void launch() throws Exception {
        server = GameServer.start(0, new File("stubs"));
        Path jad = Files.createTempFile("yellzone", ".jad");
        // The JAD's server property is rewritten to this server's url, which GameView reads when
        // it is constructed.
        Files.writeString(jad, Files.readString(Path.of("yellzone.jad")).replace("http://127.0.0.1:8080/", url()));
        // The system class loader lets the tests cast emulator screens to GameView and read its
        // fields and singletons directly.
        Headless.main(new String[] {"--propertiesjad", jad.toString(), "--appclassloader", "system", "hall2.YellzoneGame"});
        display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void await(String what, Condition condition) throws Exception {
        // The condition is checked before each sleep, so one that already holds returns at once.
        for (long end = System.currentTimeMillis() + 60000; !condition.holds(); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
        }
    }

    /** Starts the program and registers its user; returns the hall once it lists the games. */
    static GameView start() throws Exception {
        launch();
        GameView hall = register("alice", "secret");
        await("the game list", () -> hall.table != null);
        return hall;
    }

    /** Picks a row of the hall's game list and enters it; returns once the user sits alone. */
    static void enter(GameView hall, int row) throws Exception {
        // Each DOWN moves the highlight one row from the top, where selected starts after launch.
        for (int i = 0; i < row; i++) press(hall.getKeyCode(Canvas.DOWN));
        press(hall.getKeyCode(Canvas.FIRE));
        // A single seat entry means only this user sits at the table.
        await("the seat list", () -> hall.seatEntries != null && hall.seatEntries.length == 1);
    }

    /** A rival who joins the group and gets ready; returns once the table began and the game shows. */
    static MessageCodec rivalAtTable(String group) throws Exception {
        MessageCodec bob = rival("bob");
        assertNotNull(bob.joinGroup(group));
        assertTrue(bob.confirm());
        await("the game", () -> display.getCurrent() instanceof Controller);
        return bob;
    }

    /** Fills the registration form on the event thread and confirms it; returns the hall once it is shown. */
    static GameView register(String nickname, String password) throws Exception {
        await("the registration form", () -> display.getCurrent() instanceof Form);
        Form form = (Form) display.getCurrent();
        // The strings are set on the event thread. Waiting until the password reads back keeps OK
        // from firing on empty fields.
        display.getDisplay().callSerially(() -> {
            ((TextField) form.get(0)).setString(nickname);
            ((TextField) form.get(1)).setString(password);
        });
        await("the form's fields", () -> password.equals(((TextField) form.get(1)).getString()));
        fire(form, Command.OK);
        await("the hall", () -> display.getCurrent() instanceof GameView);
        return (GameView) display.getCurrent();
    }

    static void fire(Displayable screen, int type) {
        // Looks up commands on the current screen's UI and fires the first one of the given type.
        Vector commands = display.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getCommandType() == type) {
                display.commandAction(command, screen);
                return;
            }
        }
        fail("no command of type " + type);
    }

    static void press(int keyCode) throws Exception {
        display.keyPressed(keyCode);
        // The pauses leave time for the canvas to handle the key between down and up, and before
        // the next press.
        Thread.sleep(200);
        display.keyReleased(keyCode);
        Thread.sleep(100);
    }

    /** A second player, straight through the project's codec. */
    static MessageCodec rival(String nickname) {
        MessageCodec codec = new MessageCodec();
        codec.server = url();
        SaveRecord r = new SaveRecord();
        r.playerName = nickname;
        r.password = "pw";
        // The first registration field is the new id; logging in with it keeps that id in u for
        // later calls.
        codec.login(codec.register(r)[0], "pw");
        return codec;
    }
}
