// Stand-in for the M3G (JSR 184) implementation of a phone: triangle strips; keeps its indices.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer
{
	int[] indices;
	int[] stripLengths;

	public TriangleStripArray(int[] indices, int[] stripLengths)
	{
		// Kept unchecked; M3G validates strip lengths.
		this.indices = indices;
		this.stripLengths = stripLengths;
	}
}
