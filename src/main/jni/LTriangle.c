/*
 * Native position solver behind DSP.LTriangleJni.
 *
 * Four speakers (codes 4, 6, 8, 10, in that order) hang on the ceiling at the positions below, in
 * metres; z counts down from the ceiling. rP[i] is the pseudo-range to speaker i: the true
 * distance plus one offset d common to all four, since the frame start is not tied to the
 * speakers.
 */
#include <jni.h>
#include <math.h>

static const double SPK_X[4] = {0.0, 4.0, 0.0, 2.0};
static const double SPK_Y[4] = {0.0, 0.0, 4.0, 2.0};
static const double SOUND_SPEED = 345.0;	/* m/s */

static double det3(double m[3][3])
{
	return m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
	     - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
	     + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
}

/*
 * Subtracting speaker 0's sphere from speakers 1-3 gives three linear equations in x, y, d:
 * 2(xi-x0)x + 2(yi-y0)y - 2(ri-r0)d = xi^2+yi^2-x0^2-y0^2 - ri^2 + r0^2.
 * They are solved by Cramer's rule; then z = sqrt((r0-d)^2 - (x-x0)^2 - (y-y0)^2).
 * x_out gets {x, y, z} in metres and x_t[0] the offset d in seconds.
 */
JNIEXPORT void JNICALL Java_com_zenteria_lib_DSP_LTriangleJni(JNIEnv *env, jobject obj,
		jdoubleArray rP, jdoubleArray x_out, jdoubleArray x_t)
{
	double r[4], a[3][3], b[3], sol[3], out[3], t;
	int i, j, k;

	(*env)->GetDoubleArrayRegion(env, rP, 0, 4, r);

	for (i = 0; i < 3; i++) {
		a[i][0] = 2 * (SPK_X[i + 1] - SPK_X[0]);
		a[i][1] = 2 * (SPK_Y[i + 1] - SPK_Y[0]);
		a[i][2] = -2 * (r[i + 1] - r[0]);
		b[i] = SPK_X[i + 1] * SPK_X[i + 1] + SPK_Y[i + 1] * SPK_Y[i + 1]
		     - SPK_X[0] * SPK_X[0] - SPK_Y[0] * SPK_Y[0]
		     - r[i + 1] * r[i + 1] + r[0] * r[0];
	}

	double det = det3(a);
	for (k = 0; k < 3; k++) {
		double m[3][3];
		for (i = 0; i < 3; i++)
			for (j = 0; j < 3; j++)
				m[i][j] = (j == k) ? b[i] : a[i][j];
		sol[k] = det3(m) / det;
	}

	out[0] = sol[0];
	out[1] = sol[1];
	out[2] = sqrt((r[0] - sol[2]) * (r[0] - sol[2])
	            - (sol[0] - SPK_X[0]) * (sol[0] - SPK_X[0])
	            - (sol[1] - SPK_Y[0]) * (sol[1] - SPK_Y[0]));
	t = sol[2] / SOUND_SPEED;

	(*env)->SetDoubleArrayRegion(env, x_out, 0, 3, out);
	(*env)->SetDoubleArrayRegion(env, x_t, 0, 1, &t);
}
