package contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import app.util2.TrackerLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the phone's contacts for e-mail addresses and phone numbers whose contact name or
 * address contains the query. Needs READ_CONTACTS.
 */
public class ContactSearcher {

	private static final int MAX_RESULTS = 20;
	private static final ContactSearcher instance = new ContactSearcher();

	public static ContactSearcher getInstance() {
		return instance;
	}

	/**
	 * Takes the address out of a field value: the text between '<' and '>' of "Name <address>",
	 * otherwise the whole value, trimmed.
	 */
	public static String extractAddress(String contact) {
		if (contact == null) {
			return null;
		}
		int start = contact.lastIndexOf('<');
		int end = contact.lastIndexOf('>');
		if (start >= 0 && end > start) {
			return contact.substring(start + 1, end).trim();
		}
		return contact.trim();
	}

	/**
	 * With emailOnly, phone numbers are left out. Entries are sorted by contact name; at most 20
	 * are returned.
	 */
	public List<ContactEntry> search(ContentResolver resolver, String query, boolean emailOnly) {
		List<ContactEntry> result = new ArrayList<ContactEntry>();
		String like = "%" + query + "%";
		String selection = "(" + ContactsContract.Data.MIMETYPE + "=?"
				+ (emailOnly ? "" : " OR " + ContactsContract.Data.MIMETYPE + "=?") + ") AND ("
				+ ContactsContract.Data.DISPLAY_NAME + " LIKE ? OR " + ContactsContract.Data.DATA1 + " LIKE ?)";
		String[] args = emailOnly
				? new String[] { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, like, like }
				: new String[] { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, like, like };
		Cursor cursor = null;
		try {
			cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
					new String[] { ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1 },
					selection, args, ContactsContract.Data.DISPLAY_NAME + " ASC");
			while (cursor != null && cursor.moveToNext() && result.size() < MAX_RESULTS) {
				String name = cursor.getString(0);
				String address = cursor.getString(2);
				if (address == null || address.length() == 0) {
					continue;
				}
				if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(cursor.getString(1))) {
					result.add(new ContactEntry(name, address, null));
				} else {
					result.add(new ContactEntry(name, null, address));
				}
			}
		} catch (Exception e) {
			TrackerLog.logException("Exception ContactSearcher.search", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
}
