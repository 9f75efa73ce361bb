package dorriria.base;

/**
 * The kinds of build plugin a module can declare in its build-plugin.xml. COMPAT (meta format
 * parsers) and REPO (repository providers) are system plugins, which the program itself installs
 * and loads; builders and assemblers are run by the elements that name them.
 */
public enum BuildPluginType {
	COMPAT,
	REPO,
	BUILDER,
	ASSEMBLER;

	public boolean isSystemPlugin() {
		return this == COMPAT || this == REPO;
	}

}
