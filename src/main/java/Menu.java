/*
 * Animates a vertical list of text items that slide in from the right, gather around a highlighted
 * selection, and slide back out once one is chosen. Each item has a current and a target x, y and
 * emphasis. navigate recomputes the targets, and every draw call eases the current values toward
 * them by a fraction scaled with the frame time. Choosing records the index in chosen and sends
 * all targets off screen. draw sets finished once the last item passes the right edge, and the
 * owning scene polls that flag.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Menu 
{
	private int itemCount;
	private int itemSpacing = 0;
	private int selected = 0;
	private int lineHeight = 0;
	private int maxWidth = 0;
	private int sideX = 15;
	private int selectedX = 30;
	private int viewWidth = 0;
	private int viewHeight = 0;
	/**
	 * -1 until navigate(3) stores the selected index.
	 */
	public int chosen = -1;
	/**
	 * True from a choice until the last item has left the screen.
	 */
	private boolean settling = false;
	/**
	 * Makes the first draw call skip both animation and drawing.
	 */
	private boolean entering = true;
	public boolean finished = false;
	private float wobble = 0;
	private float[][] positions;
	private float[][] targets;
	private String[] labels;
	/**
	 * Extra rows added to the selected index when placing the first targets; it starts at the
	 * default item and every navigate resets it to 0.
	 */
	private int scrollOffset = 0;
	
	
	public Menu(String[] labels, int itemCount, int defaultItem, int width, int height)
	{
		selected = defaultItem;
		scrollOffset = defaultItem;
		viewWidth = width;
		viewHeight = height;
		this.itemCount = itemCount;
        
        positions = new float[3][this.itemCount];
        targets = new float[3][this.itemCount];
        this.labels = labels;
        
        // Example: a 208-pixel view gives 624 / 6 = 104 with 3 items, and 624 / 10 = 62 with 5
        // items under integer division.
        itemSpacing = (viewHeight * 3) / (this.itemCount * 2);
        layout(false);
        return;
    }
	
	public final void release()
	{
		positions = null;
		targets = null;
		labels = null;
		return;
	}

	/**
	 * With stop false it places items off screen to the right as starting positions and aims them
	 * at the menu layout. With stop true it leaves positions alone and aims the targets at those
	 * same off-screen places. Both paths record the widest label in maxWidth and the font height
	 * in lineHeight.
	 */
	private void layout(boolean stop)
	{
		Font font = Font.getDefaultFont();
		lineHeight = font.getHeight();
		
		// rows hold x, y and emphasis; columns are the items
		for(int pos = 0; pos < itemCount; pos++)
		{
			int sw;
			
			// find width
			if((sw = font.stringWidth(labels[pos])) > maxWidth)
			{
				maxWidth = sw;
			}
			
			// initial position target
			if(stop == false)
			{
				// Items earlier in the list start further right: with 3 items and spacing 104 on a
				// 176-wide view, item 0 starts at x 488 and item 2 at x 280.
				positions[0][pos] = viewWidth + (itemCount - pos) * itemSpacing;
				positions[1][pos] = pos * viewHeight / itemCount;
				positions[2][pos] = 0;
				computeTargets();
			}
			// stopping position target
			else
			{
				targets[0][pos] = viewWidth + (itemCount - pos) * itemSpacing;
				targets[1][pos] = pos * viewHeight / itemCount;
				targets[2][pos] = 0;
				settling = true;
			}
		}
		return;
	}

	// Target Positions
	private void computeTargets()
	{
		// define y
		float tempY = (viewHeight - ((itemCount - 1) * itemSpacing * 0.4f)) / 2;
		
		// set final target y
		float ty = ((selected + scrollOffset) * itemSpacing * 0.4f) + tempY - (lineHeight / 2.0f);
		
		// final targets
		targets[0][selected] = selectedX;
		// Example: a 208-pixel view with 3 items, spacing 104 and selected 0 gives tempY = (208 −
		// 2 × 104 × 0.4) / 2 = 62.4, so the selected box top sits at 62.4 minus half the font
		// height.
		targets[1][selected] = ty;
		targets[2][selected] = 1.0f;
		
		// targets above selected
		for(int pos = 0; pos < selected; pos++)
		{
			targets[0][pos] = sideX;
			// Neighbours spread by the square root of their distance, so gaps shrink outward: with
			// spacing 104, one row away is about 81.6 pixels off and two rows about 115.4.
			// Emphasis falls as 1/2, 1/3 and so on with distance.
			targets[1][pos] = ty - (float)Math.sqrt(itemSpacing * (selected - pos)) * 8;
			targets[2][pos] = 1.0f / (selected - pos);
		}
		
		// targets below selected
		for(int pos2 = selected + 1; pos2 < itemCount; pos2++)
		{
			targets[0][pos2] = sideX;
			targets[1][pos2] = ty + (float)Math.sqrt(itemSpacing * (pos2 - selected)) * 8;
			targets[2][pos2] = 1.0f / (pos2 - selected);
		}
		return;
	}
	
	/**
	 * Stores the current view size, then moves each value by timeScale × 1.36 of its remaining
	 * distance, about 8.8% per call at timeScale 0.065. Emphasis widens each box by maxWidth times
	 * emphasis and raises it by the square root of that times 1.5.
	 */
	public final void draw(Graphics g, float timeScale, int width, int height)
	{
		viewWidth = width;
		viewHeight = height;

		if(entering == false)
		{
			// Animate and draw menu items
			for(int pos = 0; pos < itemCount; pos++)
			{
				// slide in and out
				positions[0][pos] += (targets[0][pos] - positions[0][pos]) * timeScale * 1.36f;
				positions[1][pos] += (targets[1][pos] - positions[1][pos]) * timeScale * 1.36f;
				positions[2][pos] += (targets[2][pos] - positions[2][pos]) * timeScale * 1.36f;

				float widthToAdd = maxWidth * positions[2][pos];
				float heightToAdd = (float)Math.sqrt(widthToAdd) * 1.5f;
				
				if(pos == selected)
				{
					// Highlight
					float highlight = (float)(Math.PI + Math.sin(this.wobble)*5);
					
					// The padding pi + 5·sin(wobble) swings between about -1.86 and 8.14 pixels;
					// wobble advances 4.54 radians per unit of timeScale and wraps at 2π.
					wobble += timeScale * 4.54f;
					if(wobble > 2 * Math.PI)
					{
						wobble -= 2 * Math.PI;
					}
					
					g.setColor(0xffffff);
					g.fillRoundRect(
						(int)(positions[0][pos] - highlight / 2) + 2,
						(int)(positions[1][pos] - heightToAdd / 2 - highlight / 2) + 2,
						(int)(maxWidth + widthToAdd + highlight) - 3,
						(int)(lineHeight + heightToAdd + highlight) - 3,
						12,
						12
					);
					
					// Border
					g.drawRoundRect(
						(int)(positions[0][pos] - highlight / 2),
						(int)(positions[1][pos] - heightToAdd / 2 - highlight / 2),
						(int)(maxWidth + widthToAdd + highlight),
						(int)(lineHeight + heightToAdd + highlight),
						14,
						14
					);
					
					// Text
					g.setColor(0);
				}
				else
				{
					// Unselected boxes brighten with emphasis in steps of 0x111111: emphasis 0.5
					// gives 0x555555 + 5 × 0x111111 = 0xAAAAAA, and emphasis 1 gives 0xFFFFFF.
					g.setColor(0x555555 + 0x111111 * ((int)(positions[2][pos] * 10.0f)));
					g.drawRoundRect(
									(int)(positions[0][pos]),
									(int)(positions[1][pos] - heightToAdd / 2),
									(int)(maxWidth + widthToAdd),
									(int)(lineHeight + heightToAdd),
									14,
									14
					);
				}
				
				// draw string
				g.drawString(labels[pos], (int)(positions[0][pos] + (maxWidth + widthToAdd) / 2), (int)positions[1][pos], Graphics.HCENTER|Graphics.TOP);
			}
		}
		else
		{
			// Only the first call takes this branch, so that call draws no items.
			entering = false;
		}
		
		// Finished once the last item has slid off screen
		if(settling && positions[0][itemCount - 1] > viewWidth)
		{
			finished = true;
			settling = false;
		}
		return;
	}

	/**
	 * Direction 1 moves the selection up and 2 moves it down, both wrapping at the ends; 3 chooses
	 * the current item and starts the exit slide through layout(true). Any other value only resets
	 * scrollOffset.
	 */
	public final void navigate(int direction)
	{
		scrollOffset = 0;
		if(direction == 2)
		{
			if(++selected >= itemCount)
			{
				selected = 0;
			}
			computeTargets();
		}
		else if(direction == 1)
		{
			if(--selected < 0)
			{
				selected = itemCount - 1;
			}
			computeTargets();
		}
		else if(direction == 3)
		{
			chosen = selected;
			layout(true);
		}
		return;
	}
}
