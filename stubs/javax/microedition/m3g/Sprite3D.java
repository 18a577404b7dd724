// Stand-in for the M3G (JSR 184) implementation of a phone: a textured sprite node.
package javax.microedition.m3g;

public class Sprite3D extends Node
{
	private Image2D image;
	private Appearance appearance;
	int[] crop = new int[4];

	public Sprite3D(boolean scaled, Image2D image, Appearance appearance)
	{
		// scaled is ignored here, unlike M3G.
		this.image = image;
		this.appearance = appearance;
	}

	Object3D[] references()
	{
		return new Object3D[] {image, appearance};
	}

	public void setCrop(int x, int y, int width, int height)
	{
		crop = new int[] {x, y, width, height};
	}
}
