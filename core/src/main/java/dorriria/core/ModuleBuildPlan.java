/*
 * Builds a graph of modules rooted at a synthetic selection node, resolves it for a task set,
 * gives every node a configuration, and then plans build actions from it. addModule attaches the
 * selected modules to the root. resolveAndConfigureDependencies walks outgoing edges, reading each
 * module's declared dependencies and creating one node per key. configure then assigns
 * configuration maps in dependency order and records per-scope dependency lists. resolveBuilders
 * and buildActionListForPlan walk the same edges afterwards and read the confNode and moduleC
 * values that configure set. The task sets already handled are accumulated so that repeated calls
 * can return early.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.base.Backtrace;
import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfExpr;
import dorriria.core.conf.ConfMap;
import dorriria.core.conf.ConfMapping;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.Exclude;
import dorriria.core.impl.KeyE;
import dorriria.core.impl.Task;
import dorriria.core.impl.TaskSet;
import dorriria.xml.ModXml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plan for building several modules.
 */
@SuppressWarnings("rawtypes")
public class ModuleBuildPlan extends BuildPlan {
	/**
	 * One node per module key, so a module reached by several paths shares a single node and
	 * collects all of its incoming edges.
	 */
	private final Map<KeyE, Node> nodes;
	/**
	 * The root carries no module; its outgoing edges are the selected modules.
	 */
	private final SelectionNode initialNode;
	final Exclude excludeDeep;
	private ConfMap groupConfs;
	/**
	 * Union of every task set resolved so far.
	 */
	private TaskSet resolvedFor;

	public ModuleBuildPlan(DorriRia dorriria, Object key, Exclude excludeDeep) {
		super(dorriria, key);
		this.nodes = new HashMap<KeyE, Node>();
		this.initialNode = new SelectionNode();
		// The root is stored in nodes so that configure visits it; having no incoming edges, it is
		// configurable on the first pass.
		this.nodes.put(initialNode.key, initialNode);
		this.excludeDeep = excludeDeep;
		this.groupConfs = ConfMap.EMPTY;
		this.resolvedFor = TaskSet.NONE;
	}

	public ModuleBuildPlan(DorriRia dorriria, ElementC<Module> cmodule) {
		this(dorriria, cmodule, Exclude.NONE);
	}

	public ModuleBuildPlan(DorriRia dorriria, ElementC<Module> cmodule, Exclude excludes) {
		this(dorriria, cmodule.key, excludes);
		addModule(cmodule.element, cmodule.getConfiguration(), Exclude.NONE);
	}

	public void addModule(Module m, ConfMap confs, Exclude exclude) {
		// Reuses or creates the node, binds the module and merges the exclude into the node's
		// accumulated excludes.
		ModuleNode mnode = addNode(m, exclude);
		ConfMapping mapping = DorriRiaUtil.newMapping(confs);
		// The root edge is in MAIN scope, is not subsumed and has no loadgroup, and its mapping
		// turns confs into the map that configure pushes to the module. Edges are keyed by module
		// key, so adding the same module again replaces its earlier edge.
		initialNode.addOutgoing(new Outgoing(m.key, mnode, ConfExpr.TRUE, Scope.MAIN, mapping, false, null));
	}

	public void setGroupConfs(ConfMap groupConfs) {
		this.groupConfs = groupConfs;
	}

	/**
	 * Convenience method that returns the selected module for plans with a single
	 * module selection
	 */

	public Module expectModule() {
		// Delegates to expectLoneCPart, so it shares the exactly-one rule.
		return expectLoneCPart().element;
	}

	/**
	 * Convenience method that returns the selected module for plans with a single
	 * module selection
	 */
	@SuppressWarnings("unchecked")
	public ModuleC expectLoneCPart() {
		// Only MAIN-scope root edges count, and moduleC is filled in by configure, so this is
		// meant for a plan that has already been resolved.
		Collection<ModuleC> cElements = getPrimaryModules();
		// Throws an Error rather than an DorriRiaException when the plan does not hold exactly one
		// main-scope module.
		if (cElements.size() != 1)
			throw new Error("Expected single module, got '" + cElements.size() + ". Is plan ModuleSelection?");
		return cElements.iterator().next();
	}

	public Collection<ModuleC> getPrimaryModules() {
		Map<KeyE, Outgoing> outgoings = initialNode.outgoing;
		List<ModuleC> result = new ArrayList<ModuleC>(outgoings.size());
		for (KeyE ekey : outgoings.keySet()) {
			Outgoing o = outgoings.get(ekey);
			if (o.scope == Scope.MAIN)
				result.add(o.node.moduleC);
		}
		return result;
	}

	private ModuleNode addNode(Module p, Exclude exclude) {
		// Lookup-or-create followed by binding the module to the node.
		ModuleNode node = addNode(p.key);
		node.set(p, exclude);
		return node;
	}

	private ModuleNode addNode(KeyE key) {
		// Returns the existing node when the key is already present, so a dependency seen twice
		// maps to one node.
		ModuleNode node = (ModuleNode) this.nodes.get(key);
		if (node == null) {
			node = new ModuleNode(key);
			nodes.put(node.key, node);
		}
		return node;
	}

	@Override
	public void resolveAndConfigureDependencies(TaskSet tasks) throws DorriRiaException {
		// Skips the work when every requested task was already resolved; the union is recorded
		// before resolving starts.
		if (resolvedFor.includes(tasks))
			return;
		resolvedFor = resolvedFor.combine(tasks);
		initialNode.resolveDependencies(tasks);
		configure();
	}

	protected Collection<ElementC> gatherReleases() {
		// Collects the configured part of every module node in the graph, not only the primary
		// ones.
		Collection<ElementC> result = new HashSet<ElementC>();
		for (Node n : nodes.values()) {
			if (n instanceof ModuleNode) {
				ModuleNode mn = (ModuleNode) n;
				result.add(mn.moduleC);
			}
		}
		return result;
	}

	@Override
	protected void resolveBuilders(TaskSet tasks) throws DorriRiaException {
		initialNode.resolveBuilders(tasks);
	}

	private void configure() throws DorriRiaException {
		// A working copy, so that removing handled nodes leaves the plan's map intact.
		Set<Node> nodes = new HashSet(this.nodes.values());
		LinkedList<Node> reverseOrder = new LinkedList<Node>();
		int sizeBefore, sizeAfter;
		do {
			sizeBefore = nodes.size();
			for (Iterator<Node> iterator = nodes.iterator(); iterator.hasNext();) {
				Node n = iterator.next();
				// Nodes that were never bound to a module are dropped without being configured.
				if (n.ignore()) {
					iterator.remove();
					continue;
				}
				// A node is ready once all of its incoming nodes have a confNode. For root→A→B the
				// passes configure root, then A, then B, and reverseOrder ends up as B, A, root.
				if (n.isConfigurable()) {
					Backtrace.start("configure module", n.key);
					try {
						n.configure();
					} finally {
						Backtrace.end(n.key);
					}
					iterator.remove();
					reverseOrder.addFirst(n);
					// Restarts the scan after each configured node, so one pass configures at most
					// one node and the size check can detect a stall.
					break;
				}
			}
			sizeAfter = nodes.size();
			if (sizeAfter == 0) {
				// Reverse order sets the dependency lists of dependencies before those of the
				// modules that use them.
				for (Node n : reverseOrder) {
					if (n instanceof ModuleNode) {
						ModuleNode mn = (ModuleNode) n;
						mn.setDependencies();
					}
				}
				return;
			}
		} while (sizeAfter != sizeBefore);
		// Reached when a full pass removed nothing, meaning that every remaining node waits on an
		// unconfigured incoming node.
		throw DorriRiaException.newConfProblem("Could not configure due to cyclical dependency: " + nodes);
	}

	@Override
	protected void buildActionListForPlan(ActionQueue queue, TaskSet tasks) throws Exception {
		initialNode.buildActionList(queue, tasks);
	}

	/**
	 * Edge from a node to one dependency node, holding the dependency key, scope, configuration
	 * condition, configuration mapping and resolution details.
	 */
	private class Outgoing {

		final KeyE dkey;
		final ModuleNode node;
		final ConfExpr confs;
		final Scope scope;
		final ConfMapping mapping;
		final boolean subsumed;
		final String loadgroup;
		final String source;
		final Exclude exclude;

		Outgoing(KeyE dkey, ModuleNode node, ConfExpr confs, Scope scope, ConfMapping mapping, boolean subsumed, String loadgroup) {
			// Used for root edges, where the node is already bound; source and exclude are null.
			this(dkey, node, confs, scope, mapping, subsumed, loadgroup, null, null);
			assert (node.module != null);
		}

		Outgoing(KeyE dkey, ModuleNode node, ConfExpr confs, Scope scope, ConfMapping mapping, boolean subsumed, String loadgroup, String source, Exclude exclude) {
			this.dkey = dkey;
			this.node = node;
			this.confs = confs;
			this.scope = scope;
			this.mapping = mapping;
			this.subsumed = subsumed;
			this.loadgroup = loadgroup;
			this.source = source;
			this.exclude = exclude;
		}

		void resolve(Module from) throws DorriRiaException {
			// Loads the module only while the node is unbound, so the first edge that reaches it
			// supplies the source and the exclude.
			if (node.module == null) {
				Module dmodule = from.context.resolveModule(source, dkey);
				node.set(dmodule, exclude);
			}
		}

		void resolveDependencies(TaskSet tasks) throws DorriRiaException {
			node.resolveDependencies(tasks);
		}

	}

	/**
	 * Fixed key for the root node.
	 */
	private final static KeyE INITNODE_KEY = KeyE.newUnversioned(null, "-system-", "-dummy-");

	private class SelectionNode extends Node {
		SelectionNode() {
			super(INITNODE_KEY);
		}

		/**
		 * The root applies no scope or skip filtering and resolves every selected module.
		 */
		public void resolveDependencies(TaskSet tasks) throws DorriRiaException {
			for (Outgoing o : this.outgoing.values()) {
				o.resolveDependencies(tasks);
			}
		}
	}

	/**
	 * processed guards the one-time reading of the declaration, resolvedFor holds this node's task
	 * coverage, and moduleC stays null until configure runs.
	 */
	private class ModuleNode extends Node {
		private Module module;
		private boolean processed;
		private Exclude exclude;
		private TaskSet resolvedFor;
		private ModuleC moduleC;

		public ModuleNode(KeyE key) {
			super(key);
			this.processed = false;
			this.exclude = Exclude.NONE;
			this.resolvedFor = TaskSet.NONE;
			this.moduleC = null;
		}

		void set(Module module, Exclude exclude) {
			// A node keeps the same module once bound, while its excludes accumulate across calls.
			if (this.module != null)
				assert this.module == module;
			this.module = module;
			this.exclude = Exclude.combine(this.exclude, exclude);
		}

		@Override
		protected boolean skipDependency(Outgoing o) {
			return skipDependency(o.dkey, o.subsumed);
		}

		private boolean skipDependency(KeyE dkey, boolean subsumed) {
			// Source modules keep every dependency. Otherwise a dependency is skipped when it is
			// subsumed, or matched by this node's exclude or by the plan's excludeDeep.
			if (module.isSource())
				return false;
			if (subsumed)
				return true;
			if (this.exclude.match(dkey))
				return true;
			if (ModuleBuildPlan.this.excludeDeep.match(dkey))
				return true;
			return false;
		}

		private void resolveContextAndProcessDependencies() throws DorriRiaException {
			if (this.processed)
				return;
			// Marked before reading, so a cycle that leads back here does not process the
			// declaration twice.
			this.processed = true;
			DorriRiaContext context = this.module.context.resolveSelf();
			Backtrace.start("process dependencies", context);
			try {
				Iterable<ModXml.Dependency> deps = this.module.getDependenciesXml();
				for (ModXml.Dependency d : deps) {
					String source = d.source;
					// These entries are skipped here; system dependencies are taken from the
					// declaration's systems list in setDependencies.
					if ("system".equals(source))
						continue;
					KeyE dkey = context.newModuleKeyE(d);
					Scope dscope = DorriRiaUtil.getScope(d.scope, Scope.MAIN);
					ConfExpr dconfs = DorriRiaUtil.parseConfExpr(d.conf);
					Exclude dexcludes = Exclude.newExclude(d.excludes);
					Backtrace.start("process dependency", dkey);
					try {
						// The node may stay unbound if its edge is never resolved, for example
						// when it is out of scope, and then configure ignores it.
						ModuleNode dnode = addNode(dkey);
						ConfMapping dmapping = DorriRiaUtil.parseMapping(d.confMapping, ConfMapping.EMPTY);
						addOutgoing(new Outgoing(dkey, dnode, dconfs, dscope, dmapping, d.subsumed, d.loadgroup, source, dexcludes));
					} finally {
						Backtrace.end(dkey);
					}
				}
			} finally {
				Backtrace.end(context);
			}
		}

		void resolveDependencies(TaskSet tasks) throws DorriRiaException {
			// Updating resolvedFor before recursing also ends recursion around dependency cycles.
			if (this.resolvedFor.includes(tasks))
				return;
			this.resolvedFor = this.resolvedFor.combine(tasks);

			resolveContextAndProcessDependencies();

			Scope scope = tasks.getScope();
			Backtrace.start("resolve dependencies", module.context);
			try {
				report.startResolve(this.module.context, "module dependencies");
				// Direct dependencies are resolved first inside the report bracket, and only then
				// visited recursively.
				List<Outgoing> resolved = new ArrayList<Outgoing>(this.outgoing.size());
				for (Outgoing o : this.outgoing.values()) {
					if (!scope.includes(o.scope))
						continue;
					if (skipDependency(o))
						continue;
					o.resolve(this.module);
					resolved.add(o);
				}
				report.endResolve();
				for (Outgoing o : resolved)
					o.resolveDependencies(tasks);
			} finally {
				Backtrace.end(module.context);
			}
		}

		@Override
		public boolean ignore() {
			// True only for nodes that never received a module.
			if (this.module == null)
				return true;
			return false;
		}

		@Override
		void configure() throws DorriRiaException {
			super.configure();
			report.configure(module.key, confNode);
			// The configured part is selected by this node's configuration together with its
			// accumulated excludes.
			this.moduleC = module.getCPart(new ConfKey(confNode, exclude));
		}

		public void setDependencies() throws DorriRiaException {
			// The scope comes from the combined task sets this node was resolved for.
			setDependencies(resolvedFor.getScope());
		}

		public void setDependencies(Scope scope) throws DorriRiaException {
			// Already set for this scope. Otherwise the parent scope is built first so its
			// ModuleDeps can be passed to the new one.
			if (moduleC.getDependencies(scope) != null)
				return;
			Scope pscope = scope.getParent();
			ModuleDeps pdeps = null;
			if (pscope != null) {
				setDependencies(pscope);
				pdeps = moduleC.getDependencies(pscope);
			}
			ModuleDeps deps = new ModuleDeps(moduleC, scope, pdeps);
			setDependencies(scope, deps);

			moduleC.setDependencies(scope, deps);
		}

		private void setDependencies(Scope scope, ModuleDeps deps) throws DorriRiaException {
			Backtrace.start("setup dependencies", module.context);
			try {
				for (Outgoing o : this.outgoing.values()) {
					// Requires an exact scope match, because dependencies of the parent scope live
					// in the parent ModuleDeps.
					if (o.scope != scope || !o.confs.evaluate(confNode))
						continue;
					if (skipDependency(o))
						continue;

					deps.addPart(new ModuleDeps.ModuleDep(o.scope, o.node.moduleC, o.subsumed, o.loadgroup));
				}
				// Checked-in and system entries default to MAIN scope and are kept only when their
				// conf expression holds for this node.
				for (ModXml.CheckedIn checkedIn : module.getDeclaration().dependencies.checkedIns) {
					Scope dscope = DorriRiaUtil.getScope(checkedIn.scope, Scope.MAIN);
					if (scope != dscope || !DorriRiaUtil.evaluateExpr(checkedIn.conf, confNode))
						continue;
					deps.addCheckedIn(deps.new CheckedInDep(dscope, checkedIn.name, checkedIn.type));
				}
				for (ModXml.System system : module.getDeclaration().dependencies.systems) {
					Scope dscope = DorriRiaUtil.getScope(system.scope, Scope.MAIN);
					if (scope != dscope || !DorriRiaUtil.evaluateExpr(system.conf, confNode))
						continue;
					deps.addSystem(deps.new SystemDep(dscope, system.name, system.tag));
				}
			} finally {
				Backtrace.end(module.context);
			}
		}

		@Override
		void resolveBuilders(TaskSet tasks) throws DorriRiaException {
			// This module's build plugins are resolved before recursing into its dependencies.
			resolveBuildPluginsForPart(moduleC);
			super.resolveBuilders(tasks);
		}

		@Override
		public void buildActionListForNode(ActionQueue queue, TaskSet tasks) throws Exception {
			buildActionListForPart(queue, moduleC, tasks);
		}
	}

	/**
	 * incoming is keyed by the source node's key; incomingConfs holds the mapped configurations
	 * pushed by configured parents; confNode stays null until configure.
	 */
	private abstract class Node {

		final KeyE key;
		final Map<KeyE, Node> incoming;
		final Map<KeyE, ConfMap> incomingConfs;
		final Map<KeyE, Outgoing> outgoing;
		ConfMap confNode;

		Node(KeyE key) {
			this.key = key;
			this.incoming = new HashMap<KeyE, Node>();
			this.incomingConfs = new HashMap<KeyE, ConfMap>();
			this.outgoing = new HashMap<KeyE, Outgoing>();
			this.confNode = null;
		}

		public boolean ignore() {
			return false;
		}

		protected boolean skipDependency(Outgoing o) {
			return false;
		}

		private KeyE key() {
			return key;
		}

		public void addOutgoing(Outgoing outgoing) {
			this.outgoing.put(outgoing.dkey, outgoing);
			// The reverse link makes the target wait for this node in configure.
			outgoing.node.incoming.put(key(), this);
		}

		void resolveBuilders(TaskSet tasks) throws DorriRiaException {
			Backtrace.start("resolve builders", key);
			try {
				Scope scope = tasks.getScope();
				for (Outgoing o : outgoing.values()) {
					if (!scope.includes(o.scope))
						continue;
					if (!o.confs.evaluate(confNode))
						continue;
					if (skipDependency(o))
						continue;
					o.node.resolveBuilders(tasks);
				}
			} finally {
				Backtrace.end(key);
			}
		}

		boolean isConfigured() {
			if (this.confNode != null)
				return true;
			return false;
		}

		boolean isConfigurable() {
			// Waits on every incoming node, even one whose edge condition later evaluates to
			// false.
			for (Node node : incoming.values())
				if (!node.isConfigured()) {
					return false;
				}
			return true;
		}

		void configure() throws DorriRiaException {
			ConfMap.Builder builder = new ConfMap.Builder();
			// Merges every configuration pushed to this node; source modules also receive the
			// plan's group confs.
			for (ConfMap confs : this.incomingConfs.values()) {
				builder.addAll(confs);
			}
			if (this instanceof ModuleNode) {
				Module nodeModule = ((ModuleNode) this).module;
				if (nodeModule.isSource())
					builder.addAll(groupConfs);
			}
			this.confNode = builder.build();
			// Passes the mapped configuration only along edges whose condition holds under this
			// node's confNode.
			for (Outgoing o : this.outgoing.values()) {
				if (o.confs.evaluate(this.confNode)) {
					ConfMap out = o.mapping.evaluate(confNode);
					o.node.incomingConfs.put(key(), out);
				}
			}
		}

		private TaskSet requiredTasks(ElementC elementC, TaskSet tasks) {
			// For elements that are not workspace elements, eclipse_setup becomes build_release
			// and eclipse_unsetup becomes build_clean.
			if (!elementC.element.isWorkspace()) {
				tasks = tasks.replace(Task.eclipse_unsetup, Task.build_clean);
				tasks = tasks.replace(Task.eclipse_setup, Task.build_release);
			}
			return tasks;
		}

		public void buildActionListForNode(ActionQueue queue, TaskSet tasks) throws Exception {
			// do nothing
		}

		public void buildActionList(ActionQueue queue, TaskSet tasks) throws Exception {
			Backtrace.start("plan", key);
			try {
				Scope scope = tasks.getScope();
				// Dependencies are queued before this node's own actions, each with its own
				// remapped tasks, while this node uses the tasks it was given.
				for (Outgoing o : outgoing.values()) {
					if (!scope.includes(o.scope))
						continue;
					if (!o.confs.evaluate(this.confNode))
						continue;
					if (skipDependency(o))
						continue;
					ModuleC moduleC = o.node.moduleC;
					TaskSet nodeTasks = requiredTasks(moduleC, tasks);
					o.node.buildActionList(queue, nodeTasks);
				}
				buildActionListForNode(queue, tasks);
			} finally {
				Backtrace.end(key);
			}
		}

		@Override
		public String toString() {
			// Shows the key with its configuration, or a marker while the node is still
			// unconfigured.
			return key + " " + (confNode == null ? "[unconfigured]" : confNode);
		}
	}

}
