// Stand-in for the M3G (JSR 184) implementation of a phone: a 4x4 matrix, row-major.
package javax.microedition.m3g;

public class Transform
{
	private float[] m = new float[16];

	public Transform()
	{
		setIdentity();
	}

	public Transform(Transform transform)
	{
		transform.get(m);
	}

	public void set(float[] matrix)
	{
		// M3G throws IllegalArgumentException for an array shorter than 16, but here
		// System.arraycopy throws ArrayIndexOutOfBoundsException instead.
		System.arraycopy(matrix, 0, m, 0, 16);
	}

	public void get(float[] matrix)
	{
		System.arraycopy(m, 0, matrix, 0, 16);
	}

	public void setIdentity()
	{
		for(int i = 0; i < 16; i++)
		{
			m[i] = i % 5 == 0 ? 1.0f : 0.0f;
		}
	}

	// this = this * other
	private void postMultiply(float[] other)
	{
		float[] result = new float[16];
		for(int row = 0; row < 4; row++)
		{
			for(int col = 0; col < 4; col++)
			{
				float sum = 0;
				for(int k = 0; k < 4; k++)
				{
					sum += m[row * 4 + k] * other[k * 4 + col];
				}
				result[row * 4 + col] = sum;
			}
		}
		m = result;
	}

	public void postRotate(float angle, float ax, float ay, float az)
	{
		float length = (float)Math.sqrt(ax * ax + ay * ay + az * az);
		if(angle == 0)
		{
			return;
		}
		if(length == 0)
		{
			throw new IllegalArgumentException("zero rotation axis");
		}
		float x = ax / length, y = ay / length, z = az / length;
		float c = (float)Math.cos(Math.toRadians(angle));
		float s = (float)Math.sin(Math.toRadians(angle));
		float t = 1 - c;
		postMultiply(new float[]
		{
			t * x * x + c,     t * x * y - s * z, t * x * z + s * y, 0,
			t * x * y + s * z, t * y * y + c,     t * y * z - s * x, 0,
			t * x * z - s * y, t * y * z + s * x, t * z * z + c,     0,
			0, 0, 0, 1
		});
	}

	public void postTranslate(float tx, float ty, float tz)
	{
		postMultiply(new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
	}

	// Gauss-Jordan elimination with partial pivoting
	public void invert()
	{
		float[] a = new float[16];
		get(a);
		Transform inverse = new Transform();
		float[] inv = inverse.m;
		for(int col = 0; col < 4; col++)
		{
			int pivot = col;
			for(int row = col + 1; row < 4; row++)
			{
				if(Math.abs(a[row * 4 + col]) > Math.abs(a[pivot * 4 + col]))
				{
					pivot = row;
				}
			}
			if(a[pivot * 4 + col] == 0)
			{
				throw new ArithmeticException("matrix not invertible");
			}
			for(int k = 0; k < 4; k++)
			{
				float tmp = a[col * 4 + k]; a[col * 4 + k] = a[pivot * 4 + k]; a[pivot * 4 + k] = tmp;
				tmp = inv[col * 4 + k]; inv[col * 4 + k] = inv[pivot * 4 + k]; inv[pivot * 4 + k] = tmp;
			}
			float scale = a[col * 4 + col];
			for(int k = 0; k < 4; k++)
			{
				a[col * 4 + k] /= scale;
				inv[col * 4 + k] /= scale;
			}
			for(int row = 0; row < 4; row++)
			{
				float factor = a[row * 4 + col];
				if(row != col && factor != 0)
				{
					for(int k = 0; k < 4; k++)
					{
						a[row * 4 + k] -= factor * a[col * 4 + k];
						inv[row * 4 + k] -= factor * inv[col * 4 + k];
					}
				}
			}
		}
		m = inv;
	}

	// Multiplies each 4-vector of the array by this matrix
	public void transform(float[] vectors)
	{
		// M3G throws IllegalArgumentException when the length is not a multiple of 4, but this
		// stub leaves the trailing 1 to 3 values unchanged.
		for(int i = 0; i + 3 < vectors.length; i += 4)
		{
			float[] v = {vectors[i], vectors[i + 1], vectors[i + 2], vectors[i + 3]};
			for(int row = 0; row < 4; row++)
			{
				vectors[i + row] = m[row * 4] * v[0] + m[row * 4 + 1] * v[1] + m[row * 4 + 2] * v[2] + m[row * 4 + 3] * v[3];
			}
		}
	}
}
