/*
 * Models one build element rooted at a directory: it finds and parses the element's meta XML
 * files, expands named configurations into sets, and hands out one per-configuration ElementC for
 * each distinct expanded configuration. Construction fixes the canonical meta, project, build and
 * release directories and, for source elements, creates the project helper. init must then run: it
 * parses the main meta file, and the build meta file for source elements, into a per-type cache.
 * getDeclaration, check and anything reading configurations depend on that cache. Repository,
 * working copy and the single workspace project are attached later and are held once per element.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.repo.AbstractWorkingCopy;
import dorriria.api.repo.IRepository;
import dorriria.base.DorriRiaException;
import dorriria.base.MetaType;
import dorriria.compat.AbstractCompatability;
import dorriria.core.conf.ConfMap;
import dorriria.core.impl.ConfKey;
import dorriria.core.impl.DorriRiaMode;
import dorriria.core.impl.DorriRiaUtil;
import dorriria.core.impl.KeyE;
import dorriria.core.impl.Version;
import dorriria.util.CollectionUtil;
import dorriria.util.FileUtil;
import dorriria.util.StringUtil;
import dorriria.version.DorriRiaVersion;
import dorriria.xml.CmnXml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

public abstract class Element {

	/**
	 * Builds the per-configuration view for an expanded configuration key. getCPart calls it only
	 * when no view is cached for that key, and also passes the selection as the caller gave it.
	 */
	public abstract ElementC newCElement(ConfKey subKey,
			ConfMap configurationSelected);

	/**
	 * Called from the constructor for source elements, before any subclass field initializer has
	 * run, so implementations must not depend on subclass fields.
	 */
	public abstract ProjectHelper newProjectHelper() throws DorriRiaException;

	/**
	 * Runs at the end of init, after the meta files are parsed, so implementations may read the
	 * declaration.
	 */
	public abstract void check() throws DorriRiaException;

	public abstract CmnXml.DorriRiaElement getDeclaration();

	public final DorriRia dorriria;

	private final File dir;

	public abstract ElementType getType();

	public abstract MetaType getMetaType();

	/**
	 * Meta type of the build description. init loads it only for source elements, and there it may
	 * be missing.
	 */
	public abstract MetaType getMetaTypeOfBuild();

	public final ElementResolver resolver;

	public final DorriRiaMode mode;

	public final DorriRiaContext context;

	private IRepository repository = null;

	private AbstractWorkingCopy workingCopy = null;

	public final KeyE key;

	private final File metaDir;

	private final File buildDir;

	private final File releaseDir;

	private final File projectDir;

	public final ElementNature nature;

	/**
	 * Non-null only for source elements, since the constructor creates it only for them.
	 */
	private ProjectHelper projectHelper;

	// --

	private WorkspaceProject eclipseProject;
	/**
	 * Per-configuration views keyed by expanded configuration plus exclude part, so two selections
	 * that expand to the same set share one view.
	 */
	private Map<ConfKey, ElementC> cElements = new HashMap<>();

	// ----------------------------------------

	public Element(DorriRiaMode mode, File directory, DorriRia dorriria,
			KeyE key, ElementNature nature) throws DorriRiaException {
		// The key must carry a universe; this is checked only when assertions are enabled.
		assert key.universe != null;
		this.dorriria = dorriria;
		// dir is assigned first because getFile, used for every directory below, resolves against
		// it.
		this.dir = FileUtil.canonicalFile(directory);
		this.mode = mode;
		// The DorriRia instance doubles as the element resolver.
		this.resolver = dorriria;
		this.context = new DorriRiaContext(this, DorriRiaContext.Type.main);
		this.key = key;
		this.metaDir = FileUtil.canonicalFile(getFile("meta"));
		// Library elements keep their project in a project subdirectory; in every other mode the
		// element directory itself is the project directory.
		this.projectDir = FileUtil.canonicalFile(getFile(mode == DorriRiaMode.library ?
				"project" : "."));
		this.buildDir = FileUtil.canonicalFile(getFile("build"));
		this.releaseDir = FileUtil.canonicalFile(getFile("release"));
		this.nature = nature;
		if (isSource())
			this.projectHelper = newProjectHelper();
	}

	public void init() throws DorriRiaException {
		// The main meta file is mandatory and its absence is a configuration problem; the build
		// meta file is read only for source elements and may be absent.
		expectMeta(getMetaType());
		if (isSource())
			getMeta(getMetaTypeOfBuild());
		// --
		check();
	}

	// ----------------------------------------

	public static DorriRiaVersion readVersion(Reader reader)
			throws Exception {
		final XMLInputFactory factory = XMLInputFactory.newInstance();
		// External entity support is turned off on this parser, which only reads the root
		// element's attribute.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		final XMLStreamReader xreader = factory.createXMLStreamReader(reader);
		// Moves to the root element's start tag, past the prolog, comments and whitespace, so the
		// attribute is read from the root.
		xreader.nextTag();
		final String versionAttr = xreader.getAttributeValue(null, "dorriria-version");
		if (versionAttr == null)
			throw DorriRiaException
					.newConfProblem("No 'dorriria-version' attribute defined in root element");
		// The attribute may list several comma-separated versions. After a string sort, the loop
		// keeps the last one found in DorriRiaVersion.map, so the known value that sorts highest
		// as text wins and unknown entries are ignored; for "b,a" with both known, b is chosen.
		final String[] versions = versionAttr.split(",");
		Arrays.sort(versions);
		DorriRiaVersion r = null;
		for (String v : versions) {
			DorriRiaVersion found = DorriRiaVersion.map.get(v);
			if (found != null)
				r = found;
		}
		// An all-unknown list raises a plain Exception, which readMetaVersion turns into a
		// configuration problem.
		if (r == null)
			throw new Exception(
					"Unsupported format-version attribute defined in root element: "
							+ versionAttr);
		return r;
	}

	public static DorriRiaVersion readVersion(File f) throws Exception {
		// The reader is closed even when parsing fails.
		FileReader r = new FileReader(f);
		try {
			return readVersion(r);
		} finally {
			r.close();
		}
	}

	protected DorriRiaVersion readMetaVersion(File f) throws DorriRiaException {
		try {
			// A null file means no meta file was found and yields null, which callers take as not
			// present.
			if (f == null)
				return null;
			return readVersion(f);
		} catch (DorriRiaException e) {
			// Configuration problems pass through unchanged; any other failure becomes a
			// configuration problem prefixed with the element's display path.
			throw e;
		} catch (Exception e) {
			throw DorriRiaException.newConfProblem(dorriria.formatAsDisplayPath(dir)
					+ '\n' + e.getMessage());
		}
	}

	private CmnXml.DorriRiaRoot readMeta(MetaType type) throws DorriRiaException {
		final File f = getMetaFile(type);
		if (f == null)
			return null; // TODO verificar se dorriria.xml é obrigatório.
		// The stream is opened before the version check, so an unreadable file is reported as an
		// internal error. It is closed however the check and the parse end.
		try (FileInputStream fi = new FileInputStream(f)) {
			final DorriRiaVersion v = readMetaVersion(f);
			if (v == null)
				return null;
			// Parsing is delegated to the compatibility layer for the detected format version, and
			// that version is stamped on the parsed root for later checks such as is0_7.
			AbstractCompatability compat = dorriria.getCompatability(v);
			final boolean verbose = false;
			CmnXml.DorriRiaRoot r = compat.parseXml(type, fi, verbose);
			r.setDorriRiaVersion(v);
			return r;
		} catch (IOException e) {
			throw DorriRiaException.newInternalError("Could not read file: " + f, e);
		}
	}

	private CmnXml.DorriRiaRoot getMeta(MetaType type)
			throws DorriRiaException {
		// A null result is stored but reads back as null, so a missing file is looked for again on
		// each call.
		CmnXml.DorriRiaRoot r = metas.get(type);
		if (r == null) {
			r = readMeta(type);
			metas.put(type, r);
		}
		return r;
	}

	private CmnXml.DorriRiaRoot expectMeta(MetaType type)
			throws DorriRiaException {
		CmnXml.DorriRiaRoot r = getMeta(type);
		if (r == null)
			throw DorriRiaException
					.newConfProblem("Expected meta file: " + type.name);
		return r;
	}

	/**
	 * WARNING: must be called only after `init`.
	 */
	public CmnXml.DorriRiaRoot getMetaAlreadyParsed(
			MetaType type) {
		return metas.get(type);
	}

	/**
	 * WARNING: must be called only after `init`.
	 */
	public CmnXml.DorriRiaRoot expectMetaAlreadyParsed(
			MetaType type) {
		// A missing entry raises an Error rather than a checked exception.
		CmnXml.DorriRiaRoot r = getMetaAlreadyParsed(type);
		if (r == null)
			throw new Error("Expected " + type);
		return r;
	}

	// ----------------------------------------

	private Map<MetaType, CmnXml.DorriRiaRoot> metas = new HashMap<>(3);

	// ----------------------------------------

	public File getDirectory() {
		return dir;
	}

	public File getFile(String name) {
		return new File(dir, name);
	}

	// ----------------------------------------

	public boolean isWorkspace() {
		if (mode == DorriRiaMode.workspace)
			return true;
		return false;
	}

	// ----------------------------------------

	public IRepository getRepository() {
		return repository;
	}

	/**
	 * The repository is registered under the element's org in the main context and, for source
	 * elements, also in the helper's build context.
	 */
	public void setRepository(IRepository repository) {
		this.repository = repository;
		context.addLocalRepository(repository, key.org);
		if (isSource())
			getProjectHelper().contextOfBuild.addLocalRepository(repository, key.org);
	}

	// ----------------------------------------

	public AbstractWorkingCopy getWorkingCopy() {
		return workingCopy;
	}

	public void setWorkingCopy(AbstractWorkingCopy workingCopy) {
		this.workingCopy = workingCopy;
	}

	// ----------------------------------------

	public boolean hasMetaDirectory() {
		return metaDir.exists();
	}

	public File getMetaDirectory() {
		return metaDir;
	}

	// ----------------------------------------

	public File getMetaFile(MetaType type) {
		// Lookup order: a subdirectory named after the latest format version, then the meta
		// directory itself, then the type's alternative name there; null when none of them is a
		// regular file.
		File r = new File(metaDir, DorriRiaVersion.getLatest().string + "/"
				+ type.name);
		if (r.isFile())
			return r;
		r = new File(metaDir, type.name);
		if (r.isFile())
			return r;
		String name = type.getAlternativeName();
		if (name != null)
			r = new File(metaDir, name);
		if (r.isFile())
			return r;
		return null;
	}

	public boolean hasMetaFile(MetaType type) {
		if (getMetaFile(type) != null)
			return true;
		return false;
	}

	// ----------------------------------------

	public String getName() {
		return key.fullname();
	}

	public Version getVersion() {
		return key.version;
	}

	@Override
	public String toString() {
		return "" + key;
	}

	public long lastModificationOfSource() {
		// Computed once and cached for the object's lifetime, so later file changes are not seen.
		if (lastModified == null) {
			long r = Long.MIN_VALUE;
			// Only top-level entries whose names start with src count, each measured recursively,
			// together with the whole meta directory; with no such entries the meta directory
			// alone decides.
			File[] children = getProjectDirectory().listFiles();
			if (children != null) {
				for (File f : children)
					if (f.getName().startsWith("src"))
						r = Math.max(r, FileUtil.deepLastModified(f));
				r = Math.max(r, FileUtil.deepLastModified(getMetaDirectory()));
			} else {
				// When the project directory cannot be listed, the result is Long.MAX_VALUE, so
				// the sources always count as newer than any output.
				r = Long.MAX_VALUE;
			}
			lastModified = r;
		}
		return lastModified;
	}

	private Long lastModified = null;

	// ----------------------------------------

	public boolean hasBuildDirectory() {
		return buildDir.exists();
	}

	public File getBuildDirectory() {
		return buildDir;
	}

	// ----------------------------------------

	public boolean hasReleaseDirectory() {
		return releaseDir.exists();
	}

	public File getReleaseDirectory() {
		return releaseDir;
	}

	// ----------------------------------------

	public boolean hasProjectDirectory() {
		return projectDir.exists();
	}

	public File getProjectDirectory() {
		return projectDir;
	}

	// ----------------------------------------

	public boolean buildIsClean() {
		// Clean means that neither the build nor the release directory exists.
		if (!hasBuildDirectory() && !hasReleaseDirectory())
			return true;
		return false;
	}

	public void buildClean() {
		FileUtil.deleteDir(getBuildDirectory());
		FileUtil.deleteDir(getReleaseDirectory());
	}

	// ----------------------------------------

	public ProjectHelper getProjectHelper() {
		return projectHelper;
	}

	public ProjectHelper expectProjectHelper() throws DorriRiaException {
		ProjectHelper r = getProjectHelper();
		// Only source elements get a helper, so for other elements this always fails.
		if (r == null)
			throw DorriRiaException.newConfProblem(
					"Build context unavailable: " + key);
		return r;
	}

	// ----------------------------------------

	// TODO mover para baixo de Module
	private final Map<String, ConfMap> confMap = new HashMap<>();

	/**
	 * Names currently being expanded by getConfs, in visiting order; used to detect include or
	 * exclude cycles and to list the chain in the error.
	 */
	private final Set<String> confNorecur = new LinkedHashSet<>();

	/**
	 * Returns the declared configuration with exactly this name, or null when none is declared.
	 */
	private CmnXml.Configuration getConfXml(String name) throws DorriRiaException {
		for (CmnXml.Configuration c : getDeclaration().configurations) {
			if (name.equals(c.name))
				return c;
		}
		return null;
	}

	/**
	 * Expands a name and caches the result. Included configurations are expanded recursively and
	 * added. The name itself is added unless it is an alias or [default]. Expansions of excluded
	 * ones are then removed. Example: a, including b and excluding c, gives getConfs(b) plus a
	 * minus getConfs(c); an undeclared x gives just x; an undeclared [default] gives an empty map.
	 */
	private ConfMap getConfs(String conf) throws DorriRiaException {
		// The cycle check runs before the cache lookup, so a name re-entered during its own
		// expansion always fails with the chain.
		if (confNorecur.contains(conf))
			throw DorriRiaException.newConfProblem("Loop: " + StringUtil.join(",", confNorecur));
		confNorecur.add(conf);
		try {
			ConfMap r = confMap.get(conf);
			if (r == null) {
				ConfMap.Builder b = new ConfMap.Builder();
				CmnXml.Configuration cxml = getConfXml(conf);
				final boolean isDefault = "[default]".equals(conf);
				if (cxml != null) {
					ConfMap inc = DorriRiaUtil.parseConfMap(cxml.includes);
					for (String c : inc)
						b.addAll(getConfs(c));
					if (!cxml.alias && !isDefault)
						b.add(conf);
					ConfMap exc = DorriRiaUtil.parseConfMap(cxml.excludes);
					for (String c : exc.asCollection())
						b.removeAll(getConfs(c));
				} else {
					if (!isDefault)
						b.add(conf);
				}
				r = b.build();
				confMap.put(conf, r);
			}
			return r;
		} finally {
			// Removing the name on exit lets sibling branches expand the same configuration
			// without tripping the cycle check.
			confNorecur.remove(conf);
		}
	}

	/**
	 * The effective configuration is the expansion of [default] merged with the expansion of each
	 * selected name.
	 */
	private ConfMap actualConfiguration(ConfMap configurationSelected)
			throws DorriRiaException {
		ConfMap.Builder b = new ConfMap.Builder();
		ConfMap defaultConfs = getConfs("[default]");
		b.addAll(defaultConfs);
		for (String c : configurationSelected) {
			b.addAll(getConfs(c));
		}
		return b.build();
	}

	// ----------------------------------------

	public Set<String> listCheckedIn() {
		// Lists entry names in the checkedin subdirectory; when that is not a directory, the
		// shared empty set is returned.
		File dir = getFile("checkedin");
		if (!dir.isDirectory())
			return CollectionUtil.EMPTY_SET;
		String[] names = dir.list();
		Set<String> r = new HashSet<>(names.length);
		for (String f : names) {
			r.add(f);
		}
		return r;
	}

	// ====================

	public ElementC getDefault() throws DorriRiaException {
		return getCPart(ConfKey.DEFAULT);
	}

	public ElementC getCPart(ConfKey selected)
			throws DorriRiaException {
		// The selection is expanded first, so the cache is keyed by the resulting set plus the
		// exclude part, not by the names as given.
		final ConfMap configuration = actualConfiguration(selected.conf);
		final ConfKey subKey = new ConfKey(configuration, selected.exclude);
		ElementC r = cElements.get(subKey);
		if (r == null) {
			r = newCElement(subKey, selected.conf);
			cElements.put(r.key.subkey, r);
		}
		return r;
	}

	// ----------------------------------------

	/**
	 * Will create the WorkspaceProject if does not exist.
	 */
	public WorkspaceProject createEclipseProject(ElementC cElement) {
		// Only one workspace project exists per element. The first caller's view creates it and
		// stores its configuration; a failure to store becomes an Error.
		if (eclipseProject == null) {
			eclipseProject = cElement.newEclipseProject();
			try {
				eclipseProject.storeConfiguration();
			} catch (IOException e) {
				throw new Error("Unable to store configuration", e);
			}
			return eclipseProject;
		}
		// Later callers get the same project only if their configuration equals the one it was
		// created with; otherwise an Error is thrown.
		if (cElement.getConfiguration().equals(eclipseProject.getConfiguration())) {
			return eclipseProject;
		} else {
			throw new Error(
					"Attempted to have eclipse project for '"
							+ key
							+ "'with 2 different configurations: "
							+ '\n' + cElement.getConfiguration()
							+ '\n' + eclipseProject.getConfiguration());
		}
	}

	public WorkspaceProject expectEclipseProject() {
		if (eclipseProject == null)
			throw new RuntimeException("No eclipse project for " + key);
		return eclipseProject;
	}

	// ----------------------------------------

	public boolean isSource() {
		return nature.isSource();
	}

	// ----------------------------------------

	public void addIgnores(final List<String> patterns) {
		// Ignore patterns apply only to workspace elements. Without a working copy the call does
		// nothing.
		if (!isWorkspace())
			throw new Error(
					"Tryed to add a ignores to a non-workspace element: " + this);

		AbstractWorkingCopy wc = getWorkingCopy();
		// TODO workspace sem WC seria um erro.
		if (wc == null)
			return;
		wc.addIgnores(patterns);
	}

	public void addIgnores(String... patterns) {
		addIgnores(CollectionUtil.newList(patterns));
	}

	public Date getLastCommitDate() {
		// Workspace elements report the current time. Others use the meta directory's timestamp
		// file, then the project directory's modification time, which is zero when it does not
		// exist.
		if (this.isWorkspace())
			return new Date();
		Date r = FileUtil.readTimestampFile(getMetaDirectory());
		if (r == null)
			r = new Date(getProjectDirectory().lastModified());
		return r;
	}

	// ----------------------------------------

	public String elementName() {
		return key.type.name();
	}

	public String builderName() {
		// Products are assembled; every other element type uses a builder.
		if (key.type == ElementType.product)
			return "assembler";
		else
			return "builder";
	}

}
