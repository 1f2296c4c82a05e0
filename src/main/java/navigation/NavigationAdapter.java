package navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Drawer adapter: one row per NavigationItem group. Groups have no children here; a screen that
 * lists children under a group overrides the child methods.
 */
public class NavigationAdapter extends BaseExpandableListAdapter {
    private List<NavigationItem> items;
    private final Context context;

    /** context may be null: rows are then inflated with the list's context. */
    public NavigationAdapter(List<NavigationItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public void setItems(List<NavigationItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /** The position of the first group of the type, or -1. */
    public int getGroupPosition(NavigationItem.ItemType type) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getType() == type) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            Context ctx = context != null ? context : parent.getContext();
            v = LayoutInflater.from(ctx).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        ((TextView) v.findViewById(android.R.id.text1)).setText(items.get(groupPosition).getTitle());
        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
