// Stand-in for the M3G (JSR 184) implementation of a phone: a mesh's vertex arrays, kept as set.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D
{
	private VertexArray positions;
	private VertexArray colors;
	private VertexArray[] texCoords = new VertexArray[2];
	float positionScale = 1.0f;
	int defaultColor = 0xFFFFFFFF;

	Object3D[] references()
	{
		return new Object3D[] {positions, colors, texCoords[0], texCoords[1]};
	}

	public void setPositions(VertexArray positions, float scale, float[] bias)
	{
		// bias is ignored here; M3G applies it to positions.
		this.positions = positions;
		positionScale = scale;
	}

	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias)
	{
		this.texCoords[index] = texCoords;
	}

	public void setColors(VertexArray colors)
	{
		this.colors = colors;
	}

	public void setDefaultColor(int argb)
	{
		defaultColor = argb;
	}
}
