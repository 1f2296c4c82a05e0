package viewactions;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class AttachViewAction extends LayoutManagerViewAction implements ViewAction {

	AttachViewAction(RecyclerView.LayoutManager layoutManager) {
		super(layoutManager);
	}

	@Override
	public void apply(View v) {
		// Passes the view to u, always with 0 as the second argument.
		getLayoutManager().u(v, 0);
	}

}
