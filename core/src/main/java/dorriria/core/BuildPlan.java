/*
 * Base for plans that turn a task set into a queue of Actions for one key. The build plugins of
 * its parts become separate ModuleBuildPlan instances, shared through dorriria.buildPlans and
 * recorded by key in builderPlans. resolveAndConfigure resolves dependencies, then builders, and
 * then recurses into each builder plan. buildActionList recurses the same way but queues the
 * builder plans' actions before the plan's own, and a ModuleBuildPlan passes its builders only the
 * builder subset of the tasks.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.base.Backtrace;
import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfMap;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.Task;
import dorriria.core.impl.TaskSet;
import dorriria.core.util.WorkMarker;
import dorriria.xml.CmnXml;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A plan registers itself in dorriria.buildPlans under getKey() while it is being built. getKey()
 * runs before any subclass constructor body, so an override must not read subclass fields.
 */
public abstract class BuildPlan {

	final DorriRia dorriria;
	final BuildResolutionReport report;
	
	final Object key;
	/**
	 * Holds keys into dorriria.buildPlans. The linked set drops a builder shared by several parts
	 * and keeps first-added order for both recursions.
	 */
	protected Set<Object> builderPlans = new LinkedHashSet<Object>();
	
	public BuildPlan(DorriRia dorriria, Object key) {
		this.dorriria = dorriria;
		this.report = dorriria.report;
		this.key = key;
		dorriria.buildPlans.put(getKey(), this);
	}
	
	public Object getKey() { return key; }
	
	
	protected abstract void resolveBuilders(TaskSet tasks) throws DorriRiaException;
	protected abstract void resolveAndConfigureDependencies(TaskSet tasks) throws DorriRiaException;
	protected abstract void buildActionListForPlan(ActionQueue queue, TaskSet tasks) throws Exception;
	/**
	 * Set only after every step succeeds, so a failed attempt can run again while a finished plan
	 * is not redone.
	 */
	private boolean resolvedAndConfigured = false;


	private TaskSet buildTasks(TaskSet tasks) {
		// Only module plans narrow the tasks they pass down to their builder plans.
		if (this instanceof ModuleBuildPlan) {
			return tasks.tasksForBuilders();
		} else {
			return tasks;
		}
	}

	public void resolveAndConfigure(TaskSet tasks) throws DorriRiaException {
		if (resolvedAndConfigured) return;
		Object key = getKey();
		// endTop sits in finally, so the key is closed even when resolution throws.
		Backtrace.startTop("resolve and configure", key);
		try
		{
			resolveAndConfigureDependencies(tasks);
			resolveBuilders(tasks);
			
			TaskSet btasks = buildTasks(tasks);
			for (Object subKey : builderPlans) {
				// resolveBuildPluginsForPart adds only ModuleBuildPlan keys, which this cast
				// relies on.
				ModuleBuildPlan subPlan = (ModuleBuildPlan) dorriria.buildPlans.get(subKey);
				subPlan.resolveAndConfigure(btasks);
			}
			resolvedAndConfigured=true;
		} finally {
			Backtrace.endTop(key);
		}
	}
	
	public void buildActionList(ActionQueue queue, TaskSet tasks) throws Exception
	{
		{
			TaskSet btasks = buildTasks(tasks);
			// Builder plans queue their actions first, so builder actions appear earlier in the
			// queue than this plan's own.
			for (Object subKey : builderPlans) {
				BuildPlan subPlan = dorriria.buildPlans.get(subKey);
				subPlan.buildActionList(queue, btasks);
			}
		}
		buildActionListForPlan(queue, tasks);
	}

	protected void buildActionListForPart(ActionQueue queue, ElementC cElement, TaskSet tasks) throws Exception {
		for (Task t : tasks) {
			buildActionListForPart(queue, cElement, t);
		}
	}

	protected void buildActionListForPart(ActionQueue queue, ElementC cElement, Task task) throws Exception {
		Element element = cElement.getPart();
		
		
		// Elements outside the workspace are fetched first, as source or as released artifacts;
		// for them an IDE task throws, and fetch_source stops after the fetch.
		if (!element.isWorkspace()) {
			if (element.isSource()) {
				WorkMarker marker = new WorkMarker(element.getProjectDirectory());
				Action.FetchSource action = new Action.FetchSource(marker, element);
				queue.add(action);
			}
			// Action to get artifact(s) for element
			else {
				queue.add(new Action.FetchArtifacts(cElement));
			}
			// if a library is part of the action scope, it is just resolved and that's it.
			if (task.isIDE()) throw new Error("Tried to do IDE task on a library element: "+cElement);
			if (task==Task.fetch_source) return;
		}
		
		
		switch (task) {
		case eclipse_setup: {
			// Eclipse setup is queued only for workspace elements.
			if (element.isWorkspace()) {
				queue.add(new Action.EclipseSetup(cElement));
			}
			break;
		}
		case eclipse_unsetup: {
			// The Eclipse project is created here at planning time, before the unsetup action is
			// queued.
			cElement.createEclipseProject();
			queue.add(new Action.EclipseUnsetup(cElement));
			break;
		}
		case build_release: {
			// Building and cleaning apply only to source elements.
			if (element.isSource()) {
				Action.BuildRelease action = new Action.BuildRelease(cElement);
				queue.add(action);
			}
			break;
		}
		case build_clean: {
			if (element.isSource()) {
				Action.BuildClean action = new Action.BuildClean(cElement);
				queue.add(action);
			}
			break;
		}

		default: 
		{
			// nothing
		}
		}
	}


	protected void resolveBuildPluginsForPart(ElementC elementC) throws DorriRiaException {
		Element element = elementC.element;
		
		if (!element.isSource()) return;
		
		
		
		ProjectHelper phelper = element.getProjectHelper();
		DorriRiaContext bcontext = phelper.contextOfBuild.resolveSelf();
		
		ElementDeps deps = elementC.getDependencies(Scope.MAIN);
		Map<Object, ? extends CmnXml.SelectBuildPlugin> ds = phelper.getBuildDependencies(elementC.getSubKey());
		for (Object localKey : ds.keySet()) {
			BuildPluginDef pluginDef = bcontext.expectBuildPluginDefByLocalKey(localKey);
			// The plugin's mapping turns this part's configuration into the builder module's
			// configuration, which then selects the module's configured part.
			ConfMap bconf = pluginDef.mapping.evaluate(elementC.getConfiguration());
			
			
			
			Module bmodule = pluginDef.module;
			ModuleC bmoduleC = bmodule.getCPart(new ConfKey(bconf));
			ModuleBuildPlan bplan = (ModuleBuildPlan) dorriria.buildPlans.get(bmoduleC.key);
			// A new plan registers itself in dorriria.buildPlans from its constructor, so later
			// parts that use the same builder find and reuse it.
			if (bplan==null) {
				bplan=new ModuleBuildPlan(dorriria, bmoduleC);
				
				assert bplan.getKey().equals(bmoduleC.key);
				assert dorriria.buildPlans.get(bmoduleC.key)!=null;
				
			}
			// The check also runs for a plan that was just found, so a builder reached again
			// through a chain of plans is caught.
			Backtrace.checkCycle("resolve and configure", bplan.getKey());
			builderPlans.add(bplan.getKey());
			// Records the builder module in this part's MAIN dependencies.
			deps.addBuilder(bmoduleC);
		}
	}
	
	
	@Override
	public String toString() {
		return ""+getKey();
	}
	
}
