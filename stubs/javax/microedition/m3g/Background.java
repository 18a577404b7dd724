// Stand-in for the M3G (JSR 184) implementation of a phone: how the viewport is cleared, kept as set.
package javax.microedition.m3g;

public class Background extends Object3D
{
	public static final int BORDER = 32;
	public static final int REPEAT = 33;

	int color = 0;
	boolean colorClear = true;
	private Image2D image;
	int[] crop = new int[4];
	int modeX = BORDER;
	int modeY = BORDER;

	Object3D[] references()
	{
		return new Object3D[] {image};
	}

	public void setColor(int argb)
	{
		color = argb;
	}

	public void setColorClearEnable(boolean enable)
	{
		colorClear = enable;
	}

	public void setImage(Image2D image)
	{
		this.image = image;
	}

	public void setCrop(int x, int y, int width, int height)
	{
		crop = new int[] {x, y, width, height};
	}

	/**
	 * Any mode is kept; M3G rejects others.
	 */
	public void setImageMode(int modeX, int modeY)
	{
		this.modeX = modeX;
		this.modeY = modeY;
	}
}
