package dorriria.core.impl;

/**
 * How a project is built: by a build run, or as an Eclipse project. The code names it in logs.
 */
public enum BuildMode {
	build("build"), eclipse("eclipse");

	public final String code;

	BuildMode(String code) {
		this.code = code;
	}
}
