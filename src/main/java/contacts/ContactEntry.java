package contacts;

/**
 * One address of a phone contact, found by ContactSearcher: either an e-mail address or a phone
 * number. Its text form, "Name <address>", is what an autocomplete field puts into its input, and
 * ContactSearcher.extractAddress takes the address back out of it.
 */
public class ContactEntry {
	public String name;
	public String email;
	public String phone;

	public ContactEntry(String name, String email, String phone) {
		this.name = name;
		this.email = email;
		this.phone = phone;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return email != null ? email : phone;
	}

	/**
	 * Without a name only the address is shown.
	 */
	public String getDisplayName() {
		if (name == null || name.length() == 0) {
			return getAddress();
		}
		return name + " <" + getAddress() + ">";
	}

	@Override
	public String toString() {
		return getDisplayName();
	}
}
