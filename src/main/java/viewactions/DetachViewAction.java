/*
 * ViewAction that calls detachView on the layout manager passed in at construction, the
 * counterpart of AttachViewAction.
 */
package viewactions;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class DetachViewAction extends LayoutManagerViewAction implements ViewAction {

	DetachViewAction(RecyclerView.LayoutManager layoutManager) {
		super(layoutManager);
	}

	@Override
	public void apply(View v) {
		// Detaches the view from the layout manager.
		getLayoutManager().detachView(v);
	}

}
