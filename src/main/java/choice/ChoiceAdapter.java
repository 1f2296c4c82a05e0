/*
 * Backs a list of TextProvider rows, each optionally with a radio, checkbox or switch control, and
 * keeps the set of selected items that those controls reflect. The constructor fills defaults into
 * the shared Options, copies the given list and selection, and picks the control view id from the
 * mode. getView then inflates or reuses a row, binds its text directly or through a ViewBinder,
 * and wires its click, check and delete listeners. A check goes through selectExclusive, which
 * replaces the selection in RADIO and SELECT_ONCE modes, then through setItemChecked, which
 * updates the set and notifies the checked listener. A delete goes through an optional
 * RemoveInterceptor before removeItem drops the item.
 */
package choice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.labels.TextProvider;

public class ChoiceAdapter extends ArrayAdapter {
    /**
     * This is the caller's object: withDefaults fills missing values in place on it, so the caller
     * sees the defaults too.
     */
    private ChoiceAdapter.Options options;
    /**
     * The adapter's own copy of the rows, kept in step with the ArrayAdapter's list; getView
     * indexes this copy by position.
     */
    private List items;
    /**
     * Stays 0 in modes without a control, and getView's choiceId > 0 check relies on that to skip
     * showing one.
     */
    int choiceId;
    boolean showChoice;
    private LayoutInflater inflater;
    /**
     * A HashSet, so membership follows the items' equals and hashCode, and duplicates collapse
     * into one entry.
     */
    private Set selected;

    public ChoiceAdapter(Context context, List list, Set selected, ChoiceAdapter.Options options) {
        // No layout id is given to the superclass because getView inflates every row itself.
        super(context, -1);
        // Defaults must be in place before the switch below reads options.mode, since a switch on
        // a null enum throws.
        this.options = options = this.withDefaults(options);
        // Only radio, checkbox and switch modes show a compound button per row.
        switch (options.mode) {
            case RADIO:
            case CHECKBOX:
            case SWITCH:
                this.showChoice = true;
                // Each of the three modes maps to its own control id.
                if (options.mode == ChoiceAdapter.ChoiceMode.CHECKBOX) {
                    this.choiceId = 2131230926;
                } else if (options.mode == ChoiceAdapter.ChoiceMode.RADIO) {
                    this.choiceId = 2131231331;
                } else {
                    this.choiceId = 2131231433;
                }
                break;
            // SELECT_ONCE and NONE leave choiceId at 0 and show no control.
            default:
                this.showChoice = false;
        }

        this.items = new ArrayList();
        Iterator iterator = list.iterator();

        while (iterator.hasNext()) {
            // Each element is cast to TextProvider, so a list holding anything else fails here
            // with ClassCastException. Items go into both lists so the superclass count matches
            // the local list.
            TextProvider item = (TextProvider) iterator.next();
            this.items.add(item);
            this.add(item);
        }

        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        // Copies the caller's selection, so later checks change this set and not the caller's; an
        // empty set starts with nothing checked.
        this.selected = new HashSet();
        iterator = selected.iterator();

        while (iterator.hasNext()) {
            TextProvider selectedItem = (TextProvider) iterator.next();
            this.selected.add(selectedItem);
        }

        this.notifyDataSetChanged();
    }

    /**
     * Only null fields are filled, so values the caller set are kept, and a null argument is
     * replaced by a fresh Options that takes every default. The default on and off texts come from
     * string resources through getContext, which is valid because super(context, -1) has already
     * run.
     */
    private ChoiceAdapter.Options withDefaults(ChoiceAdapter.Options options) {
        if (options == null) {
            options = new ChoiceAdapter.Options();
        }

        if (options.onText == null) {
            options.onText = this.getContext().getString(2131755066);
        }

        if (options.offText == null) {
            options.offText = this.getContext().getString(2131755065);
        }

        if (options.mode == null) {
            options.mode = ChoiceAdapter.ChoiceMode.NONE;
        }

        return options;
    }

    /**
     * Removes the item from the selection, the local list and the adapter's list, then redraws;
     * getView reads the local list by position, so both lists must shrink together.
     */
    private void removeItem(TextProvider item) {
        this.selected.remove(item);
        this.items.remove(item);
        this.remove(item);
        this.notifyDataSetChanged();
    }

    /**
     * In RADIO and SELECT_ONCE modes the selection becomes just this item, and those cases fall
     * through to the redraw that every other mode does alone.
     */
    public void selectExclusive(int position, TextProvider item) {
        switch (this.options.mode) {
            case RADIO:
            case SELECT_ONCE:
                this.selected.clear();
                this.selected.add(item);
            default:
                this.notifyDataSetChanged();
        }
    }

    /**
     * Does not redraw, so other rows show the change only after a later notifyDataSetChanged, such
     * as the one selectExclusive makes.
     */
    public void setItemChecked(int position, TextProvider item, boolean checked) {
        if (checked) {
            this.selected.add(item);
        } else {
            this.selected.remove(item);
        }

        if (this.options.checkedListener != null) {
            this.options.checkedListener.onItemChecked(position, item, checked);
        }

    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        // Rows come from the local list, not from getItem.
        final TextProvider item = (TextProvider) this.items.get(position);
        ViewGroup container = null;
        // Only a freshly inflated row gets its inner layout, its visible control and its delete
        // button; a reused row keeps what it had when it was created, and container stays null for
        // it.
        if (contentView == null) {
            contentView = this.inflater.inflate(2131427422, (ViewGroup) null);
            container = (ViewGroup) contentView.findViewById(2131230964);
            // Without a binder a default layout fills the container; with one, the binder builds
            // the row contents.
            if (this.options.binder == null) {
                this.inflater.inflate(2131427423, container);
            } else {
                this.options.binder.createView(this.inflater, container, item);
            }

            if (this.choiceId > 0) {
                View choiceView = contentView.findViewById(this.choiceId);
                choiceView.setVisibility(View.VISIBLE);
                if (this.options.mode == ChoiceAdapter.ChoiceMode.SWITCH) {
                    Switch switchView = (Switch) choiceView;
                    switchView.setTextOn(this.options.onText);
                    switchView.setTextOff(this.options.offText);
                }
            }

            // The delete view is looked up by id and shown only if the layout has it.
            if (this.options.isDeletable()) {
                View img = contentView.findViewById(2131231606);
                if (img != null) {
                    img.setVisibility(View.VISIBLE);
                }
            }
        }

        // Binding runs for both new and reused rows, so the text matches this position.
        if (this.options.binder == null) {
            ((TextView) contentView.findViewById(2131231587)).setText(item.getDisplayName(this.getContext()));
        } else {
            this.options.binder.bindView(contentView, item);
        }

        if (this.showChoice) {
            final CompoundButton compound = (CompoundButton) contentView.findViewById(this.choiceId);
            // Clearing the listener first stops setChecked from firing the handler of the item
            // this view showed before it was reused.
            compound.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) null);
            compound.setChecked(this.selected.contains(item));
            // A user toggle applies the exclusive rule first, then records the new state and
            // informs the checked listener.
            compound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ChoiceAdapter.this.selectExclusive(position, item);
                    ChoiceAdapter.this.setItemChecked(position, item, isChecked);
                }
            });
            View.OnClickListener choiceClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the control has already toggled it. A tap elsewhere toggles it
                    // here, which runs the checked-change handler. Radio-like modes only ever set
                    // it on, so tapping a selected row keeps it selected, while CHECKBOX and
                    // SWITCH flip it.
                    if (v != compound) {
                        switch (ChoiceAdapter.this.options.mode) {
                            case RADIO:
                            case SELECT_ONCE:
                                if (!compound.isChecked()) {
                                    compound.setChecked(true);
                                }
                                break;
                            case CHECKBOX:
                            case SWITCH:
                                compound.setChecked(!compound.isChecked());
                        }
                    }

                    if (ChoiceAdapter.this.options.clickListener != null) {
                        ChoiceAdapter.this.options.clickListener.onItemClicked(position, item);
                    }

                }
            };
            // clickRow, true by default, makes the whole row clickable; otherwise clickContainer
            // limits this to the inner container. The control gets the listener in every branch,
            // so the click listener hears taps on it too.
            if (this.options.clickRow) {
                contentView.setOnClickListener(choiceClickListener);
                compound.setOnClickListener(choiceClickListener);
            } else if (this.options.clickContainer) {
                container.setOnClickListener(choiceClickListener);
                compound.setOnClickListener(choiceClickListener);
            } else {
                compound.setOnClickListener(choiceClickListener);
            }
        } else {
            // With no control shown, a click still updates the selection in RADIO and SELECT_ONCE
            // modes, then reports the click.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChoiceAdapter.this.selectExclusive(position, item);
                    if (ChoiceAdapter.this.options.clickListener != null) {
                        ChoiceAdapter.this.options.clickListener.onItemClicked(position, item);
                    }

                }
            };
            // With neither flag set, rows without a control get no click listener.
            if (this.options.clickRow) {
                contentView.setOnClickListener(clickListener);
            } else if (this.options.clickContainer) {
                container.setOnClickListener(clickListener);
            }
        }

        // The listener is attached on every bind, so removal targets the item this view now shows.
        if (this.options.isDeletable()) {
            View button = contentView.findViewById(2131231606);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without an interceptor, or when it allows it, the item is removed right away.
                        if (ChoiceAdapter.this.options.removeInterceptor == null || ChoiceAdapter.this.options.removeInterceptor.onRemoveRequested(position, item, new ChoiceAdapter.ItemRemovedListener<TextProvider>() {
                            @Override
                            public void onItemRemoved(TextProvider item) {
                                // An interceptor that returns false can remove the item later by
                                // calling this listener.
                                ChoiceAdapter.this.removeItem(item);
                            }
                        })) {
                            ChoiceAdapter.this.removeItem(item);
                        }

                    }
                });
            }
        }

        return contentView;
    }

    /**
     * Settings read by the adapter. mode, onText and offText are left null here and are filled by
     * withDefaults when an adapter is built.
     */
    public static class Options {
        private ChoiceAdapter.ChoiceMode mode = null;
        private ChoiceAdapter.OnItemClickListener clickListener;
        private ChoiceAdapter.OnItemCheckedListener checkedListener;
        /**
         * clickContainer is read only when clickRow is false.
         */
        private boolean clickRow = true;
        private boolean clickContainer = false;
        private String onText;
        private String offText;
        private ChoiceAdapter.ViewBinder binder = null;
        private boolean deletable;
        private ChoiceAdapter.RemoveInterceptor removeInterceptor;

        public Options() {
        }

        public ChoiceAdapter.OnItemClickListener getClickListener() {
            return this.clickListener;
        }

        public ChoiceAdapter.OnItemCheckedListener getCheckedListener() {
            return this.checkedListener;
        }

        public boolean isDeletable() {
            return this.deletable;
        }

        public void setRemoveInterceptor(ChoiceAdapter.RemoveInterceptor removeInterceptor) {
            this.removeInterceptor = removeInterceptor;
        }

        public void setClickListener(ChoiceAdapter.OnItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public void setCheckedListener(ChoiceAdapter.OnItemCheckedListener checkedListener) {
            this.checkedListener = checkedListener;
        }

        public void setClickRow(boolean clickRow) {
            this.clickRow = clickRow;
        }

        public void setDeletable(boolean deletable) {
            this.deletable = deletable;
        }

        public void setBinder(ChoiceAdapter.ViewBinder binder) {
            this.binder = binder;
        }

        public void setMode(ChoiceAdapter.ChoiceMode mode) {
            this.mode = mode;
        }
    }

    /**
     * createView runs once for each newly inflated row, to build its contents inside the
     * container; bindView runs on every getView call and receives the whole row view.
     */
    public interface ViewBinder<T> {
        void bindView(View view, T item);

        void createView(LayoutInflater inflater, ViewGroup container, T item);
    }

    /**
     * Returning true removes the item at once; returning false leaves it in place, and the
     * listener lets the implementation remove it later.
     */
    public interface RemoveInterceptor<T> {
        boolean onRemoveRequested(int position, T item, ChoiceAdapter.ItemRemovedListener listener);
    }

    public interface ItemRemovedListener<T> {
        void onItemRemoved(T item);
    }

    public interface OnItemCheckedListener<T> {
        void onItemChecked(int position, T item, boolean checked);
    }

    public interface OnItemClickListener<T> {
        void onItemClicked(int position, T item);
    }

    /**
     * RADIO and SELECT_ONCE make selectExclusive replace the selection with the tapped item;
     * CHECKBOX and SWITCH leave other selections alone; SELECT_ONCE and NONE show no control.
     */
    public static enum ChoiceMode {
        RADIO,
        SELECT_ONCE,
        CHECKBOX,
        SWITCH,
        NONE;
    }
}
