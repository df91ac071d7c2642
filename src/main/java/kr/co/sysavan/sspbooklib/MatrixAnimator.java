/*
 * Animates between two Android Matrix objects by interpolating each of their nine values with a
 * cubic ease-out. Call start, then update once per frame, and applyTo to copy the current values
 * into a Matrix.
 */
package kr.co.sysavan.sspbooklib;

import android.graphics.Matrix;

public class MatrixAnimator {

	float[] currentValues = new float[9], startValues = new float[9], endValues = new float[9];
	long duration;
	long startTime = 0;
	boolean running = false;

	public MatrixAnimator() {
	}
	
	public void stop() {
		running = false;
	}
	
	public void applyTo(Matrix to) {
		to.setValues(currentValues);
	}
	
	public void start(Matrix start, Matrix end, long duration) {
		start.getValues(currentValues);
		end.getValues(endValues);
		// startValues holds a fixed copy for interpolation, while currentValues changes on every
		// update.
		start.getValues(startValues);
		startTime = System.currentTimeMillis();
		this.duration = duration;
		running = true;
	}
	
	// Returns true if still running
	public boolean update() {
		long currentTime = System.currentTimeMillis();
		if (currentTime - startTime<duration && running) {
			float ratio = (float)(currentTime - startTime) / duration;
			// Cubic ease-out 1 - (1 - r)^3: halfway through time (r = 0.5), the values are already
			// 87.5% of the way.
			float tmpRatio = 1 - (1 - ratio) * ((1 - ratio) * (1 - ratio));
			for (int i=0; i<9; ++i) {
				currentValues[i] = startValues[i] + (endValues[i] - startValues[i]) * tmpRatio;
			}
			return true;
		} else {
			// Timeout, stop, or a duration of 0 or less makes the values land exactly on the end
			// matrix.
			running = false;
			for (int i=0; i<9; ++i) {
				currentValues[i] = endValues[i];
			}
		}
		return false;
	}

	public boolean isFinished() {
		return !running;
	}
	
	public long getElapsed() {
		long currentTime = System.currentTimeMillis();
		return currentTime - startTime;
	}
	
	public long getDuration() {
		return duration;
	}

}
