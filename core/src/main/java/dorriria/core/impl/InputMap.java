package dorriria.core.impl;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import dorriria.api.IInputMap;

/**
 * The inputs of an assembler by input name (null for the unnamed input), in insertion order.
 */
public final class InputMap implements IInputMap {

	private final Map<String, Input> inputs = new LinkedHashMap<String, Input>();

	public void put(String name, Input input) {
		inputs.put(name, input);
	}

	@Override
	public Collection<String> getInputNames() {
		return inputs.keySet();
	}

	@Override
	public Collection<File> getFiles(String inputName) {
		Input input = inputs.get(inputName);
		return input == null ? null : input.files;
	}
}
