package dorriria.api.plugin;

import dorriria.api.IAssemblerArgument;

import java.io.File;
import java.util.Collection;

/**
 * Base of an assembler plug-in: it makes the files of a product target from its inputs.
 */
public abstract class AbstractAssembler {

	public abstract Collection<File> assemble(IAssemblerArgument arg) throws BuildPluginException;

}
