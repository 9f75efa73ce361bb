package dorriria.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job: release a product: module selections, a sub-product and an `if` on a configuration,
 * assembled by the stand-in assembler into release files named by their templates.
 */
public class ReleaseProductTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String ZIP = "<assembler source=\"public\" org=\"dorriria\" name=\"assembler.zip\" tag=\"1.0\">";

	static String product(String artifacts) {
		return "<product dorriria-version=\"0.8\"><configurations><configuration name=\"full\"/></configurations>"
				+ "<artifacts>" + artifacts + "</artifacts></product>";
	}

	static Set<String> entries(File zip) throws Exception {
		Set<String> r = new TreeSet<>();
		try (ZipFile z = new ZipFile(zip)) {
			Collections.list(z.entries()).forEach(e -> r.add(e.getName()));
		}
		return r;
	}

	@Test
	public void releasesProductForEachConfiguration() throws Exception {
		Workspace ws = new Workspace(tmp.newFolder("ws"));
		ws.module("core", ReleaseModuleTest.ARTIFACT, "Core", "");
		ws.module("app", "<dependencies><dependency source=\"local\" name=\"core\"/></dependencies>"
				+ "<artifacts><artifact name=\"java_classes.jar\"/><artifact name=\"txt\"/></artifacts>", "App", "Core c;");
		ws.write("app/src/main/txt/readme.txt", "read me");
		ws.write("addon/meta/product.xml", product("<artifact name=\"addon\" suffix=\".zip\"/>"));
		ws.write("addon/meta/product-assembly.xml", "<product-assembly dorriria-version=\"0.8\"><target name=\"addon\">" + ZIP
				+ "<input><moduleselection artifact=\"java_classes.jar\"><include source=\"local\" name=\"core\"/>"
				+ "</moduleselection></input></assembler></target></product-assembly>");
		ws.write("shop/meta/product.xml", product("<artifact name=\"app\" suffix=\".zip\"/><artifact name=\"notes\" pattern=\"notes{-|confs}.zip\"/>"));
		ws.write("shop/meta/product-assembly.xml", "<product-assembly dorriria-version=\"0.8\"><target name=\"app\">" + ZIP
				+ "<input name=\"libs\"><moduleselection artifact=\"java_classes.jar\"><include source=\"local\" name=\"app\"/>"
				+ "<exclude name=\"core\"/></moduleselection><product source=\"local\" name=\"addon\" artifact=\"addon\"/>"
				+ "<if cond=\"full\"><then><moduleselection artifact=\"txt\"><include source=\"local\" name=\"app\" dependencies=\"false\"/>"
				+ "</moduleselection></then><else><ref name=\"notes\"/></else></if></input></assembler></target>"
				+ "<target name=\"notes\">" + ZIP + "<input><moduleselection artifact=\"txt\"><include source=\"local\" name=\"app\"/>"
				+ "</moduleselection></input></assembler></target></product-assembly>");
		for (String p : new String[] { "core", "app", "addon", "shop" }) {
			ws.commitProject(p);
		}

		ws.run("shop", 0, "org=acme", "name=shop", "output-directory=../out");
		assertEquals("[addon-trunk@4.zip, java_classes.jar, notes.zip]", "" + entries(ws.file("out/app-trunk@4.zip")));
		assertEquals("[txt/readme.txt]", "" + entries(ws.file("out/notes.zip")));
		ws.run("shop", 0, "org=acme", "name=shop", "confs=full", "output-directory=../out-full");
		assertEquals("[addon-trunk@4.zip, java_classes.jar, txt/readme.txt]", "" + entries(ws.file("out-full/app-full-trunk@4.zip")));
		assertTrue(ws.file("out-full/notes-full.zip").isFile());

		// a target yielding two files cannot make one release file
		ws.write("shop/meta/product-assembly.xml", "<product-assembly dorriria-version=\"0.8\"><target name=\"app\">"
				+ ZIP + "</assembler>" + ZIP + "</assembler></target><target name=\"notes\" ref=\"app\"/></product-assembly>");
		ws.commit("shop");
		String out = ws.run("shop", 1, "org=acme", "name=shop");
		assertTrue(out, out.contains("Expected single artifact from release app, got 2"));
	}

	/** A workspace with the modules engine and tools, each releasing txt/<name>.txt, and the product suite. */
	static Workspace suite(Workspace ws, String assembly) throws Exception {
		for (String m : new String[] { "engine", "tools" }) {
			ws.module(m, "<artifacts><artifact name=\"txt\"/></artifacts>");
			ws.write(m + "/src/main/txt/" + m + ".txt", m);
		}
		ws.write("suite/meta/product.xml", product("<artifact name=\"docs\" suffix=\".zip\"/>"));
		ws.write("suite/meta/product-assembly.xml", "<product-assembly dorriria-version=\"0.8\"><target name=\"docs\">"
				+ assembly + "</target></product-assembly>");
		for (String p : new String[] { "engine", "tools", "suite" }) {
			ws.commitProject(p);
		}
		return ws;
	}

	static String txtOf(String module) {
		return "<moduleselection artifact=\"txt\"><include source=\"local\" name=\"" + module + "\"/></moduleselection>";
	}

	@Test
	public void twoUnnamedInputsAreReported() throws Exception {
		Workspace ws = suite(new Workspace(tmp.newFolder("ws")), ZIP + "<input>" + txtOf("engine") + "</input><input>"
				+ txtOf("tools") + "</input></assembler>");
		String out = ws.run("suite", 1, "org=acme", "name=suite", "output-directory=../out");
		assertTrue(out, out.contains("Multiple inputs must have distinct names: anonymous"));
	}

	@Test
	public void eachBranchOfAnIfRunsItsOwnAssembler() throws Exception {
		String branch = "<input>" + txtOf("engine") + "</input><property name=\"flavour\" value=\"";
		Workspace ws = suite(new Workspace(tmp.newFolder("ws")), "<if cond=\"full\"><then>" + ZIP + branch
				+ "THEN\"/></assembler></then><else>" + ZIP + branch + "ELSE\"/></assembler></else></if>");
		String out = ws.run("suite", 0, "org=acme", "name=suite", "confs=full", "output-directory=../out");
		assertTrue(out, out.contains("flavour: THEN") && !out.contains("flavour: ELSE"));
		out = ws.run("suite", 0, "org=acme", "name=suite", "output-directory=../out");
		assertTrue(out, out.contains("flavour: ELSE") && !out.contains("flavour: THEN"));
	}
}
