// Stand-in for the M3G (JSR 184) implementation of a phone: culling and shading settings, kept as set.
package javax.microedition.m3g;

public class PolygonMode extends Object3D
{
	public static final int CULL_NONE = 162;
	public static final int SHADE_SMOOTH = 165;

	int culling = 160;
	int shading = SHADE_SMOOTH;
	boolean perspectiveCorrection = false;

	public void setCulling(int culling)
	{
		// Any value is kept; M3G throws on unknown modes.
		this.culling = culling;
	}

	public void setShading(int shading)
	{
		this.shading = shading;
	}

	public void setPerspectiveCorrectionEnable(boolean enable)
	{
		perspectiveCorrection = enable;
	}
}
