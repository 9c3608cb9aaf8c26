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

        // Alice sat down first, so she proposes the stake; bob agrees to it.
        Emulator.press(Canvas.KEY_NUM5);
        Emulator.press(-6);
        StringBuffer heard = new StringBuffer();
        Emulator.await("alice's stake", () -> heard.append(bob.receive()).indexOf("CQ-YOUBET 5|") >= 0);
        assertEquals("CQ-OK|", bob.encode("c=CQ-BET+5"));
        assertEquals("CQ-OK|", bob.encode("c=CQ-OUT+2"));

        // Alice throws the hand in the middle, 1, which beats 2.
        Canvas game = (Canvas) Emulator.display.getCurrent();
        Emulator.await("alice's throw", () -> {
            Emulator.press(game.getKeyCode(Canvas.FIRE));
            return heard.append(bob.receive()).indexOf("CQ-HIM 1|CQ-YOULOSE|CQ-SCORE 105,95|") >= 0;
        });
        Emulator.await("alice's win", () -> "105".equals(UserInfoStore.load().kind));
    }
}
