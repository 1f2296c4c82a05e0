/*
 * Base for view actions, storing the layout manager that each subclass's apply method operates on.
 */
package viewactions;

import androidx.recyclerview.widget.RecyclerView;

abstract class LayoutManagerViewAction implements ViewAction {

	private RecyclerView.LayoutManager layoutManager;

	LayoutManagerViewAction(RecyclerView.LayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}

	public RecyclerView.LayoutManager getLayoutManager() {
		return layoutManager;
	}
}
