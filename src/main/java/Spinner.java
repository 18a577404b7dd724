/*
 * Lets the player turn a mesh about its vertical axis and adjust its colour by hue and lightness
 * using the held-key flags. Each update applies the rotation and colour steps from the keys. It
 * then converts hue, lightness and full saturation to a packed RGB int and writes it as the
 * default colour of the mesh's vertex buffer.
 */
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

public final class Spinner 
{
	private float hue;
	private float lightness;
	private float saturation = 1.0f;
	private Transform transform;
	private Mesh mesh;
	
	public HSpeed.GameCanvas canvas;
	
	public Spinner(HSpeed.GameCanvas canvas, Mesh mesh)
	{
		this.canvas = canvas;
		this.mesh = mesh;
		transform = new Transform();
		return;
	}
	
	/**
	 * Left and right rotate 40 degrees per unit of timeScale in opposite directions, with left
	 * winning if both are held. Up and down move hue one degree per call with wrap-around; keys 1
	 * and 7 move lightness by 0.005, clamped to 0 to 1.
	 */
	public final void update()
	{
		if(canvas.keyStates[2])
		{
			transform.postRotate(40.0f * canvas.timeScale, 0, 1, 0);
		}
		else if(canvas.keyStates[3])
		{
			transform.postRotate(40.0f * canvas.timeScale, 0, -1, 0);
		}
		if(canvas.keyStates[0] || canvas.keyStates[1])
		{
			int direction = 1;
			if(canvas.keyStates[1])
			{
				direction = -1;
			}
			hue += direction;
			if(hue < 0)
			{
				hue = 360;
			}
			else if(hue > 360)
			{
				hue = 0;
			}
		}
		if(canvas.keyStates[4] || canvas.keyStates[5])
		{
			int direction = 1;
			if(canvas.keyStates[5])
			{
				direction = -1;	
			}

			lightness += direction * 0.005f;
			if(lightness < 0.0f)
			{
				lightness = 0.0f;
			}
			else if(lightness > 1.0f)
			{
				lightness = 1.0f;
			}
		}
		mesh.getVertexBuffer().setDefaultColor(hslToRgb(new float[]{hue, lightness, saturation}));
		
		return;
	}
	
	/**
	 * Converts hue in degrees, with lightness and saturation in 0 to 1, to 0xRRGGBB and leaves the
	 * top byte zero. Example: hue 0, lightness 0.5 and saturation 1 give tmp 1 and p 0. Red
	 * samples hue 120 and gets 1, green samples hue 0 and gets 0, and blue's hue of -120 wraps to
	 * 240 and gets p, giving 0xFF0000.
	 */
	private static int hslToRgb(float[] hsl)
	{
		// hue [0..360]
		// lightness [0...1]
		// saturation [0...1]
		float r, g, b;
		float p;
		float tmp;

		float h, l, s;
		h = hsl[0];
		l = hsl[1];
		s = hsl[2];

		if(l <= 0.5f)
		{
			tmp = l * (1 + s);
		}
		else
		{
			tmp = l + s - l * s;
		}
		p = 2 * l - tmp;

		if(s == 0)
		{
			r = g = b = l;
		}
		else
		{
			r = hueToChannel(p, tmp, h + 120);
			g = hueToChannel(p, tmp, h);
			b = hueToChannel(p, tmp, h - 120);
		}

		return ((int)(r * 255)) << 16 | ((int)(g * 255.0)) << 8 | ((int)(b * 255));
	}
	
	/**
	 * Rises from p to q over 0 to 60 degrees, holds q up to 180, falls back to p by 240 and stays
	 * there. A single wrap brings inputs from -120 to 480 into range.
	 */
	private static float hueToChannel(float p, float q, float h)
	{
		if(h > 360)
		{
			h = h - 360;
		}
		else if(h < 0)
		{
			h = h + 360;
		}

		if(h < 60)
		{
			return p + (q - p) * h / 60;
		}
		else if(h < 180)
		{
			return q;
		}
		else if(h < 240)
		{
			return p + (q - p) * (240 - h) / 60;
		}

		return p;
	}
}
