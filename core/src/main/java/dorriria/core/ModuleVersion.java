package dorriria.core;

/** Version control information of this build. */
public class ModuleVersion
{
	/**
	 * BRANCH and REVISION are compile-time constants inlined into callers; null TAG is not.
	 */
	public static final String TAG = null;
	public static final String BRANCH = "trunk";
	public static final String REVISION = "411";
}
