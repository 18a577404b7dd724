// Stand-in for the M3G (JSR 184) implementation of a phone: a perspective camera node.
package javax.microedition.m3g;

public class Camera extends Node
{
	private float fovy = 60, aspectRatio = 1, near = 0.1f, far = 1;

	/**
	 * Unchecked here; M3G rejects a fovy outside (0, 180).
	 */
	public void setPerspective(float fovy, float aspectRatio, float near, float far)
	{
		this.fovy = fovy;
		this.aspectRatio = aspectRatio;
		this.near = near;
		this.far = far;
	}

	// Fills in the perspective projection matrix and returns the projection type (PERSPECTIVE)
	public int getProjection(Transform transform)
	{
		float h = (float)(1.0 / Math.tan(Math.toRadians(fovy) / 2));
		transform.set(new float[]
		{
			h / aspectRatio, 0, 0, 0,
			0, h, 0, 0,
			0, 0, -(near + far) / (far - near), -2 * near * far / (far - near),
			0, 0, -1, 0
		});
		return 50;
	}
}
