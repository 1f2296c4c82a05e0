// Stand-in for the chips library's com.tylersuehr.chips.Chip (the library is not served): the data
// of one chip, supplied by the app's subclass, plus a tag the app reads back.
package com.tylersuehr.chips;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public abstract class Chip {
	private Object tag;
	private boolean filterable;

	public abstract Object getId();

	public abstract String getTitle();

	public abstract String getSubtitle();

	public abstract Uri getAvatarUri();

	public abstract Drawable getAvatarDrawable();

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	/** Kept with the chip; this stand-in offers every filtered chip alike. */
	public void setFilterable(boolean filterable) {
		this.filterable = filterable;
	}
}
