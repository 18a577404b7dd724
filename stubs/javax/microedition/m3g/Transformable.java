// Stand-in for the M3G (JSR 184) implementation of a phone: keeps an object's transformation components.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D
{
	float[] translation = {0, 0, 0};
	float[] scale = {1, 1, 1};
	Transform orientation = new Transform();
	Transform transform = new Transform();

	public void setTranslation(float tx, float ty, float tz)
	{
		translation = new float[] {tx, ty, tz};
	}

	public void setScale(float sx, float sy, float sz)
	{
		scale = new float[] {sx, sy, sz};
	}

	public void scale(float sx, float sy, float sz)
	{
		setScale(scale[0] * sx, scale[1] * sy, scale[2] * sz);
	}

	public void setOrientation(float angle, float ax, float ay, float az)
	{
		orientation.setIdentity();
		orientation.postRotate(angle, ax, ay, az);
	}

	public void postRotate(float angle, float ax, float ay, float az)
	{
		orientation.postRotate(angle, ax, ay, az);
	}

	public void setTransform(Transform transform)
	{
		this.transform = transform == null ? new Transform() : new Transform(transform);
	}
}
