/*
 * Paints a call panel from five image strips, cutting cells out of each strip by clipping and
 * offsetting the draw. All animation advances inside paint, one step per repaint and only while
 * phase is above 0. beginOpen or beginClose start a strip animation whose end calls swapPhase,
 * which toggles phase between 1 and 2. The phase picks the label cell and which of the two figure
 * boxes animates.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class CallPanel 
{
	/**
	 * Index of the 46-pixel images[3] cell shown next; -1 means no animation is running.
	 */
	private int animStep;
	private boolean rising;
	private int frame;
	public int phase;
	public Image[] images = new Image[5];
	public DiceGameCanvas canvas;
	private Image mirroredIcon;

	public CallPanel(DiceGameCanvas gameCanvas)
	{
		phase = 0;
		animStep = -1;
		frame = 0;
		rising = true;
		canvas = gameCanvas;

		for (int i = 0; i < 5; i++)
		{
			images[i] = canvas.loadImage(new StringBuffer("gamecn/call").append(i).toString());
		}

		try
		{
			// The 6x9 top-left corner of images[2] turned half a turn. Any failure is swallowed and
			// leaves the field null.
			mirroredIcon = Image.createImage(images[2], 0, 0, 6, 9, Sprite.TRANS_ROT180);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Plays cells 0 then 1 on the next two repaints, then swaps phase.
	 */
	public final void beginOpen()
	{
		animStep = 0;
		frame = 0;
		rising = false;
	}

	/**
	 * Plays cells 2, 1, 0 on the next three repaints; the phase swaps once cell 1 is drawn, and
	 * cell 0 is a last frame after the swap.
	 */
	public final void beginClose()
	{
		animStep = 2;
		frame = 0;
		rising = true;
	}

	public final void paint(Graphics g)
	{
		// The subtraction binds before the shift, so the 46-pixel header is centred: a 176-pixel
		// screen gives (176 - 46) >> 1 = 65.
		int centerX = canvas.getScreenWidth() - 46 >> 1;
		g.drawImage(images[0], centerX, 70, 20);

		if (phase > 0)
		{
			g.drawImage(images[2], centerX - 11, 75, 20);
			g.drawImage(mirroredIcon, centerX + 46 + 5, 75, 20);
			++frame;
			if (frame > 3)
			{
				frame = 0;
			}
			if (phase == 1)
			{
				g.setClip(centerX + 10, 73, 26, 13);
				g.drawImage(images[1], centerX + 10, 73, 20);
			}
			else if (phase == 2)
			{
				g.setClip(centerX + 3, 73, 39, 13);
				g.drawImage(images[1], centerX + 3 - 26, 73, 20);
			}

			if (animStep >= 0)
			{
				g.setClip(centerX, 70, 46, 19);
				g.drawImage(images[3], centerX - 46 * animStep, 70, 20);
				if (rising)
				{
					--animStep;
					if (animStep == 0)
					{
						swapPhase();
					}
				}
				else
				{
					++animStep;
					if (animStep >= 2)
					{
						animStep = -1;
						swapPhase();
					}
				}
			}

			int diceX = canvas.getScreenWidth() - 81 >> 1;
			g.setClip(diceX, 92, 39, 39);
			g.setColor(0x285F31);
			g.fillRect(diceX, 92, 39, 39);
			g.setColor(0xB651);
			g.drawRect(diceX, 92, 39, 39);
			if (phase == 1)
			{
				drawFigure(g, diceX + 7, 93, frame);
			}
			else if (phase == 2)
			{
				drawFigure(g, diceX + 7, 93, 0);
			}

			diceX += 41;
			g.setClip(diceX, 92, 39, 39);
			g.setColor(0x285F31);
			g.fillRect(diceX, 92, 39, 39);
			g.setColor(0xB651);
			g.drawRect(diceX, 92, 39, 39);
			if (phase == 1)
			{
				drawFigure(g, diceX + 7, 93, 4);
			}
			else if (phase == 2)
			{
				drawFigure(g, diceX + 7, 93, 4 + frame);
			}
		}
		else
		{
			g.setClip(centerX + 10, 73, 26, 13);
			g.drawImage(images[1], centerX + 10 - 65, 73, 20);
		}

		g.setClip(0, 0, canvas.getScreenWidth(), canvas.getScreenHeight());
	}

	private void drawFigure(Graphics g, int x, int y, int frameIndex)
	{
		// Indices 0 to 7 map in pairs to four 25-pixel cells, so a figure fed frame 0..3 holds
		// each of two cells for two repaints; any other index draws nothing.
		switch (frameIndex)
		{
			case 0:
			case 1:
				g.setClip(x, y, 25, 37);
				g.drawImage(images[4], x, y, 20);
				break;
			case 2:
			case 3:
				g.setClip(x, y, 25, 37);
				g.drawImage(images[4], x - 25, y, 20);
				break;
			case 4:
			case 5:
				g.setClip(x, y, 25, 37);
				g.drawImage(images[4], x - 50, y, 20);
				break;
			case 6:
			case 7:
				g.setClip(x, y, 25, 37);
				g.drawImage(images[4], x - 75, y, 20);
				break;
		}
	}

	private void swapPhase()
	{
		if (phase == 1)
		{
			phase = 2;
		}
		else
		{
			if (phase == 2)
			{
				phase = 1;
			}
		}
	}
}
