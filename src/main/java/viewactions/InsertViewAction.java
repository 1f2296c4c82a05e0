package viewactions;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class InsertViewAction extends LayoutManagerViewAction {

	InsertViewAction(RecyclerView.LayoutManager layoutManager) {
		super(layoutManager);
	}

	@Override
	public void apply(View view) {
		// Passes the view to s, always with 0 as the second argument.
		getLayoutManager().s(view, 0);
	}

}
