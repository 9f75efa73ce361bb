package dorriria.api;

import java.io.File;
import java.util.Collection;

/**
 * The inputs of an assembler, by input name (an unnamed input has the name null).
 */
public interface IInputMap {

	Collection<String> getInputNames();

	Collection<File> getFiles(String inputName);

}
