package dorriria.core;

/**
 * Whether an element is present as source, to be built, or as binary releases, to be fetched.
 */
public enum ElementNature
{
	source, binary;

	public boolean isSource() {
		return this == source;
	}
}
