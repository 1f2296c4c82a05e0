package navigation;

import android.content.Context;

import com.telriria.realtimetracker2.R;

import java.util.ArrayList;
import java.util.List;

import app.config.AppConfig;
import tracking.PremiumFeature;

/**
 * The groups of the main screen's navigation drawer.
 */
public abstract class NavigationItems {

    /**
     * Friends come first, since their group lists the friends; the ad-free offer is listed only
     * while the user does not have it.
     */
    public static List<NavigationItem> buildItems(Context context) {
        List<NavigationItem> items = new ArrayList<>();
        items.add(new NavigationItem(NavigationItem.ItemType.FRIENDS, context.getString(R.string.drawer_item_friends)));
        items.add(new NavigationItem(NavigationItem.ItemType.CHAT, context.getString(R.string.drawer_item_chat)));
        items.add(new NavigationItem(NavigationItem.ItemType.SHARE, context.getString(R.string.drawer_item_share)));
        items.add(new NavigationItem(NavigationItem.ItemType.TRACKS, context.getString(R.string.drawer_item_tracks)));
        items.add(new NavigationItem(NavigationItem.ItemType.GEOFENCE, context.getString(R.string.drawer_item_geofences)));
        items.add(new NavigationItem(NavigationItem.ItemType.PRIVILEGE_CENTER, context.getString(R.string.drawer_item_privilege_center)));
        if (!AppConfig.hasPrivilege(PremiumFeature.AD_FREE)) {
            items.add(new NavigationItem(NavigationItem.ItemType.AD_FREE_1_YEAR, context.getString(R.string.drawer_item_ad_free_1_year)));
        }
        return items;
    }
}
