/*
 * Asks the launcher to pin a home-screen shortcut. createIntent packs the shortcut id, label
 * resource, the fixed app icon resource and an extra key into an intent for this activity.
 * onCreate reads them back and finishes early on Android versions before O, when pinning is
 * unsupported or when any value is missing. Otherwise it builds a ShortcutInfo whose intent opens
 * ShortcutLaunchActivity with the extra key set to true, then hands it to PinShortcutTask on a new
 * thread.
 */
package com.telriria.realtimetracker2.ui.activity.shortcuts;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.telriria.realtimetracker2.R;

import unnamed.BaseActivity;
import unnamed.PinShortcutTask;
import unnamed.ShortcutInfoFactory;

public class ShortcutPinActivity extends BaseActivity {
    /**
     * Default for absent int extras; the check in onCreate treats 0 as missing, and 0 is never a
     * valid Android resource id.
     */
    public static final int DEFAULT_VALUE = 0;

    public static Intent createIntent(BaseActivity parent, String id, int labelResId, String extraKey) {
        Intent intent = new Intent(parent, ShortcutPinActivity.class);
        // Together these flags start the activity in a new, separate task even when one already
        // exists.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.putExtra("id", id);
        intent.putExtra("labelRes", labelResId);
        intent.putExtra("iconRes", R.drawable.rtt2_app_icon);
        intent.putExtra("extraKey", extraKey);
        return intent;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches pass through this window to whatever lies behind it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // ShortcutManager pin requests need API 26 (O) or later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            finish();
            return;
        }

        ShortcutManager shortcutMgr = getSystemService(ShortcutManager.class);
        if (shortcutMgr == null || !shortcutMgr.isRequestPinShortcutSupported()) {
            finish();
            return;
        }
        String id = getIntent().getStringExtra("id");
        int labelRes = getIntent().getIntExtra("labelRes", DEFAULT_VALUE);
        int iconRes = getIntent().getIntExtra("iconRes", DEFAULT_VALUE);
        String extraKey = getIntent().getStringExtra("extraKey");
        // A missing extra aborts the whole request rather than pinning a partial shortcut.
        if (id == null || labelRes == 0 || iconRes == 0 || extraKey == null) {
            finish();
            return;
        }

        Intent intent = new Intent(this, ShortcutLaunchActivity.class);
        // ShortcutInfo.Builder rejects intents that have no action, so one is set here.
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra(extraKey, true);

        ShortcutInfo shortcutInfo = ShortcutInfoFactory.create(this, id)
                .setShortLabel(getString(labelRes))
                .setIcon(Icon.createWithResource(this, iconRes))
                .setIntent(intent)
                .build();

        new Thread(new PinShortcutTask(12, this, shortcutMgr, shortcutInfo)).start();
    }
}
