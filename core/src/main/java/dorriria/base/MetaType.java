package dorriria.base;

/**
 * The meta files of an element, each with the name of its file in the element's meta directory.
 */
public enum MetaType {
	MODULE("module.xml"),
	MODULE_BUILD("module-build.xml"),
	BUILD_PLUGIN("build-plugin.xml"),
	PRODUCT("product.xml"),
	PRODUCT_ASSEMBLY("product-assembly.xml");

	/** The meta file's name. */
	public final String name;

	private MetaType(String name) {
		this.name = name;
	}

	/**
	 * Another name the meta file may carry, looked up when no file of the proper name exists; no
	 * meta file of the current format has one, so this is null.
	 */
	public String getAlternativeName() {
		return null;
	}

}
