// Stand-in for the public repository's zip assembler plug-in (module dorriria assembler.zip).
package dorriria.stubs.assembler;

import dorriria.api.IAssemblerArgument;
import dorriria.api.IInputMap;
import dorriria.api.plugin.AbstractAssembler;
import dorriria.api.plugin.BuildPluginException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the files of all its inputs into the product's release file. A file is stored under its own
 * name, a directory's files under the directory's name.
 */
public class ZipAssembler extends AbstractAssembler {

	@Override
	public Collection<File> assemble(IAssemblerArgument arg) throws BuildPluginException {
		// An assembler that is not a whole target has no release file name of its own.
		String fileName = arg.getReleaseFileName();
		File zip = new File(arg.getOutputDirectory(), fileName != null ? fileName : arg.getOutputDirectory().getName() + ".zip");
		zip.getParentFile().mkdirs();
		IInputMap inputs = arg.getInputMap();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : inputs.getInputNames()) {
				for (File file : inputs.getFiles(name))
					add(out, file, file.getName());
			}
		} catch (IOException e) {
			throw new BuildPluginException("Could not write " + zip + ": " + e, e);
		}
		return Collections.singletonList(zip);
	}

	private static void add(ZipOutputStream out, File file, String entry) throws IOException {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			Arrays.sort(children);
			for (File child : children)
				add(out, child, entry + "/" + child.getName());
		} else {
			out.putNextEntry(new ZipEntry(entry));
			Files.copy(file.toPath(), out);
			out.closeEntry();
		}
	}

}
