package dorriria.xml;

import static dorriria.util.ObjectUtil.coalesce;

import dorriria.api.common.ElementType;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

/**
 * Simple XML bindings of the release options file: option values, repositories and nested
 * element selects.
 */
public class OptXml {

	public static DorriRiaReleaseOptions deserialize(File file) throws Exception {
		return new Persister().read(DorriRiaReleaseOptions.class, file);
	}

	/**
	 * The root of an options file.
	 */
	@Root(name = "options")
	public static class DorriRiaReleaseOptions {

		@ElementMap(entry = "option", key = "name", attribute = true, inline = true, required = false)
		public Map<String, String> options = new LinkedHashMap<String, String>();

		@ElementList(name = "repositories", entry = "repository", required = false)
		public List<CmnXml.Repository> repositories = new ArrayList<CmnXml.Repository>();

		@ElementList(entry = "select", inline = true, required = false)
		public List<Select> selects = new ArrayList<Select>();
	}

	/**
	 * A selection of elements. Nested selects inherit every field they leave unset; only the
	 * innermost ones select an element.
	 */
	public static class Select extends CmnXml.Versioned {

		@Attribute(required = false)
		public String source;

		@Attribute(required = false)
		public ElementType elementType;

		@Attribute(required = false)
		public String org;

		@Attribute(required = false)
		public String name;

		@Attribute(required = false)
		public String artifact;

		@Attribute(required = false)
		public String confs;

		@ElementList(entry = "select", inline = true, required = false)
		public List<Select> subSelects = new ArrayList<Select>();

		/**
		 * A new select with the child's fields where set and this prototype's otherwise, and the
		 * child's sub-selects.
		 */
		public Select clone(Select child) {
			Select r = new Select();
			r.source = coalesce(child.source, source);
			r.elementType = coalesce(child.elementType, elementType);
			r.org = coalesce(child.org, org);
			r.name = coalesce(child.name, name);
			r.artifact = coalesce(child.artifact, artifact);
			r.confs = coalesce(child.confs, confs);
			r.branch = coalesce(child.branch, branch);
			r.revision = coalesce(child.revision, revision);
			r.tag = coalesce(child.tag, tag);
			r.subSelects = child.subSelects;
			return r;
		}
	}
}
