/*
 * Shows the adapter's choice list inside a dialog fragment, with an optional message, a title and
 * a list that can be sized to fit its rows. The caller hands over the items, the selection and
 * DialogOptions, and onCreateView builds a new ChoiceAdapter from them. It passes that same
 * options object, so the adapter fills its defaults into it. onItemClicked and onItemChecked
 * forward to the listeners held in those options and do nothing when none is set.
 */
package choice;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.List;
import java.util.Set;

import app.labels.TextProvider;

public class ChoiceDialogFragment<T extends TextProvider> extends DialogFragment implements ChoiceAdapter.OnItemCheckedListener<T>, ChoiceAdapter.OnItemClickListener<T> {
    private Set selectedItems;
    private ChoiceDialogFragment.DialogOptions options;
    private List items;
    private ChoiceAdapter adapter = null;

    public ChoiceDialogFragment() {
    }

    // Sizes the list to the summed height of its rows so it does not scroll on its own.
    public static void setListViewHeightBasedOnChildren(ListView lv) {
        // A list with no adapter is left as it is.
        Adapter listAdapter = lv.getAdapter();
        if (listAdapter != null) {
            int totalHeight = 0;

            for (int i = 0; i < listAdapter.getCount(); ++i) {
                // Each row is built fresh, with no view to reuse, and measured with unspecified
                // constraints to get its natural height.
                View listItem = listAdapter.getView(i, (View) null, lv);
                listItem.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = lv.getLayoutParams();
            // Dividers sit only between rows, so n rows add n - 1 divider heights: three rows of
            // 40 px with a 1 px divider give 120 + 2 = 122.
            params.height = totalHeight + lv.getDividerHeight() * (listAdapter.getCount() - 1);
            params.width = -1;
            lv.setLayoutParams(params);
            lv.requestLayout();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(2131558403, menu);
        MenuItem menuItem = menu.findItem(2131230775);
        menuItem.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Recreated by the system after a turn or a restart: setup never ran on this instance and
        // the listeners it took are gone, so the dialog closes.
        if (this.options == null) {
            dismiss();
            return null;
        }
        // Inflated without attaching, because the fragment attaches the returned view itself.
        View v = inflater.inflate(2131427415, container, false);
        // The message view is made visible and filled only when a message is set.
        if (this.options.message != null) {
            TextView txtMessage = (TextView) v.findViewById(2131231159);
            txtMessage.setVisibility(View.VISIBLE);
            txtMessage.setText(this.options.message);
        }

        // getDialog is null when the fragment is shown embedded instead of as a dialog, and the
        // title is then skipped.
        if (this.getDialog() != null) {
            this.getDialog().setTitle(this.options.title);
        }

        // A new adapter is built each time the view is created, replacing any adapter passed to
        // setup.
        this.adapter = new ChoiceAdapter(this.getActivity(), this.items, this.selectedItems, this.options);
        ListView listView = (ListView) v.findViewById(16908298);
        listView.setAdapter(this.adapter);
        // Measuring comes after setAdapter because it reads the rows through the list's adapter.
        if (this.options.wrapContent) {
            setListViewHeightBasedOnChildren(listView);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClicked(int position, T item) {
        // Listeners are read from options on each call, so a later setOptions applies to later
        // events.
        if (this.options.getClickListener() != null) {
            this.options.getClickListener().onItemClicked(position, item);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onItemChecked(int position, T item, boolean checked) {
        if (this.options.getCheckedListener() != null) {
            this.options.getCheckedListener().onItemChecked(position, item, checked);
        }

    }

    /**
     * setup or setOptions must run before the view is created, because onCreateView reads options,
     * items and selection; without options it closes the dialog.
     */
    public void setup(List items, Set selectedItems, ChoiceDialogFragment.DialogOptions options) {
        this.setup(items, selectedItems, options, (ChoiceAdapter) null);
    }

    /**
     * Stores the references as given; the selection is copied only later, when the adapter is
     * built.
     */
    public void setup(List items, Set selectedItems, ChoiceDialogFragment.DialogOptions options, ChoiceAdapter adapter) {
        this.items = items;
        this.selectedItems = selectedItems;
        this.adapter = adapter;
        this.options = options;
    }

    /**
     * Replaces only the options and keeps the items and selection from an earlier setup.
     */
    public void setOptions(ChoiceDialogFragment.DialogOptions options) {
        this.options = options;
    }

    /**
     * Adds settings used only by the dialog. title is set through setTitle3, while message and
     * wrapContent have no setter here, and wrapContent starts false.
     */
    public static class DialogOptions<T> extends ChoiceAdapter.Options {
        private String message;
        private String title;
        private boolean wrapContent;

        public void setTitle3(String title) {
            this.title = title;
        }
    }

    public interface MenuActionListener {
    }
}
