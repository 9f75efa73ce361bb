package dorriria.core.impl;

/**
 * Where an element lives: in the library (fetched from a repository) or in a workspace.
 */
public enum DorriRiaMode {
	library, workspace
}
