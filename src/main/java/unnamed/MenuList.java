/*
 * Paints a bottom-anchored pop-up menu of byte item values, with item 0 on the bottom row and each
 * next item 17 pixels higher. selectPrev and selectNext move a wrapping selection. setItems copies
 * the array, so later edits by the caller don't reach the menu.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuList
{
	public Image barImage;
	public Image fontImage;
	private DiceGameCanvas canvas;
	private byte[] itemValues;
	private int itemCount;
	private int selected;

	public MenuList(DiceGameCanvas gameCanvas)
	{
		canvas = gameCanvas;
		selected = 0;
		itemCount = 0;
		barImage = canvas.loadImage("popmenusbar");
		fontImage = canvas.loadImage("gamecn/font");
	}

	public final int getSelectedValue()
	{
		return itemValues[selected];
	}

	public final void selectPrev()
	{
		--selected;
		if (selected < 0)
		{
			selected = itemCount - 1;
		}
	}

	public final void selectNext()
	{
		++selected;
		if (selected >= itemCount)
		{
			selected = 0;
		}
	}

	public final void paint(Graphics g)
	{
		int baseY = canvas.getScreenHeight() - 17;
		for (int i = 0; i < itemCount; i++)
		{
			int rowY = baseY - 17 * i;
			g.setClip(0, rowY, 51, 17);
			// The selected row uses the bar strip's left 51-pixel cell, the rest its second cell.
			if (selected == i)
			{
				g.drawImage(barImage, 0, rowY, 20);
			}
			else
			{
				g.drawImage(barImage, -51, rowY, 20);
			}
			rowY += 2;
			g.setClip(2, rowY, 47, 12);
			// Each value picks a 12-pixel row of the font strip, since (v << 3) + (v << 2) = 12v;
			// value 3 draws at offset -36.
			g.drawImage(fontImage, 2, rowY - (itemValues[i] << 3) - (itemValues[i] << 2), 20);
		}
		g.setClip(0, 0, canvas.getScreenWidth(), canvas.getScreenHeight());
	}

	public final void setItems(byte[] items)
	{
		itemValues = new byte[items.length];
		System.arraycopy(items, 0, itemValues, 0, items.length);
		itemCount = itemValues.length;
		System.gc();
	}

	public final void clearItems()
	{
		selected = 0;
		itemCount = 0;
		itemValues = null;
	}
}
