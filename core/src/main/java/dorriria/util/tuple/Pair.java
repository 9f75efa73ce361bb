package dorriria.util.tuple;

import dorriria.util.ObjectUtil;

/**
 * Two values, equal to another pair of equal values; usable as a map key.
 */
public class Pair<A, B> {

	public final A a;
	public final B b;

	public Pair(A a, B b) {
		this.a = a;
		this.b = b;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Pair)) return false;
		Pair<?, ?> p = (Pair<?, ?>) o;
		return ObjectUtil.areEqual(a, p.a) && ObjectUtil.areEqual(b, p.b);
	}

	@Override
	public int hashCode() {
		return 31 * ObjectUtil.hashOf(a) + ObjectUtil.hashOf(b);
	}

	@Override
	public String toString() {
		return "(" + a + ", " + b + ")";
	}

}
