/*
 * Parses meta files of format 0.8 through Compatability into the ModXml and PrdXml bindings, and
 * checks that elements, attributes and defaults end up in the expected fields. It also reads
 * build-plugin files from a temporary file on disk.
 */
package dorriria.compat_0_8;

import static org.junit.Assert.*;

import dorriria.base.BuildPluginType;
import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.xml.ModXml;
import dorriria.xml.PrdXml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class CompatabilityTest {

	private final Compatability compat = new Compatability();

	private Object parse(MetaType type, String xml) throws DorriRiaException {
		// Wraps the text in a stream so each case parses an in-memory document.
		return compat.parseXml(type, new ByteArrayInputStream(xml.getBytes()), false);
	}

	/**
	 * Gives every document the same format version attribute.
	 */
	private static final String V = " dorriria-version='0.8'";

	@Test
	public void modules() throws Exception {
		ModXml.DorririaModule m = (ModXml.DorririaModule) parse(MetaType.MODULE, "<module" + V + "><dependencies>"
				+ "<dependency source='local' name='core' scope='test'><exclude org='x'/></dependency>"
				+ "<system name='java.jre' tag='17'/><checkedin name='a.jar' type='java_classes.jar'/>"
				+ "</dependencies><artifacts><artifact name='java_classes.jar'/></artifacts></module>");
		assertEquals("test", m.dependencies.list.get(0).scope);
		assertEquals("x", m.dependencies.list.get(0).excludes.get(0).org);
		// The subsumed attribute is absent, so the field keeps its default of false.
		assertFalse(m.dependencies.list.get(0).subsumed);
		assertEquals("17", m.dependencies.systems.get(0).tag);
		assertEquals("java_classes.jar", m.dependencies.checkedIns.get(0).type);
		// Absent usings and configurations elements leave their lists empty rather than null.
		assertTrue(m.usings.isEmpty() && m.configurations.isEmpty());

		ModXml.DorririaModuleBuild b = (ModXml.DorririaModuleBuild) parse(MetaType.MODULE_BUILD, "<module-build" + V
				+ "><builders><builder source='public' name='builder.java'><property name='k' value='v'/>"
				+ "</builder></builders></module-build>");
		assertEquals("v", b.builders.get(0).propertiesList.get(0).value);

		// The one temporary file is rewritten for each plugin case, and getPlugin is called after
		// each write so each assertion sees the current content.
		File f = File.createTempFile("build-plugin", ".xml");
		f.deleteOnExit();
		Files.writeString(f.toPath(), "<build-plugin" + V + " type='BUILDER' class='p.C' outputs='b, c'/>");
		assertEquals(BuildPluginType.BUILDER, compat.getPlugin(f).getType());
		// With no inputs attribute, inputs is null rather than an empty set.
		assertNull(compat.getPlugin(f).getBuilderDef().inputs);
		// The outputs text "b, c" gives the set {b, c}, with the space after the comma gone.
		assertEquals(new HashSet<>(Arrays.asList("b", "c")), compat.getPlugin(f).getBuilderDef().outputs);
		Files.writeString(f.toPath(), "<build-plugin" + V + " type='BUILDER' class='p.C' inputs='java'/>");
		assertEquals(new HashSet<>(Arrays.asList("java")), compat.getPlugin(f).getBuilderDef().inputs);

		try {
			// A dependency placed directly under module instead of under dependencies is rejected,
			// and the message names the file kind.
			parse(MetaType.MODULE, "<module" + V + "><dependency name='x'/></module>");
			fail();
		} catch (DorriRiaException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("module.xml"));
		}
	}

	@Test
	public void products() throws Exception {
		PrdXml.DorririaProduct p = (PrdXml.DorririaProduct) parse(MetaType.PRODUCT, "<product" + V
				+ "><artifacts><artifact name='app' suffix='.zip'/></artifacts></product>");
		assertEquals(".zip", p.artifacts.get(0).suffix);

		PrdXml.DorririaProductAssembly a = (PrdXml.DorririaProductAssembly) parse(MetaType.PRODUCT_ASSEMBLY,
				"<product-assembly" + V + "><target name='app' ref='t0'><assembler source='public' name='zip'>"
				+ "<input name='libs'><moduleselection artifact='java_classes.jar'>"
				+ "<include source='local' name='core' dependencies='false'/><ourmodule conf='c'/></moduleselection>"
				+ "<product source='p' name='q'/><ref name='t2'/>"
				+ "<if cond='linux'><then><ref name='t3'/></then></if></input><input/></assembler></target>"
				+ "<target name='t2'/></product-assembly>");
		PrdXml.Target t = a.targets.get(0);
		// The count is 2: the ref attribute t0 plus one assembler.
		assertEquals(2, t.count());
		PrdXml.Input libs = t.assemblers.get(0).inputList.get(0);
		// The count is 4: one moduleselection, one product, one ref and one if.
		assertEquals(4, libs.count());
		assertEquals("app/libs", libs.appendToPath("app"));
		// An input with no name takes "input" as its path segment.
		assertEquals("app/input", t.assemblers.get(0).inputList.get(1).appendToPath("app"));
		PrdXml.ModuleSelection ms = libs.moduleSelections.get(0);
		assertFalse(ms.includes.get(0).dependencies);
		// ourmodule sets no dependencies attribute, so it keeps the default of true.
		assertTrue(ms.ourModule.dependencies);
		PrdXml.If i = libs.ifs.get(0);
		assertEquals(1, i.then.count());
		// With no else element, else_ is the default empty group, so its count is 0.
		assertEquals(0, i.else_.count());
	}
}
