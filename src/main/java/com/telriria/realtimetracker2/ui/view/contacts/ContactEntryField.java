/*
 * A single contact input row: an AutoCompleteTextView with a delete icon, and an optional email
 * check on focus change. Typing drives ContactFilter, whose performFiltering calls the static
 * queryContacts with this field's ContactSearchState. publishResults then refills
 * ContactSuggestionAdapter. queryContacts asks for READ_CONTACTS at most once per state, through
 * the parent activity, and searches only once the permission is granted. setParentActivity must be
 * called before any suggestions can appear.
 */
package com.telriria.realtimetracker2.ui.view.contacts;

import contacts.ContactEntry;

import contacts.ContactSearcher;

import app.util2.TrackerLog;

import permission.PermissionHelper;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telriria.realtimetracker2.R;
import com.telriria.realtimetracker2.ui.activity.NavigationDrawerActivity;

import java.util.ArrayList;
import java.util.List;

public class ContactEntryField extends LinearLayout {

    private String hint;
    private boolean requireEmail;
    private Context context;
    /**
     * Package-private, so other classes in this package can reach the input directly.
     */
    AutoCompleteTextView contactInput = null;

    /**
     * Passed to the adapter at construction. Later reassignments in publishResults do not change
     * the adapter's backing list, which is refilled through clear and add instead.
     */
    private List suggestions 						= new ArrayList<String>();
    private ContactSuggestionAdapter 	suggestionAdapter;
    private ContactFilter 				filter = new ContactFilter();

    /**
     * Kept in a separate object so the static queryContacts can read and update permission
     * progress without an instance of this view.
     */
    private ContactSearchState			state = new ContactSearchState();

    /**
     * emailOnly limits the contact search, while requireEmail only sets the keyboard type and the
     * "@" check. deleteViewVisibility is passed straight to View.setVisibility.
     */
    public ContactEntryField(Context context, boolean emailOnly, boolean requireEmail, int deleteViewVisibility, RemoveListener removeListener) {
        super(context);

        this.state.emailOnly	= emailOnly;
        this.requireEmail		= requireEmail;

        // requireEmail must be assigned before this call, because initView reads it to set the
        // input type and inside the focus listener.
        initView(context, deleteViewVisibility, removeListener);
    }

    // Initializes view and own listeners
    private void initView (Context context, int deleteViewVisibility, final RemoveListener removeListener) {
        this.context   = context;

        LayoutInflater.from(context).inflate(2131427374, this);

        ImageView deleteView = (ImageView) findViewById(R.id.field_contactentry_remove);
        deleteView.setVisibility(deleteViewVisibility);

        deleteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row never removes itself; the owner decides what deleting means.
                removeListener.onRemoveRequested(ContactEntryField.this);
            }
        });

        suggestionAdapter = new ContactSuggestionAdapter();
        contactInput = (AutoCompleteTextView) findViewById(R.id.contactentry_input);
        contactInput.setAdapter(suggestionAdapter);
        contactInput.setOnItemClickListener(suggestionAdapter);

        if (hint != null) {
            contactInput.setHint(hint);
        }
        if (requireEmail)
            contactInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        // Runs on both gaining and losing focus. For example, "bob" gets the error, "a@b" clears
        // it, and blank text clears it.
        contactInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Validate emails only
                if (requireEmail && contactInput.getText().toString().trim().length() > 0 && !contactInput.getText().toString().contains("@"))
                    contactInput.setError(context.getString(2131756306));
                else
                    contactInput.setError(null);
            }
        });
    }

    /**
     * Returns an empty list when the permission is not yet granted or when anything throws. The
     * request is asynchronous, so the call that triggers it returns nothing, and only later calls
     * search after the callback sets permissionGranted. Because permissionRequested is set first,
     * a denied permission is never asked for again through this state.
     */
    public static List queryContacts(ContactSearchState state, CharSequence constraint) {
        List results = new ArrayList();

        try {
            /**
             * Check contacts permission
             */
            if (!state.permissionGranted && !state.permissionRequested && state.parentActivity != null) {

                state.permissionRequested = true;

                // If the permission is already held, it is marked granted, and the search below
                // runs on this same call.
                if (!PermissionHelper.hasPermission(android.Manifest.permission.READ_CONTACTS)) {
                    state.parentActivity.requestPermission(
                            state.permissionRequestCode,
                            android.Manifest.permission.READ_CONTACTS, true, new PermissionHelper.PermissionCallback() {
                                @Override
                                public void onPermissionResult(int requestCode, String[] permission, int[] grantResult, boolean allGranted) {
                                    state.permissionGranted = allGranted;
                                }
                            }
                    );
                } else
                    state.permissionGranted = true;
            }

            // If permission is granted, go and search for contact
            if (state.permissionGranted) {
                // A null constraint becomes an empty query string.
                String queryString = (constraint != null) ? constraint.toString() : "";
                results = ContactSearcher.getInstance().search(state.parentActivity.getContentResolver(), queryString, state.emailOnly);
            }

        } catch (Throwable ex) {
            // Catches Throwable, so any failure in the permission or search path yields an empty
            // suggestion list.
            TrackerLog.logException("Exception ContactField.performFiltering", ex);
        }

        return results;
    }

    /**
     * onItemClick does nothing, so the text put into the field on selection comes from
     * Filter.convertResultToString. ContactFilter does not override it, so the entry's toString()
     * is used.
     */
    class ContactSuggestionAdapter extends ArrayAdapter implements AdapterView.OnItemClickListener, Filterable {
        public ContactSuggestionAdapter() {
            super(context, 2131427378, suggestions);
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TextView textView;
            // A new row comes from getDropDownView, and a recycled one is reused as is. In both
            // cases the text is then replaced with the display name.
            if (convertView == null) {
                // Inflate the layout if this is the first time this is being called
                textView = (TextView) getDropDownView(position, convertView, parent);
            } else {
                textView = (TextView)convertView;
            }

            // Safe to cast because publishResults only ever adds ContactEntry objects.
            ContactEntry entry = (ContactEntry) getItem(position);

            // Set the appropriate text in the TextView
            textView.setText(entry.getDisplayName());
            return textView;
        }

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
        }

    } // endclass adapter

    private class ContactFilter extends Filter {
        @Override
        protected Filter.FilterResults performFiltering(final CharSequence constraint) {

            Filter.FilterResults filterResults = new Filter.FilterResults();

            // Runs on the Filter's worker thread, so a permission request triggered from here
            // begins off the main thread.
            List foundContacts = queryContacts(state, constraint);

            filterResults.values = foundContacts;
            filterResults.count = foundContacts.size();

            return filterResults;
        }

        @Override
        protected void publishResults(final CharSequence constraint, Filter.FilterResults results) {
            // A null results.values is replaced with an empty list, so the loop below always has
            // something to iterate.
            suggestions = (ArrayList) results.values;

            if (suggestions == null)
                suggestions = new ArrayList<String>();

            // The old suggestions are cleared before the new ones are added, so the list is
            // replaced rather than appended to.
            suggestionAdapter.clear();

            for(ContactEntry ce : (List<ContactEntry>) suggestions)
                suggestionAdapter.add(ce);

            suggestionAdapter.notifyDataSetChanged();
        }
    } // end class Filter


    // Interfaces

    public interface RemoveListener {
        void onRemoveRequested(ContactEntryField entry);
    }

    /**
     * Returns the raw, untrimmed text.
     */
    public String getContact() {
        return contactInput.getText().toString();
    }

    public int getPermissionRequestCode() {
        return state.permissionRequestCode;
    }

    public void setContact(String contact) {
        contactInput.setText(contact);
    }

    public void setHint(String hint) {
        this.hint = hint;
        if (contactInput != null)
            this.contactInput.setHint(hint);
    }

    /**
     * Needed for both the permission request and the content resolver used by the search.
     */
    public void setParentActivity(NavigationDrawerActivity parentActivity) {
        this.state.parentActivity = parentActivity;
    }

    public void setPermissionRequestCode(int permissionRequestCode) {
        this.state.permissionRequestCode	= permissionRequestCode;
    }

    /**
     * Holds one field's search settings and permission progress. The two permission flags only
     * move from false to true within this code.
     */
    public static class ContactSearchState {
        public NavigationDrawerActivity parentActivity;
        public boolean					emailOnly;
        public boolean					permissionRequested	= false;
        public boolean					permissionGranted	= false;
        public int						permissionRequestCode;
    }
}
