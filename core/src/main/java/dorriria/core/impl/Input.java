package dorriria.core.impl;

import java.io.File;
import java.util.Collection;

/**
 * A named input of an assembler and the files assembled for it.
 */
public final class Input {

	public final String name;
	public final Collection<File> files;

	public Input(String name, Collection<File> files) {
		this.name = name;
		this.files = files;
	}
}
