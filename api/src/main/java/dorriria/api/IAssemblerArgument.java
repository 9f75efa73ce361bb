/*
 * What AbstractAssembler.assemble receives for one run: the build, logger, properties, inputs by
 * name, output directory, product key, commit date and release file name.
 */
package dorriria.api;

import dorriria.api.common.IElementKey;
import dorriria.api.log.ILogger;
import dorriria.api.plugin.IPropertyMap;

import java.io.File;
import java.util.Date;

public interface IAssemblerArgument {

	IEBuild getDorriRia();

	ILogger getLogger();

	IPropertyMap getPropertyMap();

	IInputMap getInputMap();

	File getOutputDirectory();

	Date getLastCommitDate();

	IElementKey getProductKey();

	String getReleaseFileName();

}
