package dorriria.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A map with prototypes: a lookup finds the object's own entry first, then asks each prototype
 * in the order they were added, each in the same way.
 */
public class PObject {

	private final Map<String, Object> entries = new HashMap<String, Object>();
	private final List<PObject> prototypes = new ArrayList<PObject>();

	public void put(String key, Object value) {
		entries.put(key, value);
	}

	/** Null when neither this object nor any prototype holds key. */
	public Object get(String key) {
		Object r = entries.get(key);
		if (r != null)
			return r;
		for (PObject p : prototypes) {
			r = p.get(key);
			if (r != null)
				return r;
		}
		return null;
	}

	/** Appends prototypes after those already added. */
	public void addPrototypes(PObject... protos) {
		prototypes.addAll(Arrays.asList(protos));
	}
}
