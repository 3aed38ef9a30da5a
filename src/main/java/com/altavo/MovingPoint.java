/*
 * Models a 2D point whose position is derived from a previous position plus a velocity.
 * interpolate places it partway along the current step, and step jumps to the end of the step
 * through reset. After step, position and previous position coincide and velocity is zero.
 */
package com.altavo;

import java.util.Arrays;

public class MovingPoint {

	/**
	 * x and y are the current position; prevX and prevY are where the current step starts.
	 */
	private float x, y, prevX, prevY;
	private float velX, velY;
	private char[] buffer = null;
	
	public char[] getBuffer() {
		return buffer;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public void step() {
		reset(prevX + velX, prevY + velY);
	}

	/**
	 * percent is the fraction of the step; for example prevX 2, velX 4 and percent 0.5 give x 4.
	 * prevX and prevY are left unchanged.
	 */
	public void interpolate(float percent) {
		x = prevX + velX * percent;
		y = prevY + velY * percent;
	}

	public MovingPoint(float x, float y) {
		reset(x, y);
	}

	/**
	 * Returns this so calls can be chained.
	 */
	public MovingPoint reset(float x, float y) {
		this.x = x;
		this.y = y;
		this.prevX = x;
		this.prevY = y;
		this.velX = 0;
		this.velY = 0;
		return this;
	}

	@Override
	public String toString() {
		return "PointValue [x=" + x + ", y=" + y + "]";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final MovingPoint that = (MovingPoint) o;

		// Float.compare treats NaN as equal to itself and separates -0.0 from 0.0, unlike ==.
		if (Float.compare(that.velX, velX) != 0) return false;
		if (Float.compare(that.velY, velY) != 0) return false;
		if (Float.compare(that.prevX, prevX) != 0) return false;
		if (Float.compare(that.prevY, prevY) != 0) return false;
		if (Float.compare(that.x, x) != 0) return false;
		if (Float.compare(that.y, y) != 0) return false;

		if (!Arrays.equals(buffer, that.buffer)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Only +0.0f is mapped straight to 0; -0.0f is hashed by its bits, which stays consistent
		// with equals telling the two zeros apart.
		int result = (x != +0.0f ? Float.floatToIntBits(x) : 0);
		result = 31 * result + (y != +0.0f ? Float.floatToIntBits(y) : 0);
		result = 31 * result + (prevX != +0.0f ? Float.floatToIntBits(prevX) : 0);
		result = 31 * result + (prevY != +0.0f ? Float.floatToIntBits(prevY) : 0);
		result = 31 * result + (velX != +0.0f ? Float.floatToIntBits(velX) : 0);
		result = 31 * result + (velY != +0.0f ? Float.floatToIntBits(velY) : 0);
		result = 31 * result + (buffer != null ? Arrays.hashCode(buffer) : 0);
		return result;
	}
}
