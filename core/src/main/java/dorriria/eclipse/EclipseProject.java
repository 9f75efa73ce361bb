/*
 * Builds the Eclipse .project and .classpath XML text for one workspace module and hands both to
 * the module's writeProjectFile. Natures gathered through addNature go into .project. The
 * .classpath entries come from the module's source folders, build dependency jars and workspace
 * dependencies.
 */
package dorriria.eclipse;

import dorriria.api.IModuleWorkspaceProject;
import dorriria.api.common.Scope;
import dorriria.api.eclipse.IEclipseProject;
import dorriria.core.ModuleWorkspaceProject;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The Eclipse project files (.project and .classpath) of a workspace module. Builders add natures
 * between init() and commit(); commit() writes both files.
 */
public class EclipseProject implements IEclipseProject {
	private final ModuleWorkspaceProject project;
	/**
	 * Keeps natures in the order they were added and drops a repeated id, so each nature appears
	 * once in .project.
	 */
	private final Set<String> natures = new LinkedHashSet<String>();

	public EclipseProject(ModuleWorkspaceProject project) {
		this.project = project;
	}

	/**
	 * Starts a fresh project description.
	 */
	public void init() {
		// Without this, natures added for an earlier description would be written again at the
		// next commit.
		natures.clear();
	}

	@Override
	public void addNature(String natureId) {
		natures.add(natureId);
	}

	public void commit() throws IOException {
		// .project is written first; if that write throws, .classpath is not written.
		project.writeProjectFile(".project", projectText());
		project.writeProjectFile(".classpath", classpathText());
	}

	private String projectText() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<projectDescription>\n");
		sb.append("\t<name>").append(projectName(project)).append("</name>\n");
		sb.append("\t<comment></comment>\n");
		sb.append("\t<projects>\n\t</projects>\n");
		sb.append("\t<buildSpec>\n\t</buildSpec>\n");
		sb.append("\t<natures>\n");
		for (String nature : natures) {
			sb.append("\t\t<nature>").append(nature).append("</nature>\n");
		}
		sb.append("\t</natures>\n");
		sb.append("</projectDescription>\n");
		return sb.toString();
	}

	/**
	 * Source folders of every scope first, then the dependency jars, the workspace projects, the
	 * JRE and the output folder; each entry once.
	 */
	private String classpathText() {
		// Holds whole entry strings, so a jar or project reached through several scopes is listed
		// once, at its first position.
		Set<String> entries = new LinkedHashSet<String>();
		for (Scope scope : Scope.values()) {
			for (String kind : new String[] { "src", "gen" }) {
				String path = project.getArtifactPath(kind, scope, "java");
				// A src or gen folder that does not exist in the project gives no entry.
				if (project.getProjectFile(path).exists()) {
					entries.add("<classpathentry kind=\"src\" path=\"" + path + "\"/>");
				}
			}
		}
		for (Scope scope : Scope.values()) {
			for (File jar : project.getBuildDependencies(scope, "java_classes.jar")) {
				entries.add("<classpathentry kind=\"lib\" path=\"" + jar.getAbsolutePath() + "\"/>");
			}
		}
		for (Scope scope : Scope.values()) {
			for (IModuleWorkspaceProject dep : project.getWorkspaceDependencies(scope)) {
				// The leading "/" names another Eclipse project in the workspace. The cast needs
				// every workspace dependency to be a ModuleWorkspaceProject, or it throws
				// ClassCastException.
				entries.add("<classpathentry combineaccessrules=\"false\" kind=\"src\" path=\"/"
						+ projectName((ModuleWorkspaceProject) dep) + "\"/>");
			}
		}
		entries.add("<classpathentry kind=\"con\" path=\"org.eclipse.jdt.launching.JRE_CONTAINER\"/>");
		entries.add("<classpathentry kind=\"output\" path=\"bin\"/>");

		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<classpath>\n");
		for (String entry : entries) {
			sb.append("\t").append(entry).append("\n");
		}
		sb.append("</classpath>\n");
		return sb.toString();
	}

	/**
	 * An Eclipse project is named after its directory in the workspace.
	 */
	private static String projectName(ModuleWorkspaceProject p) {
		// Uses the directory's last path element, so a module in directory ws/core becomes project
		// "core".
		return p.module.getProjectDirectory().getName();
	}
}
