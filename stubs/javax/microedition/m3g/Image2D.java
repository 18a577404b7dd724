// Stand-in for the M3G (JSR 184) implementation of a phone: an image's format and size; no pixels are kept.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D
{
	public static final int RGB = 99;
	public static final int RGBA = 100;

	int format;
	private int width;
	private int height;

	/**
	 * Format unchecked; M3G rejects unknown formats.
	 */
	public Image2D(int format, Object image)
	{
		if(!(image instanceof Image))
		{
			throw new IllegalArgumentException("not an Image");
		}
		this.format = format;
		width = ((Image)image).getWidth();
		height = ((Image)image).getHeight();
	}

	Image2D(int format, int width, int height)
	{
		this.format = format;
		this.width = width;
		this.height = height;
	}

	public int getWidth()
	{
		return width;
	}
}
