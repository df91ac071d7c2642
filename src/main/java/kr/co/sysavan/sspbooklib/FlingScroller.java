/*
 * Produces a one-dimensional scroll position that eases to a stop over a fixed duration. Callers
 * start it, call update each frame, and read getPosition. Motion uses three terms: velocity is the
 * speed, currentVelocity acts as acceleration, and deceleration is a constant rate of change of
 * that acceleration. Together they make speed fall as v0(1 - t/T)^2, so it reaches zero at T and
 * covers v0·T/3.
 */
package kr.co.sysavan.sspbooklib;

public class FlingScroller {

	float velocity = 0;
	float position = 0;
	float currentVelocity = 0;
	float prevPosition = 0;
	float initialVelocity = 0;
	float durationSeconds = 0;
	float deceleration = 0;
	long startTime = 0, lastTime = 0;
	float bounceOffset = 0;
	float finalPosition = 0;
	boolean running = false;

	public FlingScroller() {
	}
	
	public void stop() {
		running = false;
	}
	
	public void setBounceOffset(float n) {
		// Gives the offset magnitude n with the sign opposite to deceleration; the offset is added
		// only to the acceleration update in update().
		bounceOffset = -n*deceleration/Math.abs(deceleration);
	}

	// initial velocity is in pixels/sec
	// duration is in milli-sec
	protected void start(float initialVelocity, float initialPosition, float duration, float bounceOffset) {
		this.initialVelocity = initialVelocity;
		durationSeconds = duration / 1000;

		// Picking these two values yields v(t) = v0(1 - t/T)^2; for v0 = 900 px/s over 0.5 s,
		// deceleration is 7200 and the initial acceleration is -3600.
		deceleration = initialVelocity*2 / durationSeconds / durationSeconds;
		currentVelocity = -initialVelocity * 2 / durationSeconds;
		velocity = initialVelocity;
		position = initialPosition;
		prevPosition = position;

		startTime = System.currentTimeMillis();
		lastTime = startTime;

		this.bounceOffset = bounceOffset;
		running = true;
	}
	
	public void startToTarget(float initialPosition, float range, float duration, float bounceOffset) {
		// Distance covered is v0·T/3, so starting at 3·range/T lands exactly on range: range 300
		// over 500 ms gives v 3600, and starting at 1800 px/s covers 1800·0.5/3 = 300.
		float v = 6 * range / (duration/1000);
		start(v * 0.5f, initialPosition, duration, bounceOffset);
		finalPosition = initialPosition + range;
	}

	// Call me periodically within your animation handler
	// Returns true if the scroller has been updated
	public boolean update() {
		long currentTime = System.currentTimeMillis();
		// Motion continues only while time remains, the scroller is running, and velocity still
		// has the sign of initialVelocity.
		if (currentTime - startTime<durationSeconds*1000 && running && velocity*initialVelocity>0) {
			float elapsed = (currentTime - lastTime) / 1000f;
			lastTime = currentTime;
			
			prevPosition = position;
			float v = currentVelocity*elapsed + deceleration/2*elapsed*elapsed;
			// If this step would flip the velocity's sign, elapsed is clamped between 0 and a root
			// of the velocity quadratic, so the position stops near the zero-speed point.
			if ((velocity+v)*initialVelocity<=0) {
				float q = (float)Math.sqrt(currentVelocity*currentVelocity - 2*deceleration*velocity);
				float r1 = -currentVelocity + q;
				float r2 = -currentVelocity - q;
				float r = Math.min(r1, r2) / deceleration;
				float mx = Math.min(elapsed, r);
				elapsed = Math.max(0, mx);
			}
			// Cubic position step: velocity·t + acceleration·t²/2 + jerk·t³/6.
			position += velocity*elapsed + currentVelocity/2*elapsed*elapsed + deceleration/6*elapsed*elapsed*elapsed;
			velocity = velocity + v;
			currentVelocity += elapsed*(deceleration+bounceOffset);

			return true;
		} else {
			running = false;
			// Ending snaps to finalPosition, which only startToTarget sets.
			position = finalPosition;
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
		return (long)(durationSeconds * 1000);
	}

	public float getPosition() {
		return position;
	}
	
	public float getPrevPosition() {
		return prevPosition;
	}
	
}
