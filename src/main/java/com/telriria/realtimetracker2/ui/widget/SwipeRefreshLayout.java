/*
 * Extends the AndroidX SwipeRefreshLayout so that a ListView anywhere inside it decides whether a
 * pull-down may start a refresh. When there is no ListView, the library's own check is used
 * instead.
 */
package com.telriria.realtimetracker2.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.widget.ListViewCompat;

public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {

    /**
     * This two-argument constructor is the one used when the layout is inflated from XML.
     */
    public SwipeRefreshLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    // Looks for a ListView among the direct children first, then searches nested groups
    private ListView findListView(ViewGroup parent)
    {
        for(int v = 0; v<parent.getChildCount(); v++)
        {
            if (parent.getChildAt(v) instanceof ListView)
                return (ListView) parent.getChildAt(v);
        }
        // Recursion is depth-first in child order, so the first subtree that yields a ListView
        // ends the search, even if a later sibling holds a shallower one.
        for(int v = 0; v<parent.getChildCount(); v++)
        {
            if (parent.getChildAt(v) instanceof ViewGroup) {
                ListView result = findListView((ViewGroup)parent.getChildAt(v));
                if (result != null)
                    return result;
            }

        }
        return null;
    }

    @Override
    public boolean canChildScrollUp() {
        ListView lv = findListView(this);
        if (lv != null){
            // Direction -1 asks whether the list can still scroll toward its top. True keeps the
            // gesture with the list, so no refresh starts.
            return ListViewCompat.canScrollList(lv, -1);
        }
        else
            return super.canChildScrollUp();
    }

}
