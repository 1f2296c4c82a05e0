/*
 * Factory whose insert action adds a view at index 0 and whose remove action removes it, both
 * through the same layout manager.
 */
package viewactions;

import androidx.recyclerview.widget.RecyclerView;

class AddRemoveActionFactory implements ViewActionFactory {

	private RecyclerView.LayoutManager layoutManager;

	AddRemoveActionFactory(RecyclerView.LayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}

	@Override
	public ViewAction createInsertAction() {
		return new InsertViewAction(layoutManager);
	}

	@Override
	public ViewAction createRemoveAction() {
		return new RemoveViewAction(layoutManager);
	}
}
