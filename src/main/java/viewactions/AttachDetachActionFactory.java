/*
 * Factory whose insert action attaches a view at index 0 and whose remove action detaches it, both
 * sharing one layout manager.
 */
package viewactions;

import androidx.recyclerview.widget.RecyclerView;

class AttachDetachActionFactory implements ViewActionFactory {

	private RecyclerView.LayoutManager layoutManager;

	AttachDetachActionFactory(RecyclerView.LayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}

	@Override
	public ViewAction createInsertAction() {
		return new AttachViewAction(layoutManager);
	}

	@Override
	public ViewAction createRemoveAction() {
		return new DetachViewAction(layoutManager);
	}
}
