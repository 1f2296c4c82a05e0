/*
 * ViewAction that calls attachView on the layout manager passed in at construction, putting the
 * view first.
 */
package viewactions;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class AttachViewAction extends LayoutManagerViewAction implements ViewAction {

	AttachViewAction(RecyclerView.LayoutManager layoutManager) {
		super(layoutManager);
	}

	@Override
	public void apply(View v) {
		// Attaches the view at index 0.
		getLayoutManager().attachView(v, 0);
	}

}
