package dorriria.xml;

import dorriria.version.DorriRiaVersion;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

/**
 * Simple XML bindings shared by every meta file: the root with its repositories and usings, the
 * element declaration with its configurations, and the selects that name a module by source, org,
 * name and version.
 */
public class CmnXml {

	/**
	 * The root of a meta file. The format version is read before parsing and set afterwards; it is
	 * not bound to the XML.
	 */
	public static abstract class DorriRiaRoot {

		@Attribute(name = "dorriria-version", required = false)
		private String versionAttribute;

		@ElementList(name = "repositories", entry = "repository", required = false)
		public List<Repository> repositories = new ArrayList<Repository>();

		@ElementList(name = "usings", entry = "using", required = false)
		public List<Using> usings = new ArrayList<Using>();

		private DorriRiaVersion dorriRiaVersion;

		public DorriRiaVersion getDorriRiaVersion() {
			return dorriRiaVersion;
		}

		public void setDorriRiaVersion(DorriRiaVersion dorriRiaVersion) {
			this.dorriRiaVersion = dorriRiaVersion;
		}
	}

	/**
	 * The root of an element's main meta file (module or product), which declares configurations.
	 */
	public static abstract class DorriRiaElement extends DorriRiaRoot {

		@ElementList(name = "configurations", entry = "configuration", required = false)
		public List<Configuration> configurations = new ArrayList<Configuration>();
	}

	/**
	 * A named configuration: the configurations it includes and excludes, and whether it is only
	 * an alias for its includes.
	 */
	public static class Configuration {

		@Attribute
		public String name;

		@Attribute(required = false)
		public String includes;

		@Attribute(required = false)
		public String excludes;

		@Attribute(required = false)
		public boolean alias = false;
	}

	/**
	 * Branch, revision and tag of a version; all may be unset.
	 */
	public static class Versioned {

		@Attribute(required = false)
		public String branch;

		@Attribute(required = false)
		public String revision;

		@Attribute(required = false)
		public String tag;
	}

	/**
	 * A repository definition: either a reference to another repository by name, or a type and
	 * url. The org and version are defaults for the elements fetched through it.
	 */
	public static class Repository extends Versioned {

		@Attribute(required = false)
		public String name;

		@Attribute(required = false)
		public String ref;

		@Attribute(required = false)
		public String type;

		@Attribute(required = false)
		public String url;

		@Attribute(required = false)
		public String org;

		/**
		 * Null when the definition is valid, otherwise what is wrong with it.
		 */
		public String validate() {
			if (name == null)
				return "'name' not set";
			if (ref == null && (type == null || url == null))
				return "repository '" + name + "' needs 'ref', or both 'type' and 'url'";
			return null;
		}
	}

	/**
	 * An element selected by source, org, name and version.
	 */
	public static class SelectWithSource extends Versioned {

		@Attribute(required = false)
		public String source;

		@Attribute(required = false)
		public String org;

		@Attribute(required = false)
		public String name;

		@Override
		public String toString() {
			return "source=" + source + " org=" + org + " name=" + name + " branch=" + branch
					+ " revision=" + revision + " tag=" + tag;
		}
	}

	/**
	 * A module whose contexts become parents of the declaring context; with build="true" its build
	 * context is used instead of its main context.
	 */
	public static class Using extends SelectWithSource {

		@Attribute(required = false)
		public boolean build = false;

		public boolean isBuild() {
			return build;
		}
	}

	/**
	 * A select that maps the selecting configuration onto the selected element's.
	 */
	public static class SelectWithConf extends SelectWithSource {

		@Attribute(required = false)
		public String confMapping;
	}

	/**
	 * A builder or assembler: a module selected as plugin, or a reference (refid) to one defined
	 * elsewhere, with an id for later references and properties.
	 */
	public static class SelectBuildPlugin extends SelectWithConf {

		@Attribute(required = false)
		public String refid;

		@Attribute(required = false)
		public String id;

		@ElementList(entry = "property", inline = true, required = false)
		public List<Property> propertiesList = new ArrayList<Property>();
	}

	/**
	 * A name and value given to a build plugin.
	 */
	public static class Property {

		@Attribute
		public String name;

		@Attribute(required = false)
		public String value;
	}

	/**
	 * An exclude rule: patterns for org, name, branch, revision and tag, unset ones matching
	 * anything.
	 */
	public static class Exclude {

		@Attribute(required = false)
		public String org;

		@Attribute(required = false)
		public String name;

		@Attribute(required = false)
		public String branch;

		@Attribute(required = false)
		public String revision;

		@Attribute(required = false)
		public String tag;
	}
}
