/*
 * Extends the module project contract with workspace operations: adding ignores, reading and
 * writing project files by path, resolving artifact paths and dependency projects, and exposing
 * the project as an Eclipse project.
 */
package dorriria.api;

import dorriria.api.common.Scope;
import dorriria.api.eclipse.IEclipseProject;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public interface IModuleWorkspaceProject extends IModuleProject {

	Collection<IModuleWorkspaceProject> getWorkspaceDependencies(Scope scope);

	void addIgnores(String... ignores);

	File getProjectFile(String path);

	String readProjectFile(String path) throws IOException;

	void writeProjectFile(String path, String content) throws IOException;

	String getArtifactPath(String groupname, Scope scope, String modulename);

	IEclipseProject asEclipseProject();

	Collection<IModuleWorkspaceProject> getDependencyProjects(String loadGroup, String classifier);

}
