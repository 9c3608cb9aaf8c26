/*
 * Plays a rock-paper-scissors round against a scripted rival through the emulator and the game
 * server, then feeds the canvas hand-made replies for a second round, checking the stored points
 * after each. The bob codec both sends commands and collects what the server queues for it, so the
 * test waits on polls rather than fixed delays.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

public class RockPaperScissorsRoundTest {
    @Test
    public void anAgreedStakeGoesToTheWinnerOfTheThrow() throws Exception {
        GameView hall = Emulator.start();
        Emulator.enter(hall, 1);
        MessageCodec bob = Emulator.rivalAtTable("2");
        Thread.sleep(500);
        RockPaperScissorsCanvas game = (RockPaperScissorsCanvas) Emulator.display.getCurrent();
        // A line that no handler knows holds up none of the game's lines behind it.
        hall.onServerReply("CQ-UNKNOWN|OK|");

        // Alice sat down first, so she proposes the stake; bob agrees to it.
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.press(-6);
        StringBuffer heard = new StringBuffer();
        // Replies from several polls are joined, since the wanted line may arrive in any one of
        // them.
        Emulator.await("alice's stake", () -> heard.append(bob.receive()).indexOf("CQ-YOUBET 5|") >= 0);
        assertEquals("CQ-OK|", bob.encode("c=CQ-BET+5"));
        assertEquals("CQ-OK|", bob.encode("c=CQ-OUT+2"));

        // Alice throws the hand in the middle, 1, which beats 2.
        Emulator.await("alice's throw", () -> {
            Emulator.press(game.getKeyCode(Canvas.FIRE));
            // Bob threw 2 and alice 1; 2 loses to 1, so alice takes the agreed stake of 5: 100+5
            // and 100-5.
            return heard.append(bob.receive()).indexOf("CQ-HIM 1|CQ-YOULOSE|CQ-SCORE 105,95|") >= 0;
        });
        Emulator.await("alice's win", () -> "105".equals(UserInfoStore.load().points));

        // A next round whose begin comes in two polls waits for its second part.
        hall.onServerReply("CQ-BEGIN " + hall.user.userId + " alice 0 0 - 10002 bob 0 0 -|CQ-SCORE 105,95|OK|");
        hall.onServerReply("CQ-PARA 1,0,0,1,0,1,0,1|CQ-YOUBET 0|CQ-HIM 2|CQ-YOUWIN|CQ-SCORE 110,90|"
                + "CQ-PARA 2,0,0,2,0,2,0,2|OK|");
        Emulator.await("alice's next win", () -> "110".equals(UserInfoStore.load().points));

        // Frames run at the 125 ms interval, which the 90 s idle count rests on.
        game.idleTicks = 0;
        game.idleTimerOn = true;
        Thread.sleep(2000);
        game.idleTimerOn = false;
        // 2000 ms at 125 ms a frame gives about 16 ticks; needing more than 12 leaves room for
        // timing slack.
        assertTrue("frames in 2 s: " + game.idleTicks, game.idleTicks > 12);
    }
}
