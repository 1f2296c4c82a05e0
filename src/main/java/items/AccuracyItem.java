package items;

import tracking.AccuracyLevel;

/**
 * A spinner entry for an accuracy level: the spinner shows the label, getKey gives the level.
 */
public class AccuracyItem {
	private final String label;
	private final AccuracyLevel key;

	public AccuracyItem(String label, AccuracyLevel key) {
		this.label = label;
		this.key = key;
	}

	public AccuracyLevel getKey() {
		return key;
	}

	@Override
	public String toString() {
		return label;
	}
}
