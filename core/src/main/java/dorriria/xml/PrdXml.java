package dorriria.xml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Simple XML bindings of the product meta files: product.xml (artifacts) and product-assembly.xml
 * (targets, each a tree of assemblers, inputs, selections and conditionals).
 */
public class PrdXml {

	/**
	 * The root of product.xml.
	 */
	@Root(name = "product")
	public static class DorririaProduct extends CmnXml.DorriRiaElement {

		@ElementList(name = "artifacts", entry = "artifact", required = false)
		public List<Artifact> artifacts = new ArrayList<Artifact>();
	}

	/**
	 * The root of product-assembly.xml.
	 */
	@Root(name = "product-assembly")
	public static class DorririaProductAssembly extends CmnXml.DorriRiaRoot {

		@ElementList(entry = "target", inline = true, required = false)
		public List<Target> targets = new ArrayList<Target>();
	}

	/**
	 * A release file of the product, named by a pattern, or by prefix (or name) and suffix.
	 */
	public static class Artifact {

		@Attribute
		public String name;

		@Attribute(required = false)
		public String pattern;

		@Attribute(required = false)
		public String prefix;

		@Attribute(required = false)
		public String suffix;
	}

	/**
	 * Members that produce files: a reference to a target, refs, assemblers, sub-products, module
	 * selections and conditionals.
	 */
	public static class AssemblyGroup {

		@Attribute(required = false)
		public String ref;

		@ElementList(entry = "ref", inline = true, required = false)
		public List<Ref> refs = new ArrayList<Ref>();

		@ElementList(entry = "assembler", inline = true, required = false)
		public List<Assembler> assemblers = new ArrayList<Assembler>();

		@ElementList(entry = "product", inline = true, required = false)
		public List<Product> products = new ArrayList<Product>();

		@ElementList(entry = "moduleselection", inline = true, required = false)
		public List<ModuleSelection> moduleSelections = new ArrayList<ModuleSelection>();

		@ElementList(entry = "if", inline = true, required = false)
		public List<If> ifs = new ArrayList<If>();

		/**
		 * The number of members, the ref attribute included.
		 */
		public int count() {
			int r = ref == null ? 0 : 1;
			return r + refs.size() + assemblers.size() + products.size() + moduleSelections.size()
					+ ifs.size();
		}
	}

	/**
	 * A named target; a product artifact is built by the target of the same name.
	 */
	public static class Target extends AssemblyGroup {

		@Attribute
		public String name;
	}

	/**
	 * An assembler plugin and its inputs.
	 */
	public static class Assembler extends CmnXml.SelectBuildPlugin {

		@ElementList(entry = "input", inline = true, required = false)
		public List<Input> inputList = new ArrayList<Input>();
	}

	/**
	 * An input of an assembler, named or not.
	 */
	public static class Input extends AssemblyGroup {

		@Attribute(required = false)
		public String name;

		/**
		 * The path of this input below the assembler's path.
		 */
		public String appendToPath(String path) {
			return path + "/" + (name == null ? "input" : name);
		}
	}

	/**
	 * A sub-product, under a configuration expression, and one of its artifacts.
	 */
	public static class Product extends CmnXml.SelectWithConf {

		@Attribute(required = false)
		public String conf;

		@Attribute(required = false)
		public String artifact;
	}

	/**
	 * Artifacts of the selected modules (and their dependencies).
	 */
	public static class ModuleSelection {

		@Attribute
		public String artifact;

		@Attribute(required = false)
		public String confMapping;

		@ElementList(entry = "include", inline = true, required = false)
		public List<Include> includes = new ArrayList<Include>();

		@Element(name = "ourmodule", required = false)
		public OurModule ourModule;

		@ElementList(entry = "exclude", inline = true, required = false)
		public List<CmnXml.Exclude> excludes = new ArrayList<CmnXml.Exclude>();
	}

	/**
	 * A module of a selection; with dependencies="false" its dependencies are left out.
	 */
	public static class Include extends CmnXml.SelectWithConf {

		@Attribute(required = false)
		public String conf;

		@Attribute(required = false)
		public boolean dependencies = true;
	}

	/**
	 * The module of the product's own org and name, as an include.
	 */
	public static class OurModule {

		@Attribute(required = false)
		public String conf;

		@Attribute(required = false)
		public String confMapping;

		@Attribute(required = false)
		public boolean dependencies = true;
	}

	/**
	 * A reference to a target by name.
	 */
	public static class Ref {

		@Attribute
		public String name;
	}

	/**
	 * A conditional: the then group when cond holds for the configuration, else the else group.
	 */
	public static class If {

		@Attribute
		public String cond;

		@Element(name = "then", required = false)
		public AssemblyGroup then = new AssemblyGroup();

		@Element(name = "else", required = false)
		public AssemblyGroup else_ = new AssemblyGroup();
	}
}
