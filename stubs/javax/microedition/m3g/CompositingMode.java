// Stand-in for the M3G (JSR 184) implementation of a phone: blending and depth settings, kept as set.
package javax.microedition.m3g;

public class CompositingMode extends Object3D
{
	public static final int ALPHA = 64;
	public static final int ALPHA_ADD = 65;
	public static final int REPLACE = 68;

	int blending = REPLACE;
	float alphaThreshold = 0.0f;
	boolean depthTest = true;
	boolean depthWrite = true;
	boolean alphaWrite = true;

	/**
	 * Any value is kept; M3G rejects unknown blending modes.
	 */
	public void setBlending(int blending)
	{
		this.blending = blending;
	}

	public void setAlphaThreshold(float alphaThreshold)
	{
		this.alphaThreshold = alphaThreshold;
	}

	public void setDepthTestEnable(boolean enable)
	{
		depthTest = enable;
	}

	public void setDepthWriteEnable(boolean enable)
	{
		depthWrite = enable;
	}

	public void setAlphaWriteEnable(boolean enable)
	{
		alphaWrite = enable;
	}
}
