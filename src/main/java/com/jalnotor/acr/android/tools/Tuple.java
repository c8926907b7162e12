/*
 * Pairs two values of independent types, set by the constructor and read through the getters.
 */
package com.jalnotor.acr.android.tools;

/**
 * A pair of values.
 */
public class Tuple<X, Y> {

	private X x;
	private Y y;

	public Tuple(X x, Y y) {
		this.x = x;
		this.y = y;
	}

	public X getX() {
		return x;
	}

	public Y getY() {
		return y;
	}

}
