package dorriria.core;

import dorriria.util.tuple.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The builders of one module configuration, in the order they run.
 */
public class BuilderChain
{
	private final List<BuilderInstance> builders;

	public BuilderChain(List<BuilderInstance> builders) {
		this.builders = builders;
	}

	public List<BuilderInstance> getBuilders() {
		return builders;
	}

	/**
	 * Splits the chain for an Eclipse workspace: a holds the builders without an Eclipse nature,
	 * which run to generate into the gen folders; b holds those with one, which leave the work to
	 * the IDE and write project settings instead. Both keep the chain order.
	 */
	public Pair<Collection<BuilderInstance>, Collection<BuilderInstance>> getBuildersForEclipse() {
		Collection<BuilderInstance> run = new ArrayList<BuilderInstance>();
		Collection<BuilderInstance> settings = new ArrayList<BuilderInstance>();
		for (BuilderInstance b : builders) {
			if (b.hasEclipseNature()) {
				settings.add(b);
			} else {
				run.add(b);
			}
		}
		return new Pair<Collection<BuilderInstance>, Collection<BuilderInstance>>(run, settings);
	}
}
