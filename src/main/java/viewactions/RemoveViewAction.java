package viewactions;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class RemoveViewAction extends LayoutManagerViewAction {

	RemoveViewAction(RecyclerView.LayoutManager layoutManager) {
		super(layoutManager);
	}

	@Override
	public void apply(View view) {
		// Removes the view from the layout manager.
		this.getLayoutManager().removeView(view);
	}
}
