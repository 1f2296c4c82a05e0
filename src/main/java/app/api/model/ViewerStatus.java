/*
 * Snapshot of a viewer count and the most recently added and removed viewers, built from server
 * JSON. Value equality over all three fields, with a matching hashCode, makes two identical
 * snapshots compare equal.
 */
package app.api.model;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewerStatus {
	private ViewersResponse.Viewer lastAddedVisitor;
	private ViewersResponse.Viewer lastRemovedVisitor;
	private int viewerCount;

	public ViewerStatus() {
	}

	public static ViewerStatus fromJson(JSONObject info) throws JSONException {
		ViewerStatus v = new ViewerStatus();
		// viewerCount stays 0 when the key is absent.
		if (info.has("viewerCount")) {
			v.viewerCount = info.getInt("viewerCount");
		}
		// value unused, but parsing fails when "serverTime" is absent
		info.getLong("serverTime");

		// isNull covers both an absent key and JSON null, so either leaves the viewer null.
		if (!info.isNull("lastAddedVisitor")) {
			v.lastAddedVisitor = ViewersResponse.Viewer.fromJson(info.getJSONObject("lastAddedVisitor"));
		}

		if (!info.isNull("lastRemovedVisitor")) {
			v.lastRemovedVisitor = ViewersResponse.Viewer.fromJson(info.getJSONObject("lastRemovedVisitor"));
		}

		return v;

	}

	/**
	 * A null status yields -1, which no real count such as 0 can be confused with.
	 */
	public static int viewerCountOf(ViewerStatus viewerStatus) {
		return viewerStatus != null ? viewerStatus.getViewerCount() : -1;
	}

	public ViewersResponse.Viewer getLastAddedVisitor() {
		return this.lastAddedVisitor;
	}

	public int getViewerCount() {
		return this.viewerCount;
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj != null && ViewerStatus.this.getClass() == obj.getClass()) {
			ViewerStatus that = (ViewerStatus) obj;
			// Count is compared first, then both viewers with Objects.equals, which treats two
			// nulls as equal.
			return this.viewerCount != that.viewerCount ? false : (!Objects.equals(this.lastAddedVisitor, that.lastAddedVisitor) ? false : Objects.equals(this.lastRemovedVisitor, that.lastRemovedVisitor));
		} else {
			return false;
		}
	}

	public int hashCode() {
		return Objects.hash(new Object[]{Integer.valueOf(this.viewerCount), this.lastAddedVisitor, this.lastRemovedVisitor});
	}
}
