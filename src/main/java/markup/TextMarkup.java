package markup;

import android.net.Uri;

/**
 * Builds the guest link under which friends and guests see a user's position. The password is
 * added only when asked for and not empty.
 */
public final class TextMarkup {
    /**
     * Base of every guest link; ShareActivity finds a link in a message by this prefix.
     */
    public static final String GUEST_URL_BASE = "https://www.tracker.example/guest";

    private TextMarkup() {
    }

    /**
     * The guest link of the user, for showing in a notice.
     */
    public static String format(String username, String guestPassword, boolean includePassword, boolean encode) {
        return buildGuestUrl(username, guestPassword, includePassword, encode);
    }

    /**
     * GUEST_URL_BASE?user=NAME[&guestpassword=PWD]; with encode the values are URL-encoded.
     */
    public static String buildGuestUrl(String username, String guestPassword, boolean includePassword, boolean encode) {
        String user = username == null ? "" : username;
        String url = GUEST_URL_BASE + "?user=" + (encode ? Uri.encode(user) : user);
        if (includePassword && guestPassword != null && guestPassword.length() > 0) {
            url += "&guestpassword=" + (encode ? Uri.encode(guestPassword) : guestPassword);
        }
        return url;
    }
}
