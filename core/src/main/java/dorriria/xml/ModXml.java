package dorriria.xml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Simple XML bindings of the module meta files: module.xml (dependencies and artifacts) and
 * module-build.xml (builders).
 */
public class ModXml {

	/**
	 * The root of module.xml.
	 */
	@Root(name = "module")
	public static class DorririaModule extends CmnXml.DorriRiaElement {

		@Element(name = "dependencies", required = false)
		public Dependencies dependencies = new Dependencies();

		@ElementList(name = "artifacts", entry = "artifact", required = false)
		public List<Artifact> artifacts = new ArrayList<Artifact>();
	}

	/**
	 * The root of module-build.xml.
	 */
	@Root(name = "module-build")
	public static class DorririaModuleBuild extends CmnXml.DorriRiaRoot {

		@ElementList(name = "builders", entry = "builder", required = false)
		public List<Builder> builders = new ArrayList<Builder>();
	}

	/**
	 * The &lt;dependencies&gt; element: module dependencies, system dependencies and checked-in
	 * files.
	 */
	public static class Dependencies {

		@ElementList(entry = "dependency", inline = true, required = false)
		public List<Dependency> list = new ArrayList<Dependency>();

		@ElementList(entry = "system", inline = true, required = false)
		public List<System> systems = new ArrayList<System>();

		@ElementList(entry = "checkedin", inline = true, required = false)
		public List<CheckedIn> checkedIns = new ArrayList<CheckedIn>();
	}

	/**
	 * A dependency on a module, in a scope, under a configuration expression.
	 */
	public static class Dependency extends CmnXml.SelectWithConf {

		@Attribute(required = false)
		public String scope;

		@Attribute(required = false)
		public String conf;

		@ElementList(entry = "exclude", inline = true, required = false)
		public List<CmnXml.Exclude> excludes = new ArrayList<CmnXml.Exclude>();

		@Attribute(required = false)
		public boolean subsumed = false;

		@Attribute(required = false)
		public String loadgroup;
	}

	/**
	 * A dependency on something the system provides, such as the Java runtime.
	 */
	public static class System {

		@Attribute
		public String name;

		@Attribute(required = false)
		public String tag;

		@Attribute(required = false)
		public String scope;

		@Attribute(required = false)
		public String conf;
	}

	/**
	 * A file under checkedin/ used as an artifact of the given type.
	 */
	public static class CheckedIn {

		@Attribute
		public String name;

		@Attribute(required = false)
		public String type;

		@Attribute(required = false)
		public String scope;

		@Attribute(required = false)
		public String conf;
	}

	/**
	 * An artifact type the module releases.
	 */
	public static class Artifact {

		@Attribute
		public String name;
	}

	/**
	 * A builder plugin run on the module.
	 */
	public static class Builder extends CmnXml.SelectBuildPlugin {
	}
}
