package dorriria.version;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The versions of the meta file format, as written in the root element's "dorriria-version"
 * attribute.
 */
public enum DorriRiaVersion {
	_0_7("0.7"),
	_0_8("0.8");

	/** The text form of the version, as it appears in the meta files. */
	public final String string;

	/** Each version by its text form. */
	public static final Map<String, DorriRiaVersion> map;

	static {
		Map<String, DorriRiaVersion> m = new HashMap<String, DorriRiaVersion>();
		for (DorriRiaVersion v : values()) {
			m.put(v.string, v);
		}
		map = Collections.unmodifiableMap(m);
	}

	private DorriRiaVersion(String string) {
		this.string = string;
	}

	public static DorriRiaVersion getLatest() {
		return _0_8;
	}

}
