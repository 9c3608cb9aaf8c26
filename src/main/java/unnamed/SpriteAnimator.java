/*
 * Plays two frame-by-frame animations for DiceGameCanvas: a flight sequence and a bomb sequence,
 * chosen by which paint method the caller runs each frame. Both share state, frameTick, stepIndex
 * and posX/posY, which only the constructor initializes. Each frame clips a screen region and
 * offsets a sprite sheet so only one cell shows, then advances state. States 0 to 5 are the same
 * shaking loop in both sequences, and the clip is reset to the full screen after every paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimator {

    public DiceGameCanvas host;
    public int frameTick;
    public int state;
    public int stepIndex;
    public int posX;
    public int posY;

    public Image niuImage;
    public Image qitongImage;
    public Image bomb0Image;
    public Image bomb1Image;
    public Image wlImage;

    public SpriteAnimator(DiceGameCanvas host) {
        this.host = host;
        this.frameTick = 0;
        this.state = 0;
        this.stepIndex = 0;
        this.posX = 56;
        this.posY = 66;
        this.niuImage = host.loadImage("gamecn/niu");
        this.qitongImage = host.loadImage("gamecn/qitong");
        this.bomb0Image = host.loadImage("gamecn/bomb0");
        this.bomb1Image = host.loadImage("gamecn/bomb1");
        this.wlImage = host.loadImage("gamecn/wl");
    }

    public final void paintFlight(Graphics g) {
        switch (state) {
        // Each shake state lasts three paints. The loop 0 to 5 plays twice in full, and on the
        // third pass it leaves from state 2 straight to state 6.
        case 0:
            drawQitongFrame(g, 0);
            drawNiuFrame(g, 74, 93, 0);
            advanceTick(2);
            break;
        case 1:
        case 5:
            drawQitongFrame(g, 1);
            drawNiuFrame(g, 66, 86, 1);
            advanceTick(2);
            // Leaving state 5 lands on 6, which is turned back into 0 so the shake repeats. State
            // 6 is entered only from state 2 through advanceTick.
            if (state == 6)
                state = 0;
            break;
        case 2:
            drawQitongFrame(g, 2);
            drawNiuFrame(g, 55, 80, 2);
            advanceTick(2);
            break;
        case 3:
            drawQitongFrame(g, 2);
            drawNiuFrame(g, 55, 78, 2);
            advanceTick(2);
            break;
        case 4:

            drawQitongFrame(g, 2);
            drawNiuFrame(g, 55, 76, 2);
            advanceTick(2);
            break;
        // In the flight sequence, state 6 spends one paint without drawing anything.
        case 6:
            state++;
            break;
        // The figure climbs 10 px every second paint while x wobbles between 56 and 65. From y 66
        // it reaches y -34 after 10 climbs, at 20 paints, where y + 32 <= 0. That moves to state 8
        // with the wall centred and placed above the screen.
        case 7:
            drawQitongFrame(g, 3);
            drawNiuFrame(g, posX, posY, 2);
            frameTick++;
            if (frameTick % 2 == 0) {
                if (posX == 56)
                    posX += 9;
                else
                    posX = 56;
                posY -= 10;
                if (posY + 32 <= 0) {
                    state++;
                    frameTick = 0;
                    posX = (host.getScreenWidth() - 30) >> 1;
                    posY = -60;
                }
            }
            break;

        // frameTick restarts from 0 here. The wall jumps to y 80, 40, 56 and 50 at ticks 2, 4, 6
        // and 8, then holds until tick 20.
        case 8:
            drawQitongFrame(g, 3);
            drawWall(g);
            frameTick++;
            if (frameTick == 2) {
                posY = 80;
                break;
            }
            if (frameTick == 4) {
                posY = 40;
                break;
            }
            if (frameTick == 6) {
                posY = 56;
                break;
            }
            if (frameTick == 8) {
                posY = 50;
                break;
            }
            if (frameTick >= 20)
                state++;
            break;
        default:
            state++;
            break;
        }
        g.setClip(0, 0, host.getScreenWidth(), host.getScreenHeight());
    }


    public final void paintBomb(Graphics g) {
        switch (state) {
        case 0:
            drawQitongFrame(g, 0);
            drawNiuFrame(g, 74, 93, 0);
            advanceTick(2);
            break;
        case 1:
        case 5:
            drawQitongFrame(g, 1);
            drawNiuFrame(g, 66, 86, 1);
            advanceTick(2);
            if (state == 6)
                state = 0;
            break;
        case 2:
            drawQitongFrame(g, 2);
            drawNiuFrame(g, 55, 80, 2);
            advanceTick(2);
            break;
        case 3:
            drawQitongFrame(g, 2);
            drawNiuFrame(g, 55, 78, 2);
            advanceTick(2);
            break;
        case 4:
            drawQitongFrame(g, 2);
            drawNiuFrame(g, 55, 76, 2);
            advanceTick(2);
            break;
        // In the bomb sequence, states 6, 7 and 8 each last one paint: two 48-px bomb0 cells, then
        // the larger bomb1 image.
        case 6:
            drawQitongFrame(g, 5);
            g.setClip(54, 72, 48, 48);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(bomb0Image, 54, 72, 20);
            state++;
            break;
        case 7:
            drawQitongFrame(g, 4);
            g.setClip(54, 72, 48, 48);
            g.drawImage(bomb0Image, 6, 72, 20);
            state++;
            break;
        case 8:
            drawQitongFrame(g, 3);
            g.setClip(31, 31, 115, 115);
            g.drawImage(bomb1Image, 31, 31, 20);
            state++;
            break;
        // frameTick is still 0 from the jump to state 6, so this image holds for 21 paints before
        // state 10 shows it once more.
        case 9:
            drawQitongFrame(g, 3);
            g.setClip(45, 76, 90, 30);
            g.drawImage(wlImage, 45, 76, 20);
            advanceTick(20);
            break;
        case 10:
            drawQitongFrame(g, 3);
            g.setClip(45, 76, 90, 30);
            g.drawImage(wlImage, 45, 76, 20);
            state++;
            break;
        default:
            state++;
            break;
        }
        g.setClip(0, 0, host.getScreenWidth(), host.getScreenHeight());
    }


    /**
     * Clips to the cell area at (34, 84) and shifts the sheet left by 0, 51 or 102 px to show one
     * of three cells. Cases 3 to 5 reuse those cells with narrower clips of 26, 30 and 33 px, and
     * any other frame draws nothing.
     */
    private void drawQitongFrame(Graphics g, int frame) {
        switch (frame) {
        case 0:
            g.setClip(34, 84, 51, 53);
            g.drawImage(qitongImage, 34, 84, 20);
            break;
        case 1:
            g.setClip(34, 84, 51, 53);
            g.drawImage(qitongImage, -17, 84, 20);
            break;
        case 2:
            g.setClip(34, 84, 51, 53);
            g.drawImage(qitongImage, -68, 84, 20);
            break;
        case 3:
            g.setClip(34, 84, 26, 53);
            g.drawImage(qitongImage, 34, 84, 20);
            break;
        case 4:
            g.setClip(34, 84, 30, 53);
            g.drawImage(qitongImage, -17, 84, 20);
            break;
        case 5:
            g.setClip(34, 84, 33, 53);
            g.drawImage(qitongImage, -68, 84, 20);
            break;
        default:
            break;
        }
    }

    /**
     * Cells are 40 by 32. Frame n shifts the sheet left by 40 times n so that cell lands at (x,
     * y).
     */
    private void drawNiuFrame(Graphics g, int x, int y, int frame) {
        switch (frame) {
        case 0:
            g.setClip(x, y, 40, 32);
            g.drawImage(niuImage, x, y, 20);
            break;
        case 1:
            g.setClip(x, y, 40, 32);
            g.drawImage(niuImage, x - 40, y, 20);
            break;
        case 2:
            g.setClip(x, y, 40, 32);
            g.drawImage(niuImage, x - 80, y, 20);
            break;
        default:
            break;
        }
    }

    // Moves to the next state once more than 'limit' frames have passed;
    // state 2 repeats three times before jumping to state 6.
    private void advanceTick(int limit) {
        frameTick++;
        if (frameTick > limit) {
            frameTick = 0;
            if (state == 2) {
                stepIndex++;
                if (stepIndex >= 3) {
                    stepIndex = 0;
                    state = 6;
                } else {
                    state++;
                }
            } else {
                state++;
            }
        }
    }

    /**
     * Stacks three 30-px rows taken from sheet offsets 0, 90 and 61, with the last row clipped to
     * 29 px wide.
     */
    private void drawWall(Graphics g) {
        g.setClip(posX, posY, 30, 30);
        g.drawImage(wlImage, posX, posY, 20);
        g.setClip(posX, posY + 30, 30, 30);
        g.drawImage(wlImage, posX - 90, posY + 30, 20);
        g.setClip(posX, posY + 60, 29, 30);
        g.drawImage(wlImage, posX - 61, posY + 60, 20);
    }
}
