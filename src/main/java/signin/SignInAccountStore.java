/*
 * Reads the saved sign-in account from a private shared-preferences file, through one process-wide
 * instance bound to the application context. A stored default-account value names a second
 * preference entry that holds the account as JSON. Each preference read is guarded by a lock held
 * by the instance.
 */
package signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import util.Checks;

import org.json.JSONException;

public class SignInAccountStore {
    private static final Lock instanceLock = new ReentrantLock();
    private static SignInAccountStore instance;
    private final Lock lock = new ReentrantLock();
    private final SharedPreferences prefs;

    SignInAccountStore(Context context) {
        this.prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    /**
     * A static lock guards creation, so concurrent first calls build only one instance; the
     * application context is kept, so no activity is held.
     */
    public static SignInAccountStore getInstance(Context context) {
        Checks.checkNotNull(context);
        instanceLock.lock();
        try {
            if (instance == null) {
                instance = new SignInAccountStore(context.getApplicationContext());
            }
            return instance;
        } finally {
            instanceLock.unlock();
        }
    }

    /**
     * Builds "prefix:suffix" in a buffer sized to the exact length; joinKey("googleSignInAccount",
     * "abc") gives "googleSignInAccount:abc".
     */
    private static final String joinKey(String str, String str2) {
        return new StringBuilder(str.length() + 1 + str2.length()).append(str).append(":").append(str2).toString();
    }

    public GoogleSignInAccount getSavedSignInAccount() {
        GoogleSignInAccount googleSignInAccount = null;
        String readString = readString("defaultGoogleSignInAccount");
        boolean isEmpty = TextUtils.isEmpty(readString);
        // A missing or empty default value means no saved account, so null is returned without a
        // second read.
        if (!isEmpty) {
            String readString2 = readString(joinKey("googleSignInAccount", readString));
            if (readString2 != null) {
                try {
                    // A JSONException is swallowed, and the method returns null, as it does when
                    // no account is saved.
                    googleSignInAccount = GoogleSignInAccount.u0(readString2);
                } catch (JSONException e) {
                }
            }
        }
        return googleSignInAccount;
    }

    protected final String readString(String str) {
        this.lock.lock();
        try {
            return this.prefs.getString(str, null);
        } finally {
            this.lock.unlock();
        }
    }
}
