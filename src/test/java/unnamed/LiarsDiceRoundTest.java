/*
 * Plays one dice round against a rival codec. The hall user's opening bid is made by key presses
 * and the rival calls it. The test then checks the dice counted, the round's outcome and the
 * points moved against the score the server reports.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

public class LiarsDiceRoundTest {
    @Test
    public void aCalledBidShowsTheDiceCountedAndMovesThePoints() throws Exception {
        GameView hall = Emulator.start();
        Emulator.enter(hall, 0);
        MessageCodec bob = Emulator.rivalAtTable("1");
        DiceGameCanvas game = (DiceGameCanvas) Emulator.display.getCurrent();

        // Alice sat down first, so she opens: a face one higher, two dice, once her bid screen is up.
        StringBuffer heard = new StringBuffer();
        // Each try presses RIGHT then FIRE and polls the rival's messages until the bid line
        // appears.
        Emulator.await("alice's bid", () -> {
            Emulator.press(game.getKeyCode(Canvas.RIGHT));
            Emulator.press(game.getKeyCode(Canvas.FIRE));
            heard.append(bob.receive());
            return heard.indexOf("CN-HIM 0 ") >= 0;
        });
        String bid[] = MessageCodec.split(heard.substring(heard.indexOf("CN-HIM 0 ")).split("\\|")[0], ' ');
        assertEquals("2", bid[2]);
        int face = Integer.parseInt(bid[3]);

        assertEquals("CN-OK|", bob.encode("c=CN-CALL"));
        String result[] = MessageCodec.split(bob.receive(), '|');
        assertTrue(result[0].startsWith("CN-SHOW "));
        int counted = 0;
        for (String die : MessageCodec.split(result[0].substring(8), ',')) {
            // A die counts when it shows the bid face, or shows 1 while the face is not 1.
            if (die.equals(bid[3]) || die.equals("1") && face != 1) counted++;
        }
        String states[] = MessageCodec.split(result[1].substring(11), ',');
        assertEquals(counted >= 2 ? "2" : "1", states[0]);
        int moved = Integer.parseInt(states[1]);
        // The points moved are twice the bid face.
        assertEquals(2 * face, moved);

        Thread.sleep(7000);
        Emulator.await("alice's dice shown", () -> game.incomingLines.isEmpty());
        // The count of the hall user's dice must equal the count worked out from the shown dice.
        assertEquals(counted, game.diceCount[0]);
        // From 100 points, the hall user gains the moved points when the count reaches two and
        // loses them otherwise. Field 5 of the query reply holds the score.
        assertEquals(String.valueOf(counted >= 2 ? 100 + moved : 100 - moved), bob.query(hall.user.userId)[5]);
    }
}
