/*
 * Maintains workspace project files for an element's part: it registers generated files as
 * ignores, removes .project on unsetup, and writes the selected configuration as JSON to
 * ".configuration", recording whether it changed.
 */
package dorriria.core;

import dorriria.core.conf.ConfMap;
import dorriria.core.impl.BuildMode;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.util.IOUtil;

import java.io.File;
import java.io.IOException;

/**
 * Manages dorriria project meta-data such as .settings etc.
 */
public abstract class WorkspaceProject<P extends Element> extends Project<P>
{
	/**
	 * Result of the last storeConfiguration; false until that has run.
	 */
	private boolean configurationChange = false;

	public WorkspaceProject ( ElementC cElement ) {
		super(cElement);
	}

	public void setup() throws Exception
	{
		cElement.getPart().addIgnores(CollectionUtil.newList(
			CONF_FILENAME,
			".project",
			".settings",
			"gen",
			".classpath"));
	}

	/**
	 * Only .project is removed; the other ignored files stay.
	 */
	public void unsetup() throws Exception {
		getPart().getFile(".project").delete();
	}

	public boolean isProjectDirty() {
		return configurationChange;
	}

	@Override
	public BuildMode mode() {
		return BuildMode.eclipse;
	}

	public void storeConfiguration() throws IOException
	{
		File file = getPart().getFile(CONF_FILENAME);
		ConfMap old;
		if ( file.exists() ) {
			old = ConfMap.fromJson(IOUtil.fileToString(file));
			// The old file is deleted before the new one is written, so an empty selection leaves
			// no file at all.
			FileUtil.deleteOrFail(file);
		} else
			old = ConfMap.EMPTY;
		if ( ! getConfigurationSelected().isEmpty() )
			IOUtil.stringToFile(getConfigurationSelected().asJson(), file);

		// With no earlier file the comparison is against ConfMap.EMPTY, so a first store of an
		// empty selection counts as unchanged.
		configurationChange = ! old.equals(getConfigurationSelected());
	}

	/** Name of generated file describing the selected configuration */
	private static final String CONF_FILENAME = ".configuration";
}
