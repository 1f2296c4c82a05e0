package ads;

import java.util.EnumSet;

/**
 * Workarounds for faults of the ad library, switched on by the bits of a mask.
 */
public enum AdWorkarounds {
	ADMOB_FORCE_FREE_RESOURCES(1);

	private final int mask;

	AdWorkarounds(int mask) {
		this.mask = mask;
	}

	public int getMask() {
		return mask;
	}

	public static EnumSet<AdWorkarounds> fromMask(int mask) {
		EnumSet<AdWorkarounds> result = EnumSet.noneOf(AdWorkarounds.class);
		for (AdWorkarounds v : values()) {
			if ((mask & v.mask) != 0) result.add(v);
		}
		return result;
	}
}
