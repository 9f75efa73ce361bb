package dorriria.compat;

import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.xml.CmnXml;

import java.io.File;
import java.io.InputStream;

/**
 * Reads the meta files of one format version. The current format is built in; older ones are
 * loaded as COMPAT plugins.
 */
public abstract class AbstractCompatability {

	/**
	 * Parses a meta file of the given type from the stream, which this closes. A file that does
	 * not parse is a configuration problem.
	 */
	public abstract CmnXml.DorriRiaRoot parseXml(MetaType type, InputStream in, boolean verbose)
			throws DorriRiaException;

	/**
	 * Reads a build-plugin.xml file.
	 */
	public abstract IBuildPlugin getPlugin(File file) throws Exception;
}
