package dorriria.core.impl;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;

import dorriria.api.common.ElementType;
import dorriria.api.common.Scope;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.api.repo.IRepository;
import dorriria.api.repo.RepositoryPluginException;
import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.core.conf.ConfExpr;
import dorriria.core.conf.ConfMap;
import dorriria.core.conf.ConfMapping;
import dorriria.xml.CmnXml;

/**
 * Static helpers that read versions, scopes, configuration expressions and mappings from their
 * XML text, and name the meta files of each element type.
 */
public final class DorriRiaUtil {

	private DorriRiaUtil() {
	}

	/**
	 * A tag gives a tag version; otherwise a branch or revision gives a revision version, with
	 * "trunk" and "head" for the one not set. Null when none of the three is set.
	 */
	public static Version asVersion(CmnXml.Versioned v) {
		if (v.tag != null)
			return Version.newTag(v.tag);
		if (v.branch != null || v.revision != null)
			return Version.newRevision(v.branch != null ? v.branch : "trunk",
					v.revision != null ? v.revision : Version.HEAD);
		return null;
	}

	public static Version asVersion(CmnXml.Versioned v, Version defaultVersion) {
		Version r = asVersion(v);
		return r != null ? r : defaultVersion;
	}

	/**
	 * Told by the meta file that dir holds: meta/module.xml or meta/product.xml.
	 */
	public static ElementType determineElementType(File dir) throws DorriRiaException {
		File meta = new File(dir, "meta");
		for (ElementType type : ElementType.values()) {
			if (new File(meta, elementType2xmlName(type)).exists())
				return type;
		}
		throw DorriRiaException.newConfProblem("No element declaration found in " + meta);
	}

	public static String elementType2xmlName(ElementType type) {
		return switch (type) {
			case module -> MetaType.MODULE.name;
			case product -> MetaType.PRODUCT.name;
		};
	}

	public static String elementType2buildXmlName(ElementType type) {
		return switch (type) {
			case module -> MetaType.MODULE_BUILD.name;
			case product -> MetaType.PRODUCT_ASSEMBLY.name;
		};
	}

	public static String expectHeadRevision(AbstractSourceRepository repo) throws DorriRiaException {
		try {
			return repo.getHeadRevision();
		} catch (RepositoryPluginException e) {
			throw DorriRiaException.wrapPluginException("Unable to get the head revision of " + repo.getUri(), e);
		}
	}

	/** The filter of a source repository, else null. */
	public static FileFilter getFileFilter(IRepository repo) {
		if (repo instanceof AbstractSourceRepository)
			return ((AbstractSourceRepository) repo).getFileFilter();
		return null;
	}

	/** The scope named s, ignoring case; defaultScope when s is null. */
	public static Scope getScope(String s, Scope defaultScope) throws DorriRiaException {
		if (s == null)
			return defaultScope;
		for (Scope scope : Scope.values()) {
			if (scope.getName().equalsIgnoreCase(s))
				return scope;
		}
		throw DorriRiaException.newConfProblem("Unknown scope: " + s);
	}

	/** Null or blank gives ConfExpr.TRUE. */
	public static ConfExpr parseConfExpr(String s) throws DorriRiaException {
		return ConfExpr.parse(s);
	}

	/** Comma-separated names, blanks ignored; null gives ConfMap.EMPTY. */
	public static ConfMap parseConfMap(String s) {
		ConfMap.Builder b = new ConfMap.Builder();
		if (s != null) {
			for (String c : s.split(",")) {
				c = c.trim();
				if (!c.isEmpty())
					b.add(c);
			}
		}
		return b.build();
	}

	/** Null or blank gives ConfMapping.EMPTY. */
	public static ConfMapping parseMapping(String s) throws DorriRiaException {
		return parseMapping(s, ConfMapping.EMPTY);
	}

	/** Null or blank gives defaultMapping. */
	public static ConfMapping parseMapping(String s, ConfMapping defaultMapping) throws DorriRiaException {
		if (s == null || s.trim().isEmpty())
			return defaultMapping;
		return ConfMapping.parse(s);
	}

	public static boolean evaluateExpr(String s, ConfMap confs) throws DorriRiaException {
		return parseConfExpr(s).evaluate(confs);
	}

	public static ConfMap evaluateMapping(String s, ConfMap confs) throws DorriRiaException {
		return parseMapping(s).evaluate(confs);
	}

	/** The mapping that gives confs whatever the input. */
	public static ConfMapping newMapping(ConfMap confs) {
		return ConfMapping.newConstant(confs);
	}

	/**
	 * The model of a name template: "version" is the version's text, "confs" the sorted names
	 * joined with "+" ("" when there are none).
	 */
	public static Map<String, String> newNameTemplateModel(Version version, ConfMap confs) {
		Map<String, String> r = new HashMap<String, String>();
		r.put("version", version.toString());
		r.put("confs", confs.isEmpty() ? "" : confs.asDirectoryName());
		return r;
	}
}
