/*
 * A mutable two-value holder whose equality and hash depend on both components. Both are null-safe
 * through Objects.equals and Objects.hash, and a pair of two nulls equals any other pair of two
 * nulls.
 */
package com.qualatra.navicop.common.util;

import java.util.Objects;

/**
 * 二元组，按两个分量的值比较，可作哈希键
 */
public class Pair<F, S> {
	private F first = null;
	private S second = null;

	public Pair() {
	}

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public F getFirst() {
		return first;
	}

	public S getSecond() {
		return second;
	}

	public void setFirst(F first) {
		this.first = first;
	}

	public void setSecond(S second) {
		this.second = second;
	}

	public void set(F first, S second) {
		this.first = first;
		this.second = second;
	}

	/**
	 * The setters change fields that feed hashCode. A pair must not be changed while it is a key
	 * in a hash collection, or it can no longer be found.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Pair))
			return false;
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return Objects.equals(first, other.first) && Objects.equals(second, other.second);
	}
}
