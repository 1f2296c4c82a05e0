/*
 * A composite view that keeps an ordered list of ContactEntryField rows in step with the children
 * of containerView; every add and remove touches both. The add icon appends a focused row, and a
 * row's delete icon removes it unless it is the only row, in which case the row is cleared. The
 * parent activity and permission request code are pushed to existing rows by the setters and to
 * new rows in addContactField. Named ContactGroups are loaded from and saved to AppConfig: loading
 * fills the rows from a dialog list that also offers per-group delete, and saving asks for a name
 * and confirms before overwriting.
 */
package com.telriria.realtimetracker2.ui.view.contacts;

import app.config.AppConfig;

import app.tracking.notify.ToastHelper;

import app.util2.AlertDialogUtil;

import app.util2.TrackerLog;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.telriria.realtimetracker2.R;
import com.telriria.realtimetracker2.ui.activity.MainActivity;
import com.telriria.realtimetracker2.ui.activity.NavigationDrawerActivity;
import com.telriria.trackingservice.dto.ContactGroup;

import contacts.ContactGroupAdapter;

import java.util.ArrayList;
import java.util.List;

public class ContactsField extends LinearLayout {
    private Context context;
    private NavigationDrawerActivity parentActivity;

    /**
     * Same order as the views in containerView, so index i here is the i-th visible row.
     */
    private List contactFields = new ArrayList<ContactEntryField>();
    private ViewGroup containerView;
    private boolean emailOnly;
    /**
     * Copied into a row only if parentActivity is already set when the row is added.
     */
    private int		permissionRequestCode;

    ContactGroupAdapter	groupAdapter;

    public ContactsField(Context context, AttributeSet attrs) {
        super(context, attrs);

        // This value is passed to each new row as requireEmail. It controls the email keyboard and
        // "@" check, not the search, which is always built with emailOnly false.
        this.emailOnly  = MainActivity.canUseInstallReferrer();
        initView(context);

    }

    private void addContactField() {
        ContactEntryField.RemoveListener removeListener = new ContactEntryField.RemoveListener() {
            @Override
            public void onRemoveRequested(ContactEntryField entry) {
                // Keeps at least one row: the last remaining row is cleared rather than removed.
                if (contactFields.size() > 1) {
                    removeContactField(entry);

                } else {
                    entry.setContact("");
                }
            }
        };
        // A visibility of 0 is View.VISIBLE, so every row shows its delete icon.
        ContactEntryField entry = new ContactEntryField(context, false, emailOnly, 0, removeListener);

        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        entry.setLayoutParams(params);

        if (parentActivity != null) {
            entry.setParentActivity(parentActivity);
            entry.setPermissionRequestCode(permissionRequestCode);
        }

        contactFields.add(entry);

        containerView.addView(entry);
    }

    // Initializes view and own listeners
    private void initView (Context context) {
        this.context   = context;

        LayoutInflater.from(context).inflate(2131427375, this);

        containerView  = (ViewGroup) findViewById(R.id.field_contacts_container);
        ImageView addContactView = (ImageView) findViewById(R.id.field_contacts_add);

        addContactView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addContactField();
                // addContactField appends the new row at the end, so the last element is the row
                // just created.
                ContactEntryField entry = (ContactEntryField) contactFields.get(contactFields.size() -1);
                entry.requestFocus();
            }
        });

        // Starts with one empty row.
        addContactField();

    } // end initView


    private void removeContactField(ContactEntryField entry) {
        contactFields.remove(entry);

        containerView.removeView(entry);
    }

    /**
     * Builds the group from the non-empty row values. When overwriting, the old entry is removed
     * by index before the new one is appended, so a replaced group moves to the end of the list.
     * The whole list is then saved.
     */
    private void storeContactGroup(final List allContactGroups, final String contactGroupName,final int existingIndex) {

        ContactGroup cg 	= new ContactGroup();
        cg.name 	= contactGroupName;

        List<String> contactValues = getContacts();

        for(String contactValue : contactValues)
            cg.contacts.add(contactValue);

        if (existingIndex >= 0)
            allContactGroups.remove(existingIndex);

        allContactGroups.add(cg);
        AppConfig.saveContactGroups(allContactGroups);

        ToastHelper.showToastText(getContext(), context.getString(2131755489, contactGroupName));
    }

    /**
     * Loads a contact group from a dialog list and puts the contacts into the current field, if selected.
     */
    public void showContactGroups() {
        try {

            List allContactGroups = AppConfig.loadContactGroups();
            // Nothing saved yet: show a toast and open no dialog.
            if (allContactGroups == null || allContactGroups.size() == 0) {
                ToastHelper.showToast(this.getContext(), 2131756402);
                return;
            }

            // Holds only the names for display. A click is matched back to a group by name,
            // relying on saveContactGroup keeping names unique.
            List contactGroupsList = new ArrayList();

            for(ContactGroup cg : (List<ContactGroup>) allContactGroups)
                contactGroupsList.add(cg.name);

            // custom dialog
            final Dialog dialog = new Dialog(getContext());
            dialog.setTitle(2131756277);
            // The platform list_content layout provides the ListView with id android.R.id.list
            // that is looked up below.
            dialog.setContentView(android.R.layout.list_content);
            dialog.setCancelable(true);

            final ListView listView = (ListView) dialog.findViewById(android.R.id.list);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    // The dialog closes first, then the first group whose name equals the clicked
                    // text replaces the rows.
                    String contactGroupName = (String) listView.getItemAtPosition(position);
                    dialog.dismiss();

                    if (contactGroupName == null)
                        return;

                    /**
                     * Find the contact group entry that matches
                     */
                    for(ContactGroup cg : (List<ContactGroup>) allContactGroups) {
                        if (cg.name.equals(contactGroupName)) {
                            setContactGroup(cg);
                            break;
                        }
                    }
                }
            });

            // On a confirmed delete, the name is removed from the adapter and the name list, and
            // the first matching group is removed from the stored list, which is saved right away.
            // The dialog closes once no groups remain.
            groupAdapter = new ContactGroupAdapter(this.getContext(), contactGroupsList,
                    new ContactGroupAdapter.DeleteListener() {
                        @Override
                        public void onDeleteRequested(final String selectedValue) {
                            AlertDialogUtil.showConfirmationDialog(getContext(),
                                    context.getString(2131756246),
                                    context.getString(2131755206, selectedValue),
                                    new AlertDialogUtil.ConfirmationCallback() {
                                        @Override
                                        public void onConfirmationResult(AlertDialogUtil.ConfirmationResult result) {
                                            if (result == AlertDialogUtil.ConfirmationResult.YES) {
                                                groupAdapter.remove(selectedValue);
                                                contactGroupsList.remove(selectedValue);
                                                for(ContactGroup cg : (List<ContactGroup>) allContactGroups) {
                                                    if (cg.name.equals(selectedValue)) {
                                                        allContactGroups.remove(cg);
                                                        break;
                                                    }
                                                }

                                                AppConfig.saveContactGroups(allContactGroups);

                                                if (allContactGroups.size() == 0)
                                                    dialog.dismiss();
                                            }
                                        }


                                    }
                            );
                        }
                    }
            );

            listView.setAdapter(groupAdapter);

            dialog.show();

        } catch (Exception ex) {
            // Any failure while loading or building the dialog is logged and reported with a
            // toast.
            TrackerLog.logException("ContactsField.loadcontacts",ex);

            ToastHelper.showToast(context, 2131756284);

        }
    }

    /**
     * Empty rows are skipped, but values are not trimmed, so a row holding only spaces is still
     * returned. For example, rows "a", "", "b" give [a, b].
     */
    public List<String> getContacts() {
        List<String> values = new ArrayList<String>();
        for(ContactEntryField entry : (List<ContactEntryField>) contactFields) {
            String value = entry.getContact();
            if (value.length() > 0)
                values.add(value);
        }
        return values;
    }

    public NavigationDrawerActivity getParentActivity() {
        return parentActivity;
    }

    /**
     * An index at or past the row count is ignored.
     */
    public void focusContactField(int index) {
        if (contactFields.size() > index) {
            ((ContactEntryField)contactFields.get(index)).requestFocus();
        }
    }

    public void saveContactGroup() {
        // Saving a group with no non-empty rows is refused with a toast.
        if (getContacts().size() == 0) {
            ToastHelper.showToast(getContext(), 2131756348);
            return;
        }

        AlertDialogUtil.showTextInputDialog(getContext(),
                context.getString(2131756274),
                context.getString(2131755437),
                 new AlertDialogUtil.TextInputCallback() {
                    @Override
                    public void onTextSubmitted(String value) {
                        // A null value returns silently; a blank name shows a toast before
                        // returning.
                        if (value == null || value.trim().length() == 0) {
                            if (value != null && value.trim().length() == 0) {
                                ToastHelper.showToast(getContext(), 2131756347);
                            }
                            return;
                        }

                        final String trimmedValue = value.trim();

                        /**
                         * Check if name already exists before we save
                         */
                        final List allContactGroups = AppConfig.loadContactGroups();
                        int existingIndex = -1;
                        // Names are compared exactly and case-sensitively against the trimmed
                        // input, so "Team" and "team" count as different groups.
                        for(int i = 0; i < allContactGroups.size(); ++i) {
                            ContactGroup cg = (ContactGroup) allContactGroups.get(i);
                            if (cg.name != null && cg.name.equals(trimmedValue)) {
                                existingIndex = i;
                                break;
                            }
                        }

                        // Copied into a final variable so the confirmation callback can use it.
                        final int index = existingIndex;
                        if (existingIndex != -1) {
                            AlertDialogUtil.showConfirmationDialog(getContext(),
                                    context.getString(2131756266),
                                    context.getString(2131755215, value),
                                    new AlertDialogUtil.ConfirmationCallback() {
                                        @Override
                                        public void onConfirmationResult(AlertDialogUtil.ConfirmationResult result) {
                                            if (result == AlertDialogUtil.ConfirmationResult.YES) {
                                                storeContactGroup(allContactGroups, trimmedValue,
                                                        index
                                                );
                                            }
                                        }
                                    }
                            );
                        } else {
                            // Add to list
                            storeContactGroup(allContactGroups, trimmedValue, existingIndex);
                        }
                    }
                },
                6
        );
    }

    /**
     * Removes rows from the end until there are no more rows than contacts, adds rows until the
     * counts match, then fills the rows by index. For example, 3 rows and a 1-contact group remove
     * rows 3 and 2, then set row 1. A group with no contacts removes every row.
     */
    public void setContactGroup(ContactGroup cg) {
        // Drop all contacts that do not fit
        List drops = contactFields;
        while (drops.size() > cg.contacts.size()) {
            removeContactField((ContactEntryField) drops.get(drops.size()-1));
        }

        // add new contacts if needed
        while (contactFields.size() < cg.contacts.size()) {
            addContactField();
        }
        // Set data
        for(int i = 0; i < contactFields.size(); ++i) {
            ContactEntryField entry = (ContactEntryField)contactFields.get(i);
            entry.setContact(cg.contacts.get(i));
        }
    }

    /**
     * Affects only rows added after this call; existing rows keep their setting.
     */
    public void setEmailAddressOnly(boolean emailOnly) {
        this.emailOnly = emailOnly;
    }

    /**
     * Updates the existing rows here; rows added later get the activity in addContactField.
     */
    public void setParentActivity(NavigationDrawerActivity parentActivity) {
        this.parentActivity = parentActivity;

        for(ContactEntryField entry : (List<ContactEntryField>) contactFields)
            entry.setParentActivity(parentActivity);
    }

    /**
     * Like setParentActivity, this updates every existing row, and rows added later receive the
     * code only while parentActivity is set.
     */
    public void setPermissionRequestCode(int permissionRequestCode) {
        this.permissionRequestCode = permissionRequestCode;
        for (ContactEntryField entry : (List<ContactEntryField>) contactFields)
            entry.setPermissionRequestCode(permissionRequestCode);
    }

}
