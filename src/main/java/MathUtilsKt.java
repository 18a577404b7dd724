/*
 * Numeric helpers for the game: a shared random source, a zero guard for divisors, and a look-at
 * builder whose row-major 4x4 result is passed to Transform.set. They also include in-place vector
 * normalization and a rational arctangent approximation with a four-quadrant atan2 built on it.
 */
import java.util.Random;

public final class MathUtilsKt {

    private static final Random random = new Random();

    public static float nextRandomFloat() {
        return random.nextFloat();
    }

    /**
     * Swaps an exact 0 for 1e-9 so the reciprocal lengths below stay finite; a zero vector then
     * scales to zero instead of NaN.
     */
    public static final float nonZero(float f) {
        return f == 0.0f ? 1.0E-9f : f;
    }

    /**
     * Forward is the unit eye-to-target vector, right is forward cross the up hint, and up is
     * right cross forward. The columns hold right, up and minus forward, since M3G cameras look
     * down local -Z, with the eye in entries 3, 7 and 11. When forward is parallel to the up hint,
     * right and up come out zero.
     */
    public static float[] buildLookAt(float eyeX, float eyeY, float eyeZ, float targetX, float targetY, float targetZ, float upHintX, float upHintY, float upHintZ, float scaleX, float scaleY, float scaleZ) {
        float[] matrix = new float[16];

        float dx = targetX - eyeX;
        float dy = targetY - eyeY;
        float dz = targetZ - eyeZ;

        float invLen = 1.0f / nonZero((float) Math.sqrt(dx * dx + dy * dy + dz * dz));
        float fwdX = dx * invLen;
        float fwdY = dy * invLen;
        float fwdZ = dz * invLen;

        float rightX = fwdY * upHintZ - fwdZ * upHintY;
        float rightY = fwdZ * upHintX - fwdX * upHintZ;
        float rightZ = fwdX * upHintY - fwdY * upHintX;

        float invRight = 1.0f / nonZero((float) Math.sqrt(rightX * rightX + rightY * rightY + rightZ * rightZ));
        rightX *= invRight;
        rightY *= invRight;
        rightZ *= invRight;

        float upX = rightY * fwdZ - rightZ * fwdY;
        float upY = rightZ * fwdX - rightX * fwdZ;
        float upZ = rightX * fwdY - rightY * fwdX;

        matrix[0] = rightX * scaleX;
        matrix[1] = upX * scaleY;
        matrix[2] = -fwdX * scaleZ;
        matrix[3] = eyeX;
        matrix[4] = rightY * scaleX;
        matrix[5] = upY * scaleY;
        matrix[6] = -fwdY * scaleZ;
        matrix[7] = eyeY;
        matrix[8] = rightZ * scaleX;
        matrix[9] = upZ * scaleY;
        matrix[10] = -fwdZ * scaleZ;
        matrix[11] = eyeZ;
        matrix[12] = 0.0f;
        matrix[13] = 0.0f;
        matrix[14] = 0.0f;
        matrix[15] = 1.0f;

        return matrix;
    }

    /**
     * Mutates v in place and returns the same array; only the first three components are used.
     */
    public static float[] normalize(float[] v) {
        float inv = 1.0f / nonZero((float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]));
        v[0] *= inv;
        v[1] *= inv;
        v[2] *= inv;
        return v;
    }

    /**
     * Folds out the sign, and maps values above 1 by atan(x) = PI/2 - atan(1/x). It then applies
     * the PI/6 tangent subtraction identity and evaluates a rational fit. For x = 1, two
     * reductions give about -0.268, the fit gives about -0.262, and adding 2 * PI/6 yields 0.785,
     * close to PI/4.
     */
    public static double atanApprox(double x) {
        int sign = 0;
        int invert = 0;
        int reductions = 0;

        if (x < 0.0) {
            x = -x;
            sign = 1;
        }
        if (x > 1.0) {
            x = 1.0 / x;
            invert = 1;
        }
        // Reduce the argument below PI/12, counting each PI/6 step
        while (x > 0.2617993877991494) {
            double tmp = x * 1.7320508075688772;
            tmp -= 1.0;
            tmp *= 1.0 / (x + 1.7320508075688772);
            x = tmp;
            reductions++;
        }

        double x2 = x * x;
        double poly = 0.55913709 / (1.4087812 + x2) + 0.60310579 - x2 * 0.05160454;
        double result = poly * x;

        for (int i = 0; i < reductions; i++) {
            result += 0.5235987755982988; // PI/6
        }
        if (invert != 0) {
            result = 1.5707963267948966 - result; // PI/2 - result
        }
        if (sign != 0) {
            result = -result;
        }
        return result;
    }

    /**
     * Returns radians in (-PI, PI]. x = 0 gives plus or minus PI/2 by the sign of y, and the
     * origin gives 0. Left-half cases reflect through PI, so y 0, x -1 gives PI.
     */
    public static double atan2(float y, float x) {
        if (y == 0.0 && x == 0.0) {
            return 0.0;
        }
        if (x > 0.0) {
            return atanApprox(y / x);
        }
        if (x < 0.0) {
            if (y < 0.0) {
                return -(Math.PI - atanApprox(y / x));
            }
            return Math.PI - atanApprox(-y / x);
        }
        if (y < 0.0) {
            return -1.5707963267948966;
        }
        return 1.5707963267948966;
    }
}
