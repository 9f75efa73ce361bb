package dorriria.core.impl;

/**
 * What a run does to the elements of a plan.
 */
public enum Task {
	fetch_source, build_release, build_clean, eclipse_setup, eclipse_unsetup;

	/** The tasks that set up or remove the IDE project of a workspace element. */
	public boolean isIDE() {
		return this == eclipse_setup || this == eclipse_unsetup;
	}
}
