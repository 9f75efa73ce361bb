package dorriria.core;

import dorriria.api.IModuleWorkspaceProject;
import dorriria.api.common.Scope;
import dorriria.core.impl.Exclude;
import dorriria.core.impl.KeyE;
import dorriria.util.CollectionUtil;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** The dependencies of a module. Also contains the parent's dependencies */
public class ModuleDeps extends ElementDeps
{
	/** The dependencies of the parent scope, or null if the scope has no parent */
	public final ModuleDeps parent;
	/** The module to whom these dependencies belong */
	public final Module module;
	public final Scope scope;
	public final Exclude exclude;
	/** Group names for loading */
	private final Set<String> groups = new HashSet<String>();

	/**
	 * Keyed by dependency key, so adding a second dependency with the same key replaces the first.
	 * The LinkedHashMap keeps the first entry's original position.
	 */
	private final Map<KeyE,ModuleDep> elements = new LinkedHashMap<KeyE,ModuleDep>();
	private final Map<KeyE,CheckedInDep> checkedIns = new LinkedHashMap<KeyE,CheckedInDep>();
	private final Map<KeyE,SystemDep> systems = new LinkedHashMap<KeyE,SystemDep>();


	public ModuleDeps(ModuleC moduleC, Scope scope, ModuleDeps parent)
	{
		module = moduleC.element;
		this.scope = scope;
		this.parent = parent;

		this.exclude = moduleC.key.subkey.exclude;
		// The parent's groups are copied once, here. Groups the parent gains later are not seen by
		// this object.
		if (parent != null)
			this.groups.addAll(parent.groups);

		// Together these asserts require a parent exactly when the scope has a parent scope.
		assert scope.getParent() != null || parent == null;
		assert scope.getParent() == null || parent != null;
	}


	/** The load group names of this module, including those of the parent. */
	public Collection<String> getLoadGroups()
	{
		// Returns the live set, so a caller's changes alter this object.
		return groups;
	}

	public Iterable<ModuleDep> getModuleDeps()
	{
		// The parent's dependencies come first, then this level's, recursively up the whole parent
		// chain.
		if (parent == null)
			return elements.values();
		else
			return CollectionUtil.concat(parent.getModuleDeps(),elements.values());
	}


	public Iterable<CheckedInDep> getCheckedInDeps()
	{
		if (parent == null)
			return checkedIns.values();
		else
			return CollectionUtil.concat(parent.getCheckedInDeps(),checkedIns.values());
	}

	public Iterable<SystemDep> getSystemDeps()
	{
		if (parent == null)
			return systems.values();
		else
			return CollectionUtil.concat(parent.getSystemDeps(),systems.values());
	}

	public void addPart(ModuleDep dep)
	{
		if (dep.loadgroup != null)
			groups.add(dep.loadgroup);
		this.elements.put(dep.key,dep);
	}

	public void addCheckedIn(CheckedInDep dep)
	{
		this.checkedIns.put(dep.key,dep);
	}

	public void addSystem(SystemDep dep)
	{
		this.systems.put(dep.key,dep);
	}

	/**
	 * Covers only this level's builders, module deps and checked-in files. It ignores the parent
	 * and system deps.
	 */
	@Override
    public long lastModified()
    {
		// Stays Long.MIN_VALUE when there is nothing to check. A missing checked-in file
		// contributes 0, as File.lastModified returns.
		long r = Long.MIN_VALUE;

		for (ModuleC m : builders.values())
			r = Math.max(r, m.lastModification(Scope.MAIN));

		for (ModuleDep pd : elements.values())
			r = Math.max(r, pd.moduleC.lastModification(Scope.MAIN));

		for (CheckedInDep cid : checkedIns.values())
			r = Math.max(r, cid.getFile().lastModified());

		return r;
    }

	/** Get all module dependencies by key */
	public Map<KeyE,AbstractDep> getAll()
	{
		// Holds only this level's module deps. Checked-in, system and parent deps are not
		// included.
		Map<KeyE,AbstractDep> r = new HashMap<KeyE,AbstractDep>();
		r.putAll(elements);

		return r;
	}


	static abstract class AbstractDep
	{
		public final Scope scope;
		public final KeyE key;


		AbstractDep(Scope scope, KeyE key)
		{
			this.scope = scope;
			this.key = key;
		}
	}

	/** One dependency */
	public static class ModuleDep extends AbstractDep
	{
		public final ModuleC moduleC;
		/** true if this dependency is subsumed by another module */
		public final boolean subsumed;
		/** group where this dependency is defined, null if none */
		public final String loadgroup;

		public ModuleDep(Scope scope, ModuleC cElement, boolean subsumed, String loadgroup)
		{
			// The key comes from the module, so two deps on one module collide in the maps above.
			super(scope,cElement.getPart().key);
			this.moduleC = cElement;
			this.subsumed = subsumed;
			this.loadgroup = loadgroup;
		}

		/** The dependencies for this element. */
		public ModuleDeps getDependencies()
		{
			return moduleC.getDependencies(Scope.MAIN);
		}

		public ModuleRelease getRelease(String artifact)
        {
	        return moduleC.getRelease(artifact);
        }

		public boolean isWorkspace()
		{
			if (moduleC.eclipse != null)
				return true;

			return false;
		}



		@Override
        public String toString()
        {
	        return "subsumed="+subsumed+" "+moduleC;
        }
	}

	/**
	 * This is an inner class, so each instance needs an enclosing ModuleDeps; getFile reads its
	 * module.
	 */
	public class CheckedInDep extends AbstractDep
	{
		String type;

		public CheckedInDep(Scope scope, String name, String type)
        {
	        super(scope,KeyE.newUnversioned("checkedin",null,name));
	        this.type = type;
        }

		File getFile()
		{
			// Resolves to <projectDir>/checkedin/<name>; for a name "a.jar" that is
			// checkedin/a.jar.
			File dir = new File(module.getProjectDirectory(),"checkedin");
			return new File(dir,key.name);
		}
	}

	public class SystemDep extends AbstractDep
	{
        public SystemDep(Scope scope, String name, String tag)
        {
            super(scope, KeyE.newTagged(null, "system", "system", name, tag));
        }

        public String name()
        {
            return key.name;
        }

		public File getFile(String artifactType)
		{
			// Only the "java.jdk.tools" system dep for "java_classes.jar" resolves, and only when
			// that setting is set. Every other case returns null.
			if ("java_classes.jar".equals(artifactType) && "java.jdk.tools".equals(name()))
			{
				String prop = module.dorriria.getSettingProp("java.jdk.tools");
				if (prop != null)
					return new File(prop);
			}

			return null;
        }
	}


	/** Decides which dependencies are used and which are followed */
	public static abstract class RecurseRule
	{
		protected final static RecurseRule DEFAULT_CONT = new RecurseRule()
		{
			@Override
			public boolean ignore(ModuleDep md)
			{
				// Deps that are subsumed or belong to a load group are neither gathered nor
				// walked.
				if (md.subsumed)
					return true;
				if (md.loadgroup != null)
					return true;
				return false;
			}
		};

		/** If true, means to stop, don't iterate through its dependencies */
		public boolean ignore(ModuleDep md) { return false; }
		/** Use this for further processing */
		public boolean use(ModuleDep md) { return true; }
	}

	public static abstract class Gatherer
	{
		Gatherer() { }


		/**
		 * Applies below the first level only; the first level uses the rule passed to
		 * doDeepGather.
		 */
		private RecurseRule continueRule = RecurseRule.DEFAULT_CONT;

		/** Set continue rule for all levels after the initial call. */
		public void setContinueRule(RecurseRule continueRule)
        {
	        this.continueRule = continueRule;
        }



		/** if true, then the build dependencies are followed */
		public abstract boolean isBuild();

		public abstract void add(ModuleDep dep);

		public abstract void add(SystemDep dep);

		public abstract void add(CheckedInDep dep);

	}



	/** Deeply gather release directories */
	public static class GathererOfReleases extends Gatherer
	{
		public final Set<ElementRelease> releases = new LinkedHashSet<ElementRelease>();

		@Override
        public void add(ModuleDep dep)
		{
			releases.addAll(dep.moduleC.getReleases().values());
        }

		@Override
        public void add(SystemDep dep)
        {
			// ignore
        }

		@Override
        public void add(CheckedInDep dep)
        {
			// ignore
        }

		@Override
        public boolean isBuild()
        {
            return false;
        }
	}


	/** Gather the referenced workspace projects */
	public static class GathererOfWSProjects extends Gatherer
	{
		public final Set<IModuleWorkspaceProject> projects = new LinkedHashSet<IModuleWorkspaceProject>();

		@Override
        public void add(ModuleDep dep)
        {
			ModuleWorkspaceProject wp = dep.moduleC.getWorkspaceProject();
			if (wp != null)
				projects.add(wp);
        }

		@Override
        public void add(SystemDep dep)
        {
			// ignore
        }

		@Override
        public void add(CheckedInDep dep)
        {
			// ignore
        }

		@Override
        public boolean isBuild()
        {
            return true;
        }

	}


	/** Gather files from the specified artifact types */
	public static class GathererOfFiles extends Gatherer
	{
		/** The artifact types whose files are gathered */
		public final String[] artifactTypes;
		/** The found files */
		public final Set<File> files = new LinkedHashSet<File>();
		/** Whether to gather build dependencies as well */
		private final boolean build;

		public GathererOfFiles(boolean build, String... artifactTypes)
        {
	        this.build = build;
	        this.artifactTypes = artifactTypes;
        }


		@Override
        public boolean isBuild()
        {
            return build;
        }

		/** Adds the matching artifacts to this dependency. Call this for artifacts in order of their dependencies! */
		@Override
		public void add(ModuleDep dep)
		{
			for (String at : artifactTypes)
				add(dep.getRelease(at));
		}

		public void add(ModuleRelease mr)
		{
			if (mr != null)
				files.addAll(mr.getArtifacts());
		}

		@Override
        public void add(SystemDep dep)
        {
			for (String at : artifactTypes)
			{
				File f = dep.getFile(at);
				if (f != null && f.exists())
					files.add(f);
			}

        }

		@Override
        public void add(CheckedInDep dep)
        {
			for (String at : artifactTypes)
			{
				if (at.equals(dep.type))
					files.add(dep.getFile());
			}
        }
	}



	/** Deeply gather. The given rule applies to this level, the gatherer's continue rule to all deeper levels. */
	public void doDeepGather(Gatherer gatherer, final RecurseRule rule)
	{
		// System and checked-in deps, including the parent's, are handed over before any module
		// dep.
		for (SystemDep sd : getSystemDeps())
			gatherer.add(sd);

		for (CheckedInDep cd : getCheckedInDeps())
			gatherer.add(cd);

		for (ModuleDep md : getModuleDeps())
		{
			// Don't walk any deps that should be excluded if not build dependency.
			if ((gatherer.isBuild() || (!exclude.match(md.key))) && (!rule.ignore(md)))
			{
				if (rule.use(md))
					gatherer.add(md);
				// Deeper levels always follow the MAIN scope dependencies.
				md.getDependencies().doDeepGather(gatherer,gatherer.continueRule);
			}
		}
	}


}
