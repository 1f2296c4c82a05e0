package app.lifecycle.savedstate;

/**
 * Holds ids used as keys for View.setTag.
 */
public abstract class TagKeys {

    // view tag id under which the saved-state owner is stored
    public static final int viewTreeOwnerKey = 2131231614;
}
