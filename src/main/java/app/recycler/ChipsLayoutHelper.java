package app.recycler;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.anchor.AnchorViewState;

/**
 * Mirrors the scroll, range, offset and extent callbacks of RecyclerView.LayoutManager, so each
 * call can be forwarded with the same arguments.
 */
public interface ChipsLayoutHelper {

    int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler,
                           RecyclerView.State state);

    int computeVerticalScrollRange(RecyclerView.State state);

    int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler,
                             RecyclerView.State state);

    int computeHorizontalScrollRange(RecyclerView.State state);


    boolean canFill(RecyclerView.Recycler recycler, RecyclerView.State state);


    /**
     * Builds a child's layout params from the given measure specs and the current anchor state.
     */
    RecyclerView.z_2 createLayoutParams(Context context,
                                        int widthSpec, int heightSpec,
                                        AnchorViewState anchorViewState);

    int computeHorizontalScrollOffset(RecyclerView.State state);

    boolean canScrollVertically();


    int computeVerticalScrollOffset(RecyclerView.State state);

    int computeVerticalScrollExtent(RecyclerView.State state);

    boolean canScrollHorizontally();

    int computeHorizontalScrollExtent(RecyclerView.State state);
}
