// Stand-in for the M3G (JSR 184) implementation of a phone: keeps vertex components as 8 or 16-bit values.
package javax.microedition.m3g;

public class VertexArray extends Object3D
{
	private int components;
	private short[] values;

	public VertexArray(int numVertices, int numComponents, int componentSize)
	{
		// componentSize is ignored; M3G ties each set call to it.
		components = numComponents;
		values = new short[numVertices * numComponents];
	}

	public void set(int firstVertex, int numVertices, short[] source)
	{
		System.arraycopy(source, 0, values, firstVertex * components, numVertices * components);
	}

	public void set(int firstVertex, int numVertices, byte[] source)
	{
		for(int i = 0; i < numVertices * components; i++)
		{
			values[firstVertex * components + i] = source[i];
		}
	}
}
