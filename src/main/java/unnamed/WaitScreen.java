/*
 * Paints the waiting screen: the host's frame first, then a white outlined waiting message centred
 * horizontally, with its baseline at mid-height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WaitScreen {
    public DiceGameCanvas host;

    public WaitScreen(DiceGameCanvas canvas){
        host = canvas;
    }
    public final void paint(Graphics g){
        host.drawFrame(g);
        g.setColor(0xffffff);
        host.drawOutlinedText("等待开始", host.getScreenWidth()>>1, host.getScreenHeight()>>1, g,
			        	Graphics.BASELINE | Graphics.HCENTER, 0, 0xffffff);
    }
}
