/*
 * ViewAction that calls addView on the layout manager passed in at construction, putting the view
 * first.
 */
package viewactions;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class InsertViewAction extends LayoutManagerViewAction {

	InsertViewAction(RecyclerView.LayoutManager layoutManager) {
		super(layoutManager);
	}

	@Override
	public void apply(View view) {
		// Adds the view at index 0.
		getLayoutManager().addView(view, 0);
	}

}
