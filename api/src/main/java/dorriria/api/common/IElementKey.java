package dorriria.api.common;

/**
 * The key of an element: org, name and a version given by branch and revision, or by tag.
 */
public interface IElementKey {

	String getOrg();

	String getName();

	String getBranch();

	String getRevision();

	String getTag();

	String fullnameAndVersion();

}
