// Stand-in for the public repository's Java builder plug-in (module dorriria builder.java).
package dorriria.stubs.builder;

import dorriria.api.IGenConfArgument;
import dorriria.api.plugin.AbstractBuilder;
import dorriria.api.plugin.BuildPluginException;
import dorriria.api.plugin.IBuilderArgument;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Compiles the module's java sources with javax.tools against its java_classes.jar build
 * dependencies and writes the classes as the java_classes.jar artifact.
 */
public class JavaBuilder extends AbstractBuilder {

	private static final String ARTIFACT = "java_classes.jar";

	@Override
	public void build(IBuilderArgument arg) throws BuildPluginException {
		Path classes = null;
		try {
			List<File> sources = new ArrayList<File>();
			for (File dir : arg.getInputDirs("java")) {
				try (Stream<Path> walk = Files.walk(dir.toPath())) {
					walk.filter(p -> p.toString().endsWith(".java") && Files.isRegularFile(p))
							.forEach(p -> sources.add(p.toFile()));
				}
			}
			classes = Files.createTempDirectory("java_classes");
			if (!sources.isEmpty())
				compile(sources, new ArrayList<File>(arg.getModuleBuildProject()
						.getBuildDependencies(arg.getScope(), ARTIFACT)), classes.toFile());
			File jar = arg.getOutputArtifact(ARTIFACT, false);
			jar.getParentFile().mkdirs();
			writeJar(classes, jar);
		} catch (IOException e) {
			throw new BuildPluginException("Could not build " + ARTIFACT + ": " + e, e);
		} finally {
			if (classes != null)
				delete(classes);
		}
	}

	private static void compile(List<File> sources, List<File> classpath, File classes)
			throws IOException, BuildPluginException {
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
		try (StandardJavaFileManager files = compiler.getStandardFileManager(diagnostics, null, null)) {
			// An explicit (maybe empty) class path, so that the host's own class path is not used
			files.setLocation(StandardLocation.CLASS_PATH, classpath);
			files.setLocation(StandardLocation.CLASS_OUTPUT, Collections.singletonList(classes));
			boolean ok = compiler.getTask(null, files, diagnostics, null, null,
					files.getJavaFileObjectsFromFiles(sources)).call();
			if (!ok) {
				String report = diagnostics.getDiagnostics().stream()
						.filter(d -> d.getKind() == Diagnostic.Kind.ERROR)
						.map(Object::toString).collect(Collectors.joining("\n"));
				throw new BuildPluginException("Compilation failed:\n" + report);
			}
		}
	}

	private static void writeJar(Path classes, File jar) throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		List<Path> files;
		try (Stream<Path> walk = Files.walk(classes)) {
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			for (Path file : files) {
				out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, out);
				out.closeEntry();
			}
		}
	}

	private static void delete(Path dir) {
		try (Stream<Path> walk = Files.walk(dir)) {
			walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException e) {
			// a temporary directory left behind
		}
	}

	@Override
	public boolean hasEclipseNature() {
		return true;
	}

	@Override
	public void generateEclipseProjectSettings(IGenConfArgument arg) throws BuildPluginException {
		arg.getModuleWorkspaceProject().asEclipseProject().addNature("org.eclipse.jdt.core.javanature");
	}

}
