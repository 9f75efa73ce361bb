package dorriria.api.eclipse;

/**
 * The Eclipse project of a workspace module, written when its setup ends.
 */
public interface IEclipseProject {

	void addNature(String natureId);

}
