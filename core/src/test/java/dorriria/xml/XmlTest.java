/*
 * Checks two XML classes: OptXml reading an options file whose nested select elements inherit
 * attributes through clone, and CmnXml.Repository.validate, which returns null for a complete
 * entry.
 */
package dorriria.xml;

import static org.junit.Assert.*;

import dorriria.api.common.ElementType;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class XmlTest {

	@Test
	public void nestedSelectsInherit() throws Exception {
		File f = File.createTempFile("options", ".xml");
		f.deleteOnExit();
		Files.writeString(f.toPath(), "<options><option name='output-library'>lib</option>"
				+ "<select org='acme' tag='1.0'><select name='a'/><select name='b' org='other'/></select></options>");
		OptXml.DorriRiaReleaseOptions o = OptXml.deserialize(f);
		assertEquals("lib", o.options.get("output-library"));

		OptXml.Select proto = new OptXml.Select();
		proto.elementType = ElementType.module;
		proto.tag = "0.9";
		// Cloning proto with the parsed select keeps the values set on the select and takes unset
		// ones from proto.
		OptXml.Select outer = proto.clone(o.selects.get(0));
		assertEquals(2, outer.subSelects.size());
		// b sets org to other itself, takes tag 1.0 from outer rather than proto's 0.9, and gets
		// the element type from proto through outer.
		OptXml.Select b = outer.clone(outer.subSelects.get(1));
		assertEquals("other", b.org);
		assertEquals("b", b.name);
		assertEquals("1.0", b.tag);
		assertEquals(ElementType.module, b.elementType);
		assertEquals("acme", outer.clone(outer.subSelects.get(0)).org);
	}

	@Test
	public void repositoryValidate() {
		CmnXml.Repository r = new CmnXml.Repository();
		// A non-null result is an error; a name alone, or a name and type without a url, is not
		// enough.
		assertNotNull(r.validate());
		r.name = "x";
		assertNotNull(r.validate());
		r.type = "http";
		assertNotNull(r.validate());
		r.url = "http://h";
		assertNull(r.validate());
		r.type = r.url = null;
		// A ref alone is accepted without a type or url.
		r.ref = "y";
		assertNull(r.validate());
	}
}
