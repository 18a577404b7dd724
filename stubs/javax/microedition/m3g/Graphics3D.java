// Stand-in for the M3G (JSR 184) implementation of a phone: the renderer. It keeps its target and camera and draws
// no 3D: clear() blanks the viewport to the background's colour, so that the view shows black under the 2D overlays.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D
{
	private static Graphics3D instance;

	private Object target;
	private Camera camera;

	public static Graphics3D getInstance()
	{
		if(instance == null)
		{
			instance = new Graphics3D();
		}
		return instance;
	}

	public void bindTarget(Object target, boolean depthBuffer, int hints)
	{
		if(this.target != null)
		{
			throw new IllegalStateException("target already bound");
		}
		this.target = target;
	}

	public void releaseTarget()
	{
		target = null;
	}

	/**
	 * Ignored here: clear() fills the Graphics clip, not a viewport as M3G does.
	 */
	public void setViewport(int x, int y, int width, int height)
	{
	}

	public void clear(Background background)
	{
		if(target == null)
		{
			throw new IllegalStateException("no target bound");
		}
		if(target instanceof Graphics)
		{
			Graphics g = (Graphics)target;
			int color = g.getColor();
			g.setColor(background == null ? 0 : background.color);
			g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
			g.setColor(color);
		}
	}

	public void setCamera(Camera camera, Transform transform)
	{
		this.camera = camera;
	}

	public void render(Node node, Transform transform)
	{
		if(node == null)
		{
			throw new NullPointerException("node");
		}
		if(target == null || camera == null)
		{
			throw new IllegalStateException("no target or camera");
		}
	}
}
