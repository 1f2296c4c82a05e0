package viewactions;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class DetachViewAction extends LayoutManagerViewAction implements ViewAction {

	DetachViewAction(RecyclerView.LayoutManager layoutManager) {
		super(layoutManager);
	}

	@Override
	public void apply(View v) {
		// Passes the view to the layout manager's t method.
		getLayoutManager().t(v);
	}

}
