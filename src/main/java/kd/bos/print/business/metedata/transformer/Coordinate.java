/*
 * Holds a nullable x and y position, both in millimetres.
 */
package kd.bos.print.business.metedata.transformer;

/**
 * 坐标（单位mm）
 */
public class Coordinate {
	private Float x;
	private Float y;

	public Float getX() {
		return x;
	}

	public void setX(Float x) {
		this.x = x;
	}

	public Float getY() {
		return y;
	}

	public void setY(Float y) {
		this.y = y;
	}
}
