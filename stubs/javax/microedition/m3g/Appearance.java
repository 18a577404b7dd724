// Stand-in for the M3G (JSR 184) implementation of a phone: how a submesh is drawn.
package javax.microedition.m3g;

public class Appearance extends Object3D
{
	int layer = 0;
	CompositingMode compositingMode;
	PolygonMode polygonMode;
	private Texture2D[] textures = new Texture2D[2];

	Object3D[] references()
	{
		return new Object3D[] {compositingMode, polygonMode, textures[0], textures[1]};
	}

	/**
	 * M3G throws IndexOutOfBoundsException for a layer outside -63..63; this stub checks no range.
	 */
	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public void setCompositingMode(CompositingMode compositingMode)
	{
		this.compositingMode = compositingMode;
	}

	public CompositingMode getCompositingMode()
	{
		return compositingMode;
	}

	public void setPolygonMode(PolygonMode polygonMode)
	{
		this.polygonMode = polygonMode;
	}

	public void setTexture(int index, Texture2D texture)
	{
		textures[index] = texture;
	}

	public Texture2D getTexture(int index)
	{
		return textures[index];
	}
}
