/*
 * Stand-in for android.graphics.Camera under Robolectric, whose own Camera does nothing: a
 * Robolectric shadow that keeps the rotations made since the last save and turns them into a
 * Matrix, Z exactly and X and Y as a plain perspective with the camera 576 px from the canvas.
 */
package stubs;

import android.graphics.Camera;
import android.graphics.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayDeque;

@Implements(Camera.class)
public class ShadowCamera {
	private static final double DISTANCE = 576;
	/** 3×3 rotation, row by row, in a y-up space. */
	private double[] rotation = {1, 0, 0, 0, 1, 0, 0, 0, 1};
	private final ArrayDeque<double[]> saved = new ArrayDeque<>();

	@Implementation
	protected void save() {
		saved.push(rotation.clone());
	}

	@Implementation
	protected void restore() {
		if (!saved.isEmpty()) rotation = saved.pop();
	}

	@Implementation
	protected void rotateX(float deg) {
		rotate(deg, 1, 2);
	}

	@Implementation
	protected void rotateY(float deg) {
		rotate(deg, 2, 0);
	}

	@Implementation
	protected void rotateZ(float deg) {
		rotate(deg, 0, 1);
	}

	/** Multiplies the rotation on the right by a turn of axis a towards axis b. */
	private void rotate(float deg, int a, int b) {
		double c = Math.cos(Math.toRadians(deg));
		double s = Math.sin(Math.toRadians(deg));
		for (int row = 0; row < 9; row += 3) {
			double ra = rotation[row + a];
			double rb = rotation[row + b];
			rotation[row + a] = ra * c + rb * s;
			rotation[row + b] = rb * c - ra * s;
		}
	}

	/** Canvas y points down, so it is flipped in and out of the rotation. */
	@Implementation
	protected void getMatrix(Matrix matrix) {
		double[] r = rotation;
		matrix.setValues(new float[] {
				(float) r[0], (float) -r[1], 0,
				(float) -r[3], (float) r[4], 0,
				(float) (r[6] / DISTANCE), (float) (-r[7] / DISTANCE), 1});
	}
}
