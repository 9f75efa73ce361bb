/*
 * Reads meta files of the 0.8 format with Simple XML. parseXml picks the root class for the meta
 * type and binds the stream to it, and a parse failure is reported as a configuration problem.
 * getPlugin binds a build-plugin.xml file to BuildPlugin, whose attributes give the plugin's kind,
 * its class and, for a builder, the artifact types it reads and writes. BuildPlugin.instantiate
 * then loads that class through PluginUtil.
 */
package dorriria.compat_0_8;

import dorriria.base.BuildPluginType;
import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.base.PluginUtil;
import dorriria.compat.AbstractCompatability;
import dorriria.compat.BuilderSignature;
import dorriria.compat.IBuildPlugin;
import dorriria.core.DorriRia;
import dorriria.xml.CmnXml;
import dorriria.xml.ModXml;
import dorriria.xml.PrdXml;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.TreeStrategy;

/**
 * The built-in reader of the 0.8 meta format, bound with Simple XML.
 */
public class Compatability extends AbstractCompatability {

	@Override
	public CmnXml.DorriRiaRoot parseXml(MetaType type, InputStream in, boolean verbose)
			throws DorriRiaException {
		// Each readable meta type maps to one root class; any other type is an internal error
		// rather than a configuration problem.
		final Class<? extends CmnXml.DorriRiaRoot> rootClass;
		switch (type) {
			case MODULE:
				rootClass = ModXml.DorririaModule.class;
				break;
			case MODULE_BUILD:
				rootClass = ModXml.DorririaModuleBuild.class;
				break;
			case PRODUCT:
				rootClass = PrdXml.DorririaProduct.class;
				break;
			case PRODUCT_ASSEMBLY:
				rootClass = PrdXml.DorririaProductAssembly.class;
				break;
			default:
				// build-plugin.xml is read by getPlugin
				throw DorriRiaException.newInternalError("Not parsed as a meta root: " + type.name);
		}
		// The try-with-resources closes the stream whether binding succeeds or fails, as
		// parseXml's contract requires.
		try (InputStream stream = in) {
			return new Persister().read(rootClass, stream);
		} catch (Exception e) {
			// The stack trace is printed only in verbose mode; the thrown problem carries just the
			// Simple XML message.
			if (verbose)
				e.printStackTrace();
			throw DorriRiaException.newConfProblem("Could not parse " + type.name
					+ "\n[Simple Xml Exception Message] " + e.getMessage());
		}
	}

	@Override
	public IBuildPlugin getPlugin(File file) throws Exception {
		// Simple XML reads a "class" attribute as the class to instantiate unless its strategy
		// is told another attribute name; here "class" names the plugin class.
		return new Persister(new TreeStrategy("dorriria-type", "dorriria-length")).read(BuildPlugin.class, file);
	}

	/**
	 * build-plugin.xml: the plugin's kind and class, and for a builder the comma-separated artifact
	 * types it reads and writes.
	 */
	@Root(name = "build-plugin")
	public static class BuildPlugin implements IBuildPlugin {

		@Attribute(name = "dorriria-version", required = false)
		private String versionAttribute;

		@Attribute
		private BuildPluginType type;

		@Attribute(name = "class")
		private String pluginClass;

		@Attribute(required = false)
		private String inputs;

		@Attribute(required = false)
		private String outputs;

		@Override
		public BuildPluginType getType() {
			return type;
		}

		@Override
		public BuilderSignature getBuilderDef() {
			// Absent inputs stay null, which means the builder takes every output of the builders
			// before it; absent outputs become an empty set instead.
			return new BuilderSignature(inputs == null ? null : toSet(inputs), toSet(outputs));
		}

		@Override
		public String getPluginClass() {
			return pluginClass;
		}

		@Override
		public Object instantiate(DorriRia dorriria, ClassLoader apiClassLoader,
				Collection<String> classpath) throws DorriRiaException {
			ClassLoader loader = PluginUtil.createPluginClassLoader(type, apiClassLoader, classpath);
			return PluginUtil.instantiate(dorriria, loader, pluginClass);
		}

		/**
		 * Splits on commas, trims each piece and drops the empty ones, keeping the first order and
		 * one copy of each; for example " a, ,b" gives {a, b}, and null gives an empty set.
		 */
		private static Set<String> toSet(String list) {
			Set<String> r = new LinkedHashSet<String>();
			if (list == null)
				return r;
			for (String s : list.split(",")) {
				s = s.trim();
				if (s.length() > 0)
					r.add(s);
			}
			return r;
		}
	}
}
