/*
 * Models one step of preparing an element. Each Action holds an Element and, except FetchSource,
 * its configured ElementC; it reports whether its work is done, dirty or still to do, runs that
 * work, and may register results in finish. getStatus computes the status once through checkStatus
 * and caches it, and the build and Eclipse actions read that cached status in run to decide
 * whether to clean or unsetup first. The fetch actions bracket their work with a WorkMarker that
 * is created before the work and removed after it, and they derive their status from that marker.
 */
package dorriria.core;

import dorriria.api.common.ElementType;
import dorriria.api.common.Scope;
import dorriria.api.log.ILogger;
import dorriria.api.repo.AbstractReleaseRepository;
import dorriria.api.repo.AbstractSourceRepository;
import dorriria.core.util.WorkMarker;
import dorriria.util.ObjectUtil;
import dorriria.util.StringUtil;

import java.io.File;
import java.util.Map;

/**
 * Actions are simple tasks needed to setup the environment to turn the file system into a state where repository code can be run
 */
public abstract class Action
{
	public final Element element;
	public final ElementC elementC;
	
	/**
	 * Caches the result of checkStatus, filled on the first getStatus call.
	 */
	private ActionStatus status;
	
	private static ActionStatus marker2status(WorkMarker marker) {
		if (marker.isInProgress()) return ActionStatus.dirty;
		if (marker.isComplete()) return ActionStatus.done;
		return ActionStatus.todo;
	}
	
	/**
	 * Only this constructor accepts a null elementC, and FetchSource is the one that uses it.
	 */
	private Action(Element element, ElementC elementC) {
		this.element=element;
		this.elementC=elementC;
	}
	public Action(ElementC cElement) {
		this(cElement.element, cElement);
	}
	
	public abstract String getDisplayName();
	
	public abstract void run(ILogger logger) throws Exception;
	
	/** check -> done, dirty, todo */
	public abstract ActionStatus checkStatus() throws Exception;
	/**
	 * Once a status is cached, later changes on disk are not seen.
	 */
	public ActionStatus getStatus() throws Exception {
		if (status==null) {
			status=checkStatus();
		}
		return status;
	}
	
	public void finish(boolean skipped) throws Exception {
	}
	
	@Override
	public int hashCode() {
		// Built from the same two fields that equals compares, so equal actions hash alike.
		return ObjectUtil.hashOf(element)+ObjectUtil.hashOf(elementC);
	}
	
	@Override
	public boolean equals(Object obj) {
		// The runtime classes must match exactly, so a build action and a clean action on the same
		// part are never equal.
		if (this.getClass()!=obj.getClass()) return false;
		Action b = (Action) obj;
		if (!element.equals(b.element)) return false;
		// areEqual is used because elementC may be null.
		if (!ObjectUtil.areEqual(elementC, b.elementC)) return false;
		return true;
	}
	
	public String format() {
		// The display name is padded to 16 characters so the keys line up, and the subkey is added
		// only when elementC is set.
		return StringUtil.rpad(16, getDisplayName())+" "+element.key.toString()+(elementC==null?"":" "+elementC.key.subkey);
	}
	
	@Override
	public String toString() {
		return format();
	}
	
	static class FetchSource extends Action {
		final WorkMarker marker;
		public FetchSource(WorkMarker marker, Element element) {
			super(element, null);
			this.marker = marker;
		}
		
		@Override
		public ActionStatus checkStatus() throws Exception {
			return marker2status(marker);
		}

		@Override
		public String getDisplayName() {
			return "fetch source";
		}
		
		@Override
		public void run(ILogger logger) throws Exception {
			assert !element.isWorkspace();
			// If fetchProject throws, remove is never reached and the marker stays behind for the
			// next checkStatus to read through marker2status.
			marker.create();
			logger.log(element.key.fullnameAndVersionAndUniverse()+" -> fetching source");
			
			AbstractSourceRepository repo = (AbstractSourceRepository) element.getRepository();
			repo.fetchProject(element.getProjectDirectory(), element.key);
			marker.remove();
		}
	}
	
	static class FetchArtifacts extends Action {
		public FetchArtifacts(ElementC cElement) {
			super(cElement.element, cElement);
		}
		
		private boolean isModule() {
			if (elementC.element.key.type==ElementType.module) { return true; }
			return false;
		}

		@Override
		public String getDisplayName() {
			return "fetch artifacts";
		}

		@Override
		public ActionStatus checkStatus() throws Exception {
			Map<String, ElementRelease> rs = elementC.getReleases();
			ActionStatus r = ActionStatus.done;
			for (ElementRelease mr : rs.values()) {
				WorkMarker marker = mr.getWorkMarker();
				@SuppressWarnings("hiding")
				ActionStatus status = marker2status(marker);
				if (status==ActionStatus.dirty) {
					return ActionStatus.dirty;
				}
				if (r==null) {
					r=status;
				} else {
					if (r!=status) {
						return ActionStatus.dirty;
					}
				}
			}
			return r;
		}
		
		@Override
		public void run(ILogger logger) throws Exception {
			Map<String, ElementRelease> rs = elementC.getReleases();
			AbstractReleaseRepository repo = (AbstractReleaseRepository) element.getRepository();
			for (ElementRelease er : rs.values()) {
				
				WorkMarker marker = er.getWorkMarker();
				marker.create();
				
				// Modules are fetched with their configuration into the main folder of the
				// configured release directory, and other elements go to the element's release
				// directory. The cast of er follows the same split.
				if (isModule()) {
					File dir = new File(elementC.getReleaseDirectory(), "/main");
					String filename = ((ModuleRelease)er).artifactFile.getName();
					repo.fetchModuleRelease(dir, element.key, elementC.getConfiguration(), filename);
				} else {
					String filename = ((ProductRelease)er).artifactFile.getName();
					repo.fetchComponentRelease(element.getReleaseDirectory(), element.key, filename);
				}
				
				marker.remove();
			}
		}
		
		@Override
		public void finish(boolean skipped) throws Exception {
			// Registers the module release whether or not the action was skipped.
			if (elementC instanceof ModuleC) {
				ModuleC moduleC = (ModuleC) elementC;
				moduleC.registerRelease();
			}
		}
	}

	static class EclipseSetup extends Action {
		public EclipseSetup(ElementC cElement) {
			super(cElement);
		}

		@Override
		public ActionStatus checkStatus() throws Exception {
			WorkspaceProject eproject = elementC.createEclipseProject();
			// Never reports done, so setup always runs, and a dirty project is unsetup first in
			// run.
			return eproject.isProjectDirty() ? ActionStatus.dirty : ActionStatus.todo;
		}
		
		@Override
		public String getDisplayName() {
			return "eclipse setup";
		}

		@Override
		public void run(ILogger logger) throws Exception {
			WorkspaceProject proj = elementC.eclipse;
			if (getStatus()==ActionStatus.dirty) {
				proj.unsetup();
			}
			proj.setup();
		}
	}

	static class EclipseUnsetup extends Action {
		public EclipseUnsetup(ElementC cElement) {
			super(cElement);
		}
		
		@Override
		public ActionStatus checkStatus() throws Exception {
			return ActionStatus.todo; 
		}

		@Override
		public String getDisplayName() {
			return "eclipse unsetup";
		}

		@Override
		public void run(ILogger logger) throws Exception {
			elementC.eclipse.unsetup();
		}
	}

	static class BuildRelease extends Action {


		public BuildRelease(ElementC elementC) {
			super(elementC);
		}
		
		@Override
		public ActionStatus checkStatus() throws Exception {
			BuildProject bproject = elementC.createBuildProject();
			// A dirty MAIN scope takes precedence over the clean check, and a build that is
			// neither dirty nor clean counts as done.
			if (bproject.isDirty(Scope.MAIN)) return ActionStatus.dirty;
			if (bproject.isClean()) return ActionStatus.todo;
			return ActionStatus.done;
		}

		@Override
		public String getDisplayName() {
			return "build release";
		}

		@Override
		public void run(ILogger logger) throws Exception {
			BuildProject proj = elementC.build;
			if (getStatus()==ActionStatus.dirty) {
				proj.clean();
			}
			proj.build();
		}
		
		@Override
		public void finish(boolean skipped) throws Exception {
			if (elementC instanceof ModuleC) {
				ModuleC moduleC = (ModuleC) elementC;
				moduleC.registerRelease();
			}
		}
	}

	static class BuildClean extends Action {
		public BuildClean(ElementC cElement) {
			super(cElement);
		}

		@Override
		public String getDisplayName() {
			return "build clean";
		}

		@Override
		public ActionStatus checkStatus() throws Exception {
			// An already clean build counts as done.
			return element.buildIsClean() ? ActionStatus.done : ActionStatus.todo;
		}
		
		@Override
		public void run(ILogger logger) throws Exception {
			element.buildClean();
		}
	}

}
