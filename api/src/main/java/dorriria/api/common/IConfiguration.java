package dorriria.api.common;

/**
 * A set of configuration names.
 */
public interface IConfiguration {

	/**
	 * The name of the release sub-directory of this configuration.
	 */
	String asDirectoryName();

}
