package navigation;

/**
 * One group of the navigation drawer: the screen it opens and the title it shows.
 */
public class NavigationItem {

    /** The screen a drawer group stands for. */
    public enum ItemType {
        FRIENDS, CHAT, SHARE, TRACKS, GEOFENCE, PRIVILEGE_CENTER, AD_FREE_1_YEAR
    }

    private final ItemType type;
    private final String title;

    public NavigationItem(ItemType type, String title) {
        this.type = type;
        this.title = title;
    }

    public ItemType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }
}
