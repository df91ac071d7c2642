/*
 * Animates a RectF between two rectangles with a cubic ease-out. Call start, call update each
 * frame, and read getCurrent. Each edge is interpolated on its own.
 */
package kr.co.sysavan.sspbooklib;

import android.graphics.RectF;

public class RectAnimator {

	RectF start = new RectF(), end = new RectF(), current = new RectF();
	long startTime = 0, duration = 0;
	boolean running = false;

	public RectAnimator() {
	}
	
	public void stop() {
		running = false;
	}
	
	public void start(RectF start, RectF end, long duration) {
		// The given rectangles are copied into owned fields, so the caller may change them
		// afterwards.
		current.set(start);
		this.start.set(start);
		this.end.set(end);
		startTime = System.currentTimeMillis();
		this.duration = duration;
		running = true;
	}
	
	// Returns true if still running
	public boolean update() {
		long currentTime = System.currentTimeMillis();
		if (currentTime - startTime<duration && running) {
			float ratio = (float)(currentTime - startTime) / duration;
			// At a quarter of the duration, r = 0.25 gives 1 - 0.75^3 ≈ 0.58 of the distance.
			float tmpRatio = 1 - (1 - ratio) * ((1 - ratio) * (1 - ratio));
			current.left = start.left + (end.left - start.left) * tmpRatio;
			current.top = start.top + (end.top - start.top) * tmpRatio;
			current.right = start.right + (end.right - start.right) * tmpRatio;
			current.bottom = start.bottom + (end.bottom - start.bottom) * tmpRatio;
			return true;
		} else {
			running = false;
			// A stopped or expired animation ends exactly on the end rectangle; this includes a
			// duration of 0.
			current.set(end);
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

	public RectF getCurrent() {
		// Returns the internal rectangle that update changes in place; copy it to keep a value.
		return current;
	}
	
}
