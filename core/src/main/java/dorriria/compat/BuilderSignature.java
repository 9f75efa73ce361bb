package dorriria.compat;

import java.util.Set;

/**
 * The artifact types a builder reads (inputs) and writes (outputs). Null inputs mean the builder
 * takes every output of the builders before it.
 */
public class BuilderSignature {

	public final Set<String> inputs;

	public final Set<String> outputs;

	public BuilderSignature(Set<String> inputs, Set<String> outputs) {
		this.inputs = inputs;
		this.outputs = outputs;
	}

	/**
	 * The same outputs with the given inputs.
	 */
	public BuilderSignature withInputs(Set<String> inputs) {
		return new BuilderSignature(inputs, outputs);
	}
}
