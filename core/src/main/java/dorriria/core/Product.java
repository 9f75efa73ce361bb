/*
 * Models a product element whose parsed declaration names one or more artifacts, each turned into
 * a name template. check must run before getArtifactName, because it fills the artifact map and
 * picks the first declared artifact as the default. getModuleSelections and
 * getSelectedComponentsXml run an assembly visitor over the hierarchy for a configuration and key
 * what they find by hierarchy path. A module selection that declares our module gets an extra
 * local include that points back at this product's own key.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.core.conf.ConfMap;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.DorriRiaMode;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.Exclude;
import dorriria.core.impl.KeyE;
import dorriria.core.util.NameTemplate;
import dorriria.xml.PrdXml;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Product extends Element {

	/**
	 * Filled by check in declaration order, and null until check runs.
	 */
	private Map<String, NameTemplate> artifacts;
	private String defaultArtifact;

	public Product(DorriRiaMode mode, File directory, DorriRia dorriria, KeyE key, ElementNature nature)
			throws DorriRiaException {
		super(mode, directory, dorriria, key, nature);
	}

	@Override
	public void check() throws DorriRiaException {
		// The product metadata must already be parsed; this does not parse it.
		PrdXml.DorririaProduct declaration = (PrdXml.DorririaProduct) this.expectMetaAlreadyParsed(MetaType.PRODUCT);
		Map<String, NameTemplate> artifacts = new LinkedHashMap<String, NameTemplate>();
		for (PrdXml.Artifact a : declaration.artifacts)
			artifacts.put(a.name, getNameTemplate(a));
		// A product needs at least one artifact. A repeated artifact name replaces the earlier
		// template but keeps the first position in the map.
		if (artifacts.size() == 0) {
			throw DorriRiaException
					.newConfProblem("Expected at least one <artifact/> in product declaration.");
		}
		// The first declared artifact becomes the one used when callers pass a null artifact.
		this.defaultArtifact = artifacts.keySet().iterator().next();
		this.artifacts = artifacts;
	}

	@Override
	public PrdXml.DorririaProduct getDeclaration() {
		return (PrdXml.DorririaProduct) expectMetaAlreadyParsed(MetaType.PRODUCT);
	}

	@Override
	public ElementC newCElement(ConfKey subKey, ConfMap confSelected) {
		return new ProductC(this, subKey, confSelected);
	}

	@Override
	public ProductProjectHelper newProjectHelper() throws DorriRiaException {
		return new ProductProjectHelper(this);
	}

	@Override
	public ProductProjectHelper getProjectHelper() {
		return (ProductProjectHelper) super.getProjectHelper();
	}

	@Override
	public ElementType getType() {
		return ElementType.product;
	}

	@Override
	public MetaType getMetaType() {
		return MetaType.PRODUCT;
	}

	@Override
	public MetaType getMetaTypeOfBuild() {
		return MetaType.PRODUCT_ASSEMBLY;
	}

	/**
	 * Holds one module selection from the hierarchy: its artifact name, the unparsed group
	 * mapping, the include list and the excludes built from the XML.
	 */
	static class ModuleSelection {
		final String artifact;
		final String groupMapping;

		final List<PrdXml.Include> includes;
		final Exclude excludes;

		ModuleSelection(String artifact, String groupMapping, List<PrdXml.Include> includes, Exclude excludes) {
			this.artifact = artifact;
			this.groupMapping = groupMapping;
			this.includes = includes;
			this.excludes = excludes;
		}
	}

	/**
	 * Returns a map of all <moduleselect/> down the hierarchy for this product.
	 * 
	 * <p>
	 * The map is keyed by the path of the moduleselect in the hierarchy
	 * </p>
	 */
	public Map<String, ModuleSelection> getModuleSelections(ConfKey subKey) throws DorriRiaException {

		final ConfMap conf = subKey.conf;
		final Map<String, ModuleSelection> result = new HashMap<String, ModuleSelection>();

		this.getProjectHelper().new AssemblyVisitor(conf) {
			@Override
			public Object visitModuleSelection(String path, PrdXml.ModuleSelection moduleSelectionXml) {
				String confMapping = moduleSelectionXml.confMapping;
				List<PrdXml.Include> includes = moduleSelectionXml.includes;
				PrdXml.OurModule ours = moduleSelectionXml.ourModule;
				Exclude excludes = Exclude.newExclude(moduleSelectionXml.excludes);

				// For our module, an include with source "local" is built from the product's own
				// org, name, revision, branch and tag, taking conf, mapping and the dependencies
				// flag from the ourModule element.
				if (ours != null) {
					PrdXml.Include inc = new PrdXml.Include();
					inc.source = "local";
					inc.org = Product.this.key.org;
					inc.name = Product.this.key.name;
					inc.conf = ours.conf;
					inc.confMapping = ours.confMapping;
					inc.revision = Product.this.key.version.getRevision();
					inc.branch = Product.this.key.version.getBranch();
					inc.tag = Product.this.key.version.getTag();
					inc.dependencies = ours.dependencies;

					// The include list is copied before the synthetic include is appended last, so
					// the list held by the XML object is left as it was.
					List<PrdXml.Include> list = new ArrayList<PrdXml.Include>(includes.size() + 1);
					list.addAll(includes);
					list.add(inc);
					includes = list;
				}

				ModuleSelection msi = new ModuleSelection(moduleSelectionXml.artifact, confMapping, includes,
						excludes);

				// Results are keyed by hierarchy path, and a second selection at the same path
				// would replace the first.
				result.put(path, msi);
				return null;
			}
		}.goAll();

		return result;
	}

	/**
	 * Returns the sub-product declarations down the hierarchy, keyed by their path.
	 */
	public Map<String, PrdXml.Product> getSelectedComponentsXml(final ConfKey subKey) throws DorriRiaException {
		final Map<String, PrdXml.Product> result = new HashMap<String, PrdXml.Product>();

		this.getProjectHelper().new AssemblyVisitor(subKey.conf) {
			@Override
			Object visitProduct(String path, PrdXml.Product component) {
				result.put(path, component);
				return null;
			}
		}.goAll();

		return result;
	}

	public String releaseSourceFileName() {
		return this.key.fullnameAndVersion();
	}

	/**
	 * Unlike getArtifactName, an unknown artifact ends in an Error instead of a null result.
	 */
	public String expectArtifactName(String artifact, ConfMap confs) {
		String r = getArtifactName(artifact, confs);
		if (r == null)
			throw new Error("No such artifact: " + artifact);
		return r;
	}

	/**
	 * A null artifact falls back to the default, and an unknown name returns null. Otherwise the
	 * template is applied to a model built from the product version and the given configurations.
	 */
	public String getArtifactName(String artifact, ConfMap confs) {
		if (artifact == null)
			artifact = this.defaultArtifact;
		NameTemplate nt = this.artifacts.get(artifact);
		if (nt == null)
			return null;
		return nt.apply(DorriRiaUtil.newNameTemplateModel(this.key.version, confs));
	}

	/**
	 * An explicit pattern is used as given. Otherwise the pattern is the prefix, or the artifact
	 * name when there is no prefix, followed by "{-|confs}{-|version}" and then any suffix. For
	 * name "app" with suffix ".zip" this gives "app{-|confs}{-|version}.zip".
	 */
	private NameTemplate getNameTemplate(PrdXml.Artifact artifact) throws DorriRiaException {
		String p = artifact.pattern;
		if (p == null) {
			String n = artifact.prefix;
			if (n == null)
				n = artifact.name;
			// Most general pattern for now
			p = n + "{-|confs}{-|version}";
			n = artifact.suffix;
			if (n != null)
				p = p + n;
		}
		return NameTemplate.parse(p);
	}

}
