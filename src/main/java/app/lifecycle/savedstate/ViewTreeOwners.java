/*
 * Stores a SavedStateOwner as a view tag under TagKeys.viewTreeOwnerKey, so getTag with that key
 * returns it.
 */
package app.lifecycle.savedstate;

import kotlin.jvm.internal.Intrinsics;

import android.view.View;

public abstract class ViewTreeOwners {
    public static final void setViewTreeSavedStateOwner(View view, SavedStateOwner owner) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        view.setTag(TagKeys.viewTreeOwnerKey, owner);
    }
}
