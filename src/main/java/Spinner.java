import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

public final class Spinner 
{
	private float yaw;
	private float saturation;
	private float value = 1.0f;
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
			yaw += direction;
			if(yaw < 0)
			{
				yaw = 360;
			}
			else if(yaw > 360)
			{
				yaw = 0;
			}
		}
		if(canvas.keyStates[4] || canvas.keyStates[5])
		{
			int direction = 1;
			if(canvas.keyStates[5])
			{
				direction = -1;	
			}

			saturation += (float)direction * 0.005f;
			if(saturation < 0.0f)
			{
				saturation = 0.0f;
			}
			else if(saturation > 1.0f)
			{
				saturation = 1.0f;
			}
		}
		mesh.getVertexBuffer().setDefaultColor(hsvToRgb(new float[]{yaw, saturation, value}));
		
		return;
	}
	
	private static int hsvToRgb(float[] hsv)
	{
		// hue [0..360]
		// saturation [0...1]
		// value [0...1]
		float r, g, b;
		float p;
		float tmp;

		float h, s, v;
		h = hsv[0];
		s = hsv[1];
		v = hsv[2];

		if(s <= 0.5f)
		{
			tmp = s * (1 + v);
		}
		else
		{
			tmp = s + v - s * v;
		}
		p = 2 * s - tmp;

		if(v == 0)
		{
			r = g = b = s;
		}
		else
		{
			r = hueToChannel(p, tmp, h + 120);
			g = hueToChannel(p, tmp, h);
			b = hueToChannel(p, tmp, h - 120);
		}

		return ((int)(r * 255)) << 16 | ((int)(g * 255.0)) << 8 | ((int)(b * 255));
	}
	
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
