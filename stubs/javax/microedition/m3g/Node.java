// Stand-in for the M3G (JSR 184) implementation of a phone: a scene graph node.
package javax.microedition.m3g;

public abstract class Node extends Transformable
{
	float alphaFactor = 1.0f;

	public void setAlphaFactor(float alphaFactor)
	{
		// Any value is kept; M3G rejects values outside its range.
		this.alphaFactor = alphaFactor;
	}
}
