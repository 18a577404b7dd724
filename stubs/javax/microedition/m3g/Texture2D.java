// Stand-in for the M3G (JSR 184) implementation of a phone: a texture over an Image2D, settings kept as set.
package javax.microedition.m3g;

public class Texture2D extends Transformable
{
	public static final int FUNC_ADD = 224;
	public static final int FUNC_REPLACE = 228;
	public static final int WRAP_REPEAT = 241;

	private Image2D image;
	int blending = 227;
	int wrapS = WRAP_REPEAT;
	int wrapT = WRAP_REPEAT;

	public Texture2D(Image2D image)
	{
		setImage(image);
	}

	Object3D[] references()
	{
		return new Object3D[] {image};
	}

	public void setImage(Image2D image)
	{
		// Unlike M3G, non-power-of-two sizes pass.
		if(image == null)
		{
			throw new NullPointerException("image");
		}
		this.image = image;
	}

	public void setBlending(int blending)
	{
		this.blending = blending;
	}

	public void setWrapping(int wrapS, int wrapT)
	{
		this.wrapS = wrapS;
		this.wrapT = wrapT;
	}
}
