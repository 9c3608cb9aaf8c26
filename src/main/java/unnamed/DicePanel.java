/*
 * Draws dice widgets by clipping cells out of horizontal image strips: a single die with its
 * count, and a row of six face icons with a chosen face and count. drawDiceRow also drives the
 * blinking highlight and arrows through the shared tick counter, so their speed depends on how
 * often it is painted.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DicePanel 
{
	public Image diceImage;
	public Image xDiceImage;
	public Image digitImage;
	public Image frameImage;
	public Image arrowImage;
	public DiceGameCanvas canvas;
	public int diceFrame;
	public int arrowFrame;
	public int tick;

	public DicePanel(DiceGameCanvas gameCanvas) 
	{
		canvas = gameCanvas;
		diceFrame = 0;
		arrowFrame = 0;
		tick = 0;
		diceImage = canvas.loadImage("gamecn/dice");
		xDiceImage = canvas.loadImage("gamecn/xdice");
		digitImage = canvas.loadImage("gamecn/shuzi");
		frameImage = canvas.loadImage("gamecn/kuang");
		arrowImage = canvas.loadImage("gamecn/jiantou");
	}

	/**
	 * Draws the strip's cell 10 as a prefix, then one or two digits 11 pixels to its right; 37
	 * picks cells 3 (offset -21) and 7 (offset -49).
	 */
	private void drawNumber(Graphics g, int x, int y, int value, boolean showArrow) 
	{
		g.setClip(x, y, 7, 10);
		g.drawImage(digitImage, x - 70, y, 20);
		x += 11;

		if (value > 9)
		{
			g.setClip(x, y, 7, 10);
			g.drawImage(digitImage, x - value / 10 * 7, y, 20);
			if (showArrow)
			{
				drawArrows(g, x + 3, y);
			}
			x += 7;
			g.setClip(x, y, 7, 10);
			g.drawImage(digitImage, x - value % 10 * 7, y, 20);
		}
		else
		{
			g.setClip(x, y, 7, 10);
			g.drawImage(digitImage, x - value * 7, y, 20);
			if (showArrow)
			{
				drawArrows(g, x, y);
			}
		}
	}

	/**
	 * Draws two 7x5 pieces, one 5 pixels above the 10-pixel digit and one directly below it; each
	 * arrowFrame owns a 14-pixel pair, upper cell first.
	 */
	private void drawArrows(Graphics g, int x, int y) 
	{
		y -= 5;
		g.setClip(x, y, 7, 5);
		g.drawImage(arrowImage, x - arrowFrame * 14, y, 20);
		y += 15;
		g.setClip(x, y, 7, 5);
		g.drawImage(arrowImage, x - 7 - arrowFrame * 14, y, 20);
	}

	private void drawFrame(Graphics g, int x, int y) 
	{
		--x;
		--y;
		g.setClip(x, y, 12, 12);
		g.drawImage(frameImage, x - diceFrame * 12, y, 20);
	}

	public final void drawDie(Graphics g, int x, int count, int face) 
	{
		g.setClip(x, 32, 18, 19);
		// face is 1-based: 1 shows the first 18 px cell.
		g.drawImage(diceImage, x - (face - 1) * 18, 32, 20);
		x += 22;
		drawNumber(g, x, 36, count, false);
		g.setClip(0, 0, canvas.getScreenWidth(), canvas.getScreenHeight());
	}

	public final void drawDiceRow(Graphics g, int index, int count,
								  int face)
	{
		int x = 55;
		for (int i = 0; i < 6; i++)
		{
			g.setClip(x, 60, 10, 10);
			g.drawImage(xDiceImage, x - i * 10, 60, 20);
			x += 11;
		}

		g.setClip(69, 80, 10, 10);
		g.drawImage(xDiceImage, 69 - (face - 1) * 10, 80, 20);
		g.setClip(68, 79, 12, 12);
		g.drawImage(frameImage, 68, 79, 20);

		drawNumber(g, 83, 80, count, true);

		// Indices 0 to 5 blink a highlight around that icon and index 7 blinks the arrows, each
		// toggling once every four paints; other indices animate nothing.
		if (index <= 5)
		{
			++tick;
			if (tick > 3)
			{
				diceFrame = 1 - diceFrame;
				tick = 0;
			}
			drawFrame(g, 55 + index * 11, 60);
		}
		else
		{
			if (index == 7)
			{
				if (tick > 3)
				{
					arrowFrame = 1 - arrowFrame;
					tick = 0;
				}
				++tick;
			}
		}

		g.setClip(0, 0, canvas.getScreenWidth(), canvas.getScreenHeight());
	}
}
