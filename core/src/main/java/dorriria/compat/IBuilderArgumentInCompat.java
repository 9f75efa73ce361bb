package dorriria.compat;

import dorriria.api.plugin.IBuilderArgument;
import dorriria.core.DorriRia;
import dorriria.version.DorriRiaVersion;

import java.io.File;
import java.io.FileFilter;
import java.util.Collection;

/**
 * What the core gives a builder run, beyond the API's {@link IBuilderArgument}: the directories of
 * the run and the module's format version, for the compatibility layers.
 */
public interface IBuilderArgumentInCompat extends IBuilderArgument {

	/**
	 * The format version of the module's declaration.
	 */
	DorriRiaVersion getTargetVersion();

	DorriRia getDorriRia();

	Collection<File> getCheckedInArtifacts(String type);

	/**
	 * The module's full name, configurations and version, then "." and the suffix.
	 */
	String getArchiveName(String suffix);

	/**
	 * Which source files the module's repository counts as part of the source.
	 */
	FileFilter getFileFilter();

	/**
	 * True on the first of the calls of one run over several scopes.
	 */
	boolean isFirstCall();

	File getGenDirectory(String artifactType);

	File getExportDirectory(String artifactType);

	File getIntermediateDir(String uniquePath);
}
