package dorriria.api.common;

/**
 * Dependency scopes, each including its parent: POKE includes TEST, which includes MAIN.
 */
public enum Scope {
	MAIN(null), TEST(MAIN), POKE(TEST);

	private final Scope parent;

	Scope(Scope parent) {
		this.parent = parent;
	}

	public Scope getParent() {
		return parent;
	}

	/**
	 * True when scope is this scope or one of its ancestors.
	 */
	public boolean includes(Scope scope) {
		for (Scope s = this; s != null; s = s.parent) {
			if (s == scope)
				return true;
		}
		return false;
	}

	public String getName() {
		return name().toLowerCase();
	}

	@Override
	public String toString() {
		return getName();
	}
}
