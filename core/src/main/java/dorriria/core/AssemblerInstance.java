/*
 * Immutable holder that pairs a configuration key with an assembler plugin and its properties. The
 * constructor only stores the three references.
 */
package dorriria.core;

import dorriria.api.plugin.AbstractAssembler;
import dorriria.api.plugin.IPropertyMap;
import dorriria.base.DorriRiaException;
import dorriria.core.impl.KeyC;

public class AssemblerInstance {
	final KeyC key;
	final AbstractAssembler assembler;
	final IPropertyMap properties;
	
	public AssemblerInstance(KeyC key, AbstractAssembler assembler, IPropertyMap properties) throws DorriRiaException {
		this.key=key;
		this.assembler=assembler;
		this.properties=properties;
	}
}
