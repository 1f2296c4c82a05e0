package viewactions;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class RemoveViewAction extends LayoutManagerViewAction {

	RemoveViewAction(RecyclerView.LayoutManager layoutManager) {
		super(layoutManager);
	}

	@Override
	public void apply(View view) {
		// Passes the view to the layout manager's r method.
		this.getLayoutManager().r(view);
	}
}
