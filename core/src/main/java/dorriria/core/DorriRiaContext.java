/*
 * Holds one configuration scope, either builtin or owned by an element's main or build XML: its
 * repositories and build plugin definitions, inherited from parent contexts through
 * prototype-linked PObjects. resolveSelf fills a main or build context by first adding the
 * DorriRia instance's own context as a parent, then registering the XML's repositories, then
 * resolving every `using` entry's context and adding those as further parents. newElementKey turns
 * an XML selection into a full key, filling universe, org and version from repository defaults or
 * from the owning element's key. resolveElement caches lookups per source and key, pinning moving
 * versions to a fixed revision or to a workspace element. Upstream revisions are read lazily from,
 * and written back to, a JSON file in the element's meta directory.
 */
package dorriria.core;

import static dorriria.core.impl.DorriRiaUtil.asVersion;
import static dorriria.core.impl.DorriRiaUtil.elementType2buildXmlName;
import static dorriria.core.impl.DorriRiaUtil.elementType2xmlName;
import static dorriria.core.impl.DorriRiaUtil.parseMapping;
import static dorriria.util.FileUtil.removeSuffix;
import static dorriria.util.JSONUtil.readMap;
import static dorriria.util.JSONUtil.writeObject;
import static dorriria.util.ObjectUtil.areEqual;
import static dorriria.util.ObjectUtil.coalesce;
import static dorriria.util.ObjectUtil.hashOf;

import dorriria.api.common.ElementType;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.base.Backtrace;
import dorriria.base.DorriRiaException;
import dorriria.core.conf.ConfMap;
import dorriria.core.conf.ConfMapping;
import dorriria.core.impl.KeyC;
import dorriria.core.impl.KeyE;
import dorriria.core.impl.Version;
import dorriria.core.util.PObject;
import dorriria.util.tuple.Pair;
import dorriria.xml.CmnXml;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DorriRiaContext
{
	/**
	 * Indexes into pobjs; SIZE is the number of inherited tables.
	 */
	private static final int	REPOSITORIES	= 0;
	private static final int	BUILDERS		= 1;
	private static final int	SIZE			= 2;

	/**
	 * Keyed by the build dependency's map key and never inherited, unlike the id-keyed table in
	 * pobjs[BUILDERS].
	 */
	private Map<Object,BuildPluginDef> localBuildPluginDefMap = new HashMap<Object,BuildPluginDef>(0);

	/**
	 * One table per index; a lookup that misses here falls back to the prototypes attached by
	 * addParents.
	 */
	private final PObject[] pobjs = new PObject[SIZE];

	/**
	 * Set to the same DorriRia object as the dorriria field by the private constructor.
	 */
	final ElementResolver	resolver;
	final DorriRia			dorriria;
	public final Element	element;
	final Type				type;

	private List<DorriRiaContext>	parents;
	private boolean				inited;

	/**
	 * Per-context cache of resolveElement results, keyed by the source name together with the
	 * requested key.
	 */
	private Map<Pair<String,KeyE>,Element>	resolvedElements;

	/**
	 * Null until getUpstreamRevisions or updateUpstreamRevisions first sets it.
	 */
	private Map<String, String>	upstreamRevisions;

	enum Type
	{
		builtin, main, build
	}

	/**
	 * Every context starts with empty, unlinked tables, no parents and inited false.
	 */
	private DorriRiaContext(
			final DorriRia dorriria,
			final Element element,
			final Type type)
	{
		for(int i = 0; i < SIZE; i++)
		{
			this.pobjs[i] = new PObject();
		}
		this.parents = new LinkedList<DorriRiaContext>();
		this.inited = false;
		this.resolvedElements = new HashMap<Pair<String,KeyE>,Element>();

		this.resolver = dorriria;
		this.dorriria = dorriria;
		this.element = element;
		this.type = type;
	}

	public DorriRiaContext(
			final DorriRia dorriria)
	{
		// The builtin context has no element, so name, filename and toString take their builtin
		// branches.
		this(dorriria, null, Type.builtin);
	}

	public DorriRiaContext(final Element element, Type type)
	{
		this(element.dorriria, element, type);
	}

	/**
	 * Empty for the builtin context, otherwise the element's text and a newline.
	 */
	public String getExceptionPreface()
	{
		return this.element==null?"":(this.element.toString()+"\n");
	}

	public boolean isInited()
	{
		return this.inited;
	}

	public void init()
	{
		this.inited = true;
	}

	/**
	 * For each table index the parents' tables are collected in argument order and attached as
	 * prototypes, so a second call extends the chain rather than replacing it. inited becomes true
	 * even for an empty argument list.
	 */
	public void addParents(DorriRiaContext... parentContexts)
	{
		for(DorriRiaContext p : parentContexts)
		{
			this.parents.add(p);
		}

		for(int i = 0; i < SIZE; i++)
		{
			PObject[] prototypes = new PObject[parentContexts.length];
			int j = 0;
			for(DorriRiaContext p : parentContexts)
			{
				prototypes[j] = p.pobjs[i];
				j++;
			}
			this.pobjs[i].addPrototypes(prototypes);
		}
		this.inited = true;
	}

	@SuppressWarnings("unchecked")
	public BuildPluginDef getBuildPluginDefById(final String id)
	{
		// Searches this context and then its prototypes; null when no scope defines the id.
		return (BuildPluginDef)this.pobjs[BUILDERS].get(id);
	}

	/**
	 * With a null id the plugin is reachable only through its local key, not by refid lookups from
	 * this or child contexts.
	 */
	public void addBuildPluginDef(Object localKey, String id, BuildPluginDef value)
	{
		if(id!=null)
		{
			this.pobjs[BUILDERS].put(id, value);
		}
		this.localBuildPluginDefMap.put(localKey, value);
	}

	public BuildPluginDef expectBuildPluginDefById(final String id) throws DorriRiaException
	{
		BuildPluginDef r = getBuildPluginDefById(id);
		if(r==null)
		{
			// A missing id is a configuration problem reported to the user.
			throw DorriRiaException.newConfProblem("No such build plugin in scope: "+id);
		}
		return r;
	}


	public BuildPluginDef expectBuildPluginDefByLocalKey(final Object localKey) throws DorriRiaException
	{
		BuildPluginDef r = this.localBuildPluginDefMap.get(localKey);
		if(r==null)
		{
			// A missing local key is an internal inconsistency, hence an Error rather than a
			// configuration problem.
			throw new Error("Build plugin not registered: "+localKey);
		}
		return r;
	}

	@SuppressWarnings("unchecked")
	public RepositoryRef getRepository(final String key)
	{
		// Null when neither this context nor any parent defines the name.
		return (RepositoryRef)this.pobjs[REPOSITORIES].get(key);
	}

	public void addRepository(final RepositoryRef value)
	{
		this.pobjs[REPOSITORIES].put(value.name, value);
	}

	private RepositoryRef addRepository(
			String name,
			final IRepository repository,
			String defaultOrg)
	{
		// The repository is captured here and always returned as is.
		RepositoryRef repoRef = new RepositoryRef(this, name, defaultOrg)
		{
			@SuppressWarnings("synthetic-access")
			@Override
			protected IRepository locateRepository()
			{
				return repository;
			}
		};
		addRepository(repoRef);
		return repoRef;
	}

	public RepositoryRef addLocalRepository(final IRepository repository, String defaultOrg)
	{
		// The name "local" is reserved for this method; addNamedRepository rejects it.
		return addRepository("local", repository, defaultOrg);
	}

	public RepositoryRef addNamedRepository(String name, final IRepository repository, String defaultOrg)
			throws DorriRiaException
	{
		if("local".equals(name))
		{
			throw DorriRiaException.newConfProblem("Cannot name a repository 'local'");
		}
		return addRepository(name, repository, defaultOrg);
	}


	//TODO repo def could change (particularly org) after resolution
	public void addRepository(final CmnXml.Repository repoXml) throws DorriRiaException
	{
		// validate returns null for a valid definition and a message otherwise.
		final String msg = repoXml.validate();
		if(msg!=null)
		{
			throw DorriRiaException.newConfProblem("Invalid repository definition: "+msg);
		}

		if(repoXml.ref!=null)
		{
			final RepositoryRef prototype = this.getRepository(repoXml.ref);
			if(prototype==null)
			{
				throw DorriRiaException.newConfProblem("No such repository in scope: "+repoXml.ref);
			}
			// A ref-based repository locates its IRepository through the prototype each time, and
			// its org and version are combined with the prototype's through coalesce.
			final RepositoryRef instance = new RepositoryRef(this, repoXml.name)
			{
				@SuppressWarnings("synthetic-access")
				@Override
				protected IRepository locateRepository() throws DorriRiaException
				{
					return prototype.locateRepository();
				}
			};
			instance.setDefaultOrg(coalesce(repoXml.org, prototype.getDefaultOrg()));
			instance.setDefaultVersion(coalesce(asVersion(repoXml), prototype.getDefaultVersion()));
			this.addRepository(instance);
		}
		else
		{
			// Without a ref the repository is obtained from DorriRia by type and URL, and the name
			// "local" is refused.
			final IRepository repo = this.dorriria.getRepository(repoXml.type, repoXml.url);
			this.addNamedRepository(repoXml.name, repo, repoXml.org);
		}
	}

	public RepositoryRef lookupRepository(final String source) throws DorriRiaException
	{
		// Callers treat null as the system source, which has no repository.
		if("system".equals(source))
		{
			return null;
		}

		RepositoryRef repo = this.getRepository(source);
		if(repo==null)
		{
			// Before init a miss is an internal Error; after init it is a configuration problem.
			if(isInited())
			{
				throw DorriRiaException.newConfProblem("Bad source, no repository defined in scope '"+this+"'"+
						"for '"+source+"'");
			}
			else
			{
				throw new Error("!"+this+" "+source);
			}
		}
		return repo;
	}

	/**
	 * Used only to label Backtrace frames and report entries.
	 */
	private String name()
	{
		switch(this.type)
		{
			case main:
				return this.element.elementName();
			case build:
				return this.element.builderName();
			default:
				return "builtin";
		}
	}

	public DorriRiaContext resolveSelf()
			throws DorriRiaException
	{
		// This guard also ends recursion: addParents in resolveSelfInner already sets inited, so a
		// cyclic using that returns to this context gets it back unchanged.
		if(isInited())
		{
			return this;
		}

		switch(this.type)
		{
			case main:
				resolveSelf(this.element.getDeclaration());
				break;
			case build:
				resolveSelfBuild(this.element.expectProjectHelper());
				break;
			// The builtin context has no XML to resolve.
			default:
				throw new Error("!");
		}

		this.init();
		return this;
	}

	/**
	 * Resolves the build XML into this context first, so its repositories and usings are in scope.
	 * Each build dependency then becomes a plugin definition in the project's build context: a
	 * refid clones an existing definition with the new mapping and properties, and otherwise the
	 * named module is resolved and wrapped.
	 */
	private DorriRiaContext resolveSelfBuild(final ProjectHelper phelper)
			throws DorriRiaException
	{
		final Element element = phelper.element;
		final DorriRiaContext context = phelper.contextOfBuild;

		resolveSelf(phelper.getBuildXml());

		Backtrace.start("resolve "+element.builderName()+"s", context);
		this.dorriria.report.startResolve(context, element.builderName()+"s");
		try
		{
			final Map<Object,? extends CmnXml.SelectBuildPlugin> bdeps = phelper.getBuildDependencies();
			for(Object k : bdeps.keySet())
			{
				final CmnXml.SelectBuildPlugin bxml = bdeps.get(k);
				final ConfMapping mapping = parseMapping(bxml.confMapping);
				final BuildPluginDef pluginDef;
				if(bxml.refid!=null)
				{
					final BuildPluginDef prototype = context.expectBuildPluginDefById(bxml.refid);
					pluginDef = prototype.clone(mapping, bxml.propertiesList);
				}
				else
				{
					final KeyE bkeyE = context.newModuleKeyE(bxml);
					final Module bmodule = context.resolveModule(bxml.source, bkeyE);
					pluginDef = phelper.newBuildPluginDef(bmodule, mapping, bxml.propertiesList);
				}
				// Registered under both the map key and the optional id; a later refid in the same
				// loop can find it if the id is set.
				context.addBuildPluginDef(k, bxml.id, pluginDef);
			}
		}
		finally
		{
			Backtrace.end(context);
		}
		this.dorriria.report.endResolve();

		return context;
	}

	private DorriRiaContext resolveSelf(CmnXml.DorriRiaRoot xml)
			throws DorriRiaException
	{
		final String contextNoun = name()+" context";

		// The Backtrace frame is ended in finally even when resolution fails.
		Backtrace.start("resolving "+contextNoun, this);
		try
		{
			return resolveSelfInner(xml, contextNoun);
		}
		finally
		{
			Backtrace.end(this);
		}
	}

	private DorriRiaContext resolveSelfInner(CmnXml.DorriRiaRoot xml, final String contextNoun)
			throws DorriRiaException
	{
		// The DorriRia instance's context becomes the first parent, ahead of every using.
		addParents(this.dorriria.context);

		//Repositories
		for(CmnXml.Repository r : xml.repositories)
		{
			this.addRepository(r);
		}

		//Dependencies
		final int l = xml.usings.size();
		// Slots follow the order of the usings list, so parents are attached in declaration order.
		final DorriRiaContext[] add = new DorriRiaContext[l];
		this.dorriria.report.startResolve(this, contextNoun);
		for(int i = 0; i < l; i++)
		{
			final CmnXml.Using d = xml.usings.get(i);
			//TODO what if not resolved?
			Element delement = resolveModule(d);
			final DorriRiaContext dcontext;
			if(d.isBuild())
			{
				// A build using links to the dependency's build context; any other using links to
				// its main context.
				dcontext = delement.expectProjectHelper().contextOfBuild.resolveSelf();
			}
			else
			{
				dcontext = delement.context.resolveSelf();
			}
			add[i] = dcontext;
		}
		this.dorriria.report.endResolve();

		this.addParents(add);

		return this;
	}

	public KeyC newModuleKeyC(final CmnXml.SelectWithConf select, final ConfMap inputConfs)
			throws DorriRiaException
	{
		// A missing mapping defaults to ConfMapping.EMPTY before it is evaluated against the input
		// configurations.
		final ConfMapping dmapping = parseMapping(select.confMapping, ConfMapping.EMPTY);
		final ConfMap confs = dmapping.evaluate(inputConfs);
		return new KeyC(newElementKey(ElementType.module, select), confs);
	}

	public KeyE newModuleKeyE(final CmnXml.SelectWithSource select)
			throws DorriRiaException
	{
		return newElementKey(ElementType.module, select);
	}

	public KeyE newElementKey(final ElementType type, final CmnXml.SelectWithSource select)
			throws DorriRiaException
	{
		final String source = select.source;
		final String name = select.name;

		if(source==null)
		{
			throw DorriRiaException.newConfProblem("'source' not set: "+select);
		}

		if(name==null)
		{
			throw DorriRiaException.newConfProblem("'name' not set: "+select);
		}

		// A local source takes its universe and default version from this element's own key.
		final boolean local = "local".equals(select.source);

		String universe;
		String org = select.org;
		Version version = asVersion(select);

		final KeyE ourKey = this.element.key;

		if(local)
		{
			universe = ourKey.universe;
			if(version==null)
			{
				final Version ourV = ourKey.version;
				// A working copy yields the head of its branch, for example a null branch gives
				// revision "head" on "trunk".
				if(ourV.isWorking())
				{
					AbstractWorkingCopy wc = this.element.getWorkingCopy();
					String branch = "trunk";
					// A working copy's null branch stands for the trunk.
					if(wc!=null&&wc.getBranch()!=null)
					{
						branch = wc.getBranch();
					}
					version = Version.newRevision(branch, "head");
				}
				else if(ourV.isTag())
				{
					// A tag with a sub-part is reduced to the plain tag; other versions are reused
					// as is.
					if(ourV.hasTagSub())
					{
						version = ourV.withoutTagSub();
					}
					else
					{
						version = ourV;
					}
				}
				else
				{
					version = ourV;
				}
			}
		}
		else
		{
			final RepositoryRef repoRef = this.lookupRepository(select.source);
			if(repoRef==null)
			{
				// Only "system" may lack a repository, and it becomes its own universe.
				if(!"system".equals(source))
				{
					throw DorriRiaException.newConfProblem("Unknown source: "+source);
				}
				universe = source;
			}
			else
			{
				// Example: source "repo1" whose defaults are org "org1" and version V, with a
				// select naming only "x", gives universe from repo1, org "org1", name "x" and
				// version V.
				universe = repoRef.getUniverse();
				if(org==null)
				{
					org = repoRef.getDefaultOrg();
				}
				if(version==null)
				{
					version = repoRef.getDefaultVersion();
				}
			}
		}

		// Any org still unset falls back to this element's org, and any version still unset falls
		// back to TRUNK_HEAD.
		if(org==null)
		{
			org = ourKey.org;
		}

		if(version==null)
		{
			version = Version.TRUNK_HEAD;
		}

		return new KeyE(type, universe, org, name, version);
	}

	public Element resolveElement(final String source, final KeyE dkey)
			throws DorriRiaException
	{
		Backtrace.start("resolve", dkey);
		try
		{
			// The same key from two sources is cached separately.
			final Pair<String,KeyE> key = new Pair<String,KeyE>(source, dkey);
			Element r = this.resolvedElements.get(key);
			if(r==null)
			{
				r = this.resolveElement_(source, dkey);
				this.resolvedElements.put(key, r);
			}
			// Reported on every call, cached or not.
			this.dorriria.report.resolve(dkey, r);
			return r;
		}
		finally
		{
			Backtrace.end(dkey);
		}
	}

	private Module resolveModule(final CmnXml.SelectWithSource d)
			throws DorriRiaException
	{
		final KeyE dkey = newElementKey(ElementType.module, d);
		return resolveModule(d.source, dkey);
	}


	public Module resolveModule(final String source, final KeyE dkey)
			throws DorriRiaException
	{
		return (Module)resolveElement(source, dkey);
	}

	private Element resolveLibraryPart(RepositoryRef repoRef, KeyE key)
			throws DorriRiaException
	{
		return this.resolver.resolveLibraryPart(repoRef, key);
	}

	private Element resolveElement_(final String source, final KeyE dkey)
			throws DorriRiaException
	{
		// "system" also yields null here and is rejected.
		RepositoryRef repoRef = this.lookupRepository(source);
		if(repoRef==null)
		{
			throw DorriRiaException.newConfProblem("Source '"+source+"' has no repository to resolve: "+dkey);
		}
		if(dkey.version.isMoving())
		{
			return resolveMoving(repoRef, dkey);
		}
		else
		{
			return resolveLibraryPart(repoRef, dkey);
		}
	}

	/**
	 * Resolves a moving version to a concrete element. Inside the workspace, or for the builtin
	 * context, a workspace element is used when the repository is local or its source context is
	 * itself a workspace; otherwise the version is pinned to a revision and resolved as a library
	 * part.
	 */
	private Element resolveMoving(RepositoryRef repoRef, final KeyE dkey)
			throws DorriRiaException
	{
		final boolean local = repoRef.isLocal();
		RepositoryContext repoContext = repoRef.getContext();
		RepositoryContext.Source srepoContext = null;
		if(repoContext instanceof RepositoryContext.Source)
		{
			srepoContext = (RepositoryContext.Source)repoContext;
		}

		if(this.element==null||this.element.isWorkspace())
		{
			final Element we = this.resolver.resolveWorkspaceElement(dkey);
			if(we!=null)
			{
				if(local||(srepoContext!=null&&srepoContext.context.element.isWorkspace()))
				{
					// A non-local source is pinned to the workspace before the workspace element
					// is returned.
					if(!local)
					{
						//TODO test this whole blob
						//TODO schedule a revision update
						srepoContext.setFixedRevisionToWorkspace(this, dkey);
					}
					return we;
				}
			}
		}
		else
		{
			// Outside the workspace a moving version is pinned to a fixed revision
			final String fixedRevision;
			// Non-local sources use the source context's fixed revision; local ones use this
			// element's own revision.
			if(!local)
			{
				if(srepoContext==null)
				{
					throw DorriRiaException.newConfProblem("Repository '"+repoRef.name+"' does not support head versions:"+dkey);
				}
				fixedRevision = srepoContext.expectFixedRevision();
			}
			else
			{
				fixedRevision = this.element.key.version.getRevision();
			}
			final Version fixedV = dkey.version.withRevision(fixedRevision);
			final KeyE fixedKey = dkey.withVersion(fixedV);
			return resolveLibraryPart(repoRef, fixedKey);
		}

		// Reached in the workspace when no usable workspace element was found.
		String revision;
		if(srepoContext==null)
		{
			String msg = "Repository '"+repoRef.name+"' does not support head versions";
			if(repoContext.repo==null)
			{
				msg += " (project not connected to a repository)";
			}
			throw DorriRiaException.newConfProblem(msg+":"+dkey);
		}
		else if(!local)
		{
			// Non-local sources ask the source context for an updated fixed revision.
			revision = srepoContext.getUpdatedFixedRevision(repoRef, this, dkey);
		}
		else
		{
			if(srepoContext.getRepository()==null)
			{
				throw DorriRiaException.newConfProblem("'"+element.key+"' not connected to a repository,"+
					" and cannot resolve local depondency '"+dkey+"' in the workspace");
			}
			// Local sources take the workspace head revision of the connected repository.
			revision = this.element.dorriria.getWorkspaceHeadRevision(srepoContext.getRepository());
		}
		final Version v2 = dkey.version.withRevision(revision);
		final KeyE dkey2 = dkey.withVersion(v2);

		return resolveLibraryPart(repoRef, dkey2);
	}

	private File getUpstreamRevisionsFile()
	{
		final File metaDir = this.element.getMetaDirectory();
		// A file under the fixed name upstream.revisions takes precedence when it exists.
		final File old = new File(metaDir, "upstream.revisions");
		if(old.exists())
		{
			return old;
		}
		// Otherwise the name is derived from this context's XML file name with its suffix
		// replaced.
		final String filename = removeSuffix(filename())+".revisions";
		return new File(metaDir, filename);
	}

	private Map<String, String> readUpstreamRevisions()
	{
		// The builtin context has no element, and so no file.
		final File f = this.element==null ? null : getUpstreamRevisionsFile();
		// No file gives an empty mutable map.
		if(f==null||!f.exists())
		{
			return new HashMap<String,String>();
		}
		try
		{
			return readMap(new FileReader(f));
		}
		catch(Exception e)
		{
			// Read and parse failures surface as an unchecked Error.
			throw new Error(e);
		}
	}

	public Map<String, String> getUpstreamRevisions()
	{
		// Read once, then served from the field until updateUpstreamRevisions replaces it.
		if(this.upstreamRevisions==null)
		{
			this.upstreamRevisions = readUpstreamRevisions();
		}
		return this.upstreamRevisions;
	}

	public void updateUpstreamRevisions(Map<String, String> upstreamRevisions)
	{
		// The field is set before writing, so later reads return this map without rereading the
		// file.
		this.upstreamRevisions = upstreamRevisions;
		File f = getUpstreamRevisionsFile();
		try
		{
			writeObject(new FileWriter(f), upstreamRevisions);
		}
		catch(Exception e)
		{
			throw new RuntimeException("Unable to write: "+f, e);
		}
	}

	@Override
	public int hashCode()
	{
		// Identity is the element plus the type only, so an element's main and build contexts
		// differ while parents and tables are ignored.
		return hashOf(this.element) + hashOf(this.type);
	}

	@Override
	public boolean equals(final Object obj)
	{
		if(!(obj instanceof DorriRiaContext))
		{
			return false;
		}
		final DorriRiaContext b = (DorriRiaContext)obj;
		if(!areEqual(this.element, b.element))
		{
			return false;
		}
		if(!areEqual(this.type, b.type))
		{
			return false;
		}
		return true;
	}

	public String filename()
	{
		switch(this.type)
		{
			case builtin:
				// A placeholder, since the builtin context has no file.
				return "<builtin>";
			case main:
				return elementType2xmlName(this.element.getType());
			case build:
				return elementType2buildXmlName(this.element.getType());
			default:
				throw new Error("!");
		}
	}

	@Override
	public String toString()
	{
		// Prints "null" as the element part for the builtin context.
		return this.element + "," + filename();
	}
}
