package app.recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Iterator;

/**
 * Walks the layout manager's attached child views by index, not the adapter's items.
 */
public class ChildViewIterable implements Iterable<View> {

    private RecyclerView.LayoutManager layoutManager;

    public ChildViewIterable(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public Iterator<View> iterator() {
        return new Iterator<View>() {
            int position = 0;

            @Override
            public View next() {
                return layoutManager.getChildAt(position++);
            }

            @Override
            public boolean hasNext() {
                // The child count is read on every call, so adding or removing children
                // mid-iteration shifts which view comes next.
                return position < layoutManager.getChildCount();
            }
        };
    }
}
