/*
 * Plans the build of a source product. Each module selection becomes a fresh ModuleBuildPlan
 * filled with its included modules, and each sub-product becomes the build plan that dorriria
 * returns for its configured part. subPlans keeps them by hierarchy path in insertion order; it is
 * filled during resolution and then used to resolve the sub-plans, build the ProductDeps stored on
 * the ProductC and queue actions. Sub-plan actions are queued before the product's own, and a
 * product outside the workspace drops IDE tasks for itself and its sub-plans.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.base.Backtrace;
import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfMap;
import dorriria.core.conf.ConfMapping;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.Exclude;
import dorriria.core.impl.KeyC;
import dorriria.core.impl.KeyE;
import dorriria.core.impl.TaskSet;
import dorriria.util.tuple.Pair;
import dorriria.xml.PrdXml;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProductBuildPlan extends BuildPlan {

	/**
	 * Pairs a sub-plan with the artifact name requested from it, which a sub-product passes on in
	 * its ComponentDep.
	 */
	protected static class Dependency {
		final String artifact;
		final BuildPlan buildPlan;

		protected Dependency(String artifact, BuildPlan buildPlan) {
			this.artifact = artifact;
			this.buildPlan = buildPlan;
		}

	}

	final Product component;
	private final ProductC productC;
	protected final Map<String, Dependency> subPlans = new LinkedHashMap<String, Dependency>();

	/**
	 * Only source products are accepted; any other kind ends in an Error here.
	 */
	public ProductBuildPlan(DorriRia dorriria, ElementC<Product> elementC) {
		super(dorriria, elementC.key);
		this.component = elementC.element;
		if (!component.isSource())
			throw new Error("Non-source components not currently supported");
		this.productC = (ProductC) elementC;
	}

	public ConfMap getConf() {
		return productC.getConfiguration();
	}

	@Override
	public KeyC getKey() {
		return (KeyC) super.getKey();
	}

	public ElementC expectLoneCPart() {
		return productC;
	}

	@Override
	protected void resolveAndConfigureDependencies(TaskSet tasks) throws DorriRiaException {
		// The reduced task set is also the one passed to every sub-plan, so they skip IDE tasks as
		// well.
		if (!productC.element.isWorkspace())
			tasks = tasks.withoutIDE();
		resolveDependencies(tasks);
		for (Dependency dependency : this.subPlans.values()) {
			BuildPlan bp = dependency.buildPlan;
			bp.resolveAndConfigure(tasks);
		}
		// The dependencies are built and stored only after every sub-plan has resolved and
		// configured.
		ProductDeps deps = newCDependencies();
		productC.setDependencies(deps);
	}

	void resolveDependencies(TaskSet tasks) throws DorriRiaException {
		ProjectHelper phelper = component.getProjectHelper();
		DorriRiaContext context = phelper.contextOfBuild.resolveSelf();
		this.report.startResolve(context, "product dependencies");
		Backtrace.start("resolve dependencies", context);
		try {
			Map<String, Product.ModuleSelection> moduleSelections = this.component.getModuleSelections(productC
					.getSubKey());

			for (String path : moduleSelections.keySet()) {
				Product.ModuleSelection moduleSelection = moduleSelections.get(path);

				// The plan key pairs this product's key with the selection path, so each selection
				// gets its own ModuleBuildPlan; a plan already under that key is an Error.
				Object key = new Pair<KeyC, String>(this.getKey(), path);

				ConfMapping groupMapping = DorriRiaUtil.parseMapping(moduleSelection.groupMapping);
				ConfMap groupConfs = groupMapping.evaluate(this.getConf());

				if (dorriria.buildPlans.containsKey(key))
					throw new Error("Unexpected error, build plan exists already: " + key);

				ModuleBuildPlan mbp = new ModuleBuildPlan(dorriria, key, moduleSelection.excludes);
				subPlans.put(path, new Dependency(moduleSelection.artifact, mbp));
				mbp.setGroupConfs(groupConfs);

				for (PrdXml.Include include : moduleSelection.includes) {
					// An include is skipped when its conf expression is false under this product's
					// configuration, and "system" or "checkedin" sources add no module.
					if (!DorriRiaUtil.evaluateExpr(include.conf, this.getConf()))
						continue;
					String source = include.source;
					if ("system".equals(source) || "checkedin".equals(source))
						continue;

					KeyE dkey = context.newModuleKeyE(include);
					Module dmodule = context.resolveModule(source, dkey);

					ConfMap confs = DorriRiaUtil.evaluateMapping(include.confMapping, this.getConf());

					// With the dependencies flag false the module is added with Exclude.ALL,
					// otherwise with Exclude.NONE.
					Exclude exclude = !include.dependencies ? Exclude.ALL : Exclude.NONE;

					mbp.addModule(dmodule, confs, exclude);
				}
			}

			Map<String, PrdXml.Product> components = this.component.getSelectedComponentsXml(this.productC
					.getSubKey());
			for (String path : components.keySet()) {
				PrdXml.Product product = components.get(path);
				KeyE dkey = context.newElementKey(ElementType.product, product);
				Product delement = (Product) context.resolveElement(product.source, dkey);

				// A sub-product without a confMapping uses ConfMapping.EMPTY.
				ConfMapping mapping = DorriRiaUtil.parseMapping(product.confMapping, ConfMapping.EMPTY);
				ConfMap dconf = mapping.evaluate(this.getConf());

				ElementC cPart = delement.getCPart(new ConfKey(dconf));
				// Sub-products go through dorriria.getBuildPlan, while module selections always
				// get a fresh ModuleBuildPlan.
				BuildPlan subplan = dorriria.getBuildPlan(cPart);
				subPlans.put(path, new Dependency(product.artifact, subplan));
			}
		} finally {
			Backtrace.end(context);
		}
		this.report.endResolve();
	}

	ProductDeps newCDependencies() {
		ProductDeps result = new ProductDeps();

		for (String path : subPlans.keySet()) {
			Dependency dependency = subPlans.get(path);
			BuildPlan bp = dependency.buildPlan;

			// A ModuleBuildPlan becomes a module-selection dependency listing its primary modules;
			// any other plan is cast to ProductBuildPlan, so another type would throw
			// ClassCastException.
			if (bp instanceof ModuleBuildPlan) {
				ModuleBuildPlan mbp = (ModuleBuildPlan) bp;
				Collection<ModuleC> mods = mbp.getPrimaryModules();
				result.addModuleSelection(new ProductDeps.ModuleSelectionDep(path, mods));
			} else {
				ProductBuildPlan cbp = (ProductBuildPlan) bp;
				result.addComponent(new ProductDeps.ComponentDep(path, cbp.productC, dependency.artifact));
			}
		}

		return result;
	}

	@Override
	protected void resolveBuilders(TaskSet tasks) throws DorriRiaException {
		resolveBuildPluginsForPart(this.productC);
	}

	@Override
	protected void buildActionListForPlan(ActionQueue queue, TaskSet tasks) throws Exception {
		if (!productC.element.isWorkspace())
			tasks = tasks.withoutIDE();

		// Sub-plans are queued first, in path insertion order, and then this product's own
		// actions.
		for (Dependency dep : this.subPlans.values())
			dep.buildPlan.buildActionList(queue, tasks);
		buildActionListForPart(queue, this.productC, tasks);
	}

}
