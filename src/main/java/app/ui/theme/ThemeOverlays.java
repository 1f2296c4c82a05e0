/*
 * Builds a themed Context for a view from its XML attributes. themedContext resolves the
 * materialThemeOverlay style, wraps the context in a ContextThemeWrapper with it, then layers any
 * android:theme or app:theme value from the same attribute set on top. When no overlay resolves,
 * or the context already carries that theme, the input context is returned unchanged.
 */
package app.ui.theme;

import com.google.android.material.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

public abstract class ThemeOverlays {

    /**
     * Index 0 is the platform theme attribute and index 1 the library one; resolveThemeOverlayId
     * reads them by these positions.
     */
    private static final int[] themeAttrs = new int[]{android.R.attr.theme, R.attr.theme};
    private static final int[] styleAttrs = new int[]{R.attr.materialThemeOverlay};

    private static int resolveThemeOverlayId(Context context, AttributeSet attributeSet) {
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, themeAttrs);
        final int themeOverlayId = obtainStyledAttributes.getResourceId(0, 0);
        final int overlayId2 = obtainStyledAttributes.getResourceId(1, 0);
        obtainStyledAttributes.recycle();
        // The platform attribute wins; the library one is used only when the first resolves to 0.
        return themeOverlayId == 0 ? overlayId2 : themeOverlayId;
    }

    private static int resolveStyleId(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        // Unlike the theme lookup, this honours the default style attribute and resource, so an
        // overlay set through a style is found too; 0 means none.
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, styleAttrs, defStyleAttr, defStyleRes);
        final int defaultThemeResId = obtainStyledAttributes.getResourceId(0, 0);
        obtainStyledAttributes.recycle();
        return defaultThemeResId;
    }

    // Wraps the context with the resolved overlay theme unless it already carries that theme.
    public static Context themedContext(Context context, AttributeSet attributeSet, int styleAttr, int styleRes) {
        final int resolveStyleId = resolveStyleId(context, attributeSet, styleAttr, styleRes);
        boolean alreadyThemed = false;
        if ((context instanceof ContextThemeWrapper) && ((ContextThemeWrapper) context).getThemeResId() == resolveStyleId) {
            alreadyThemed = true;
        }
        if (!(resolveStyleId == 0 || alreadyThemed)) {
            ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context, resolveStyleId);
            int resolveThemeOverlayId = resolveThemeOverlayId(context, attributeSet);
            if (resolveThemeOverlayId != 0) {
                // Applied with force=true so its values replace those of the overlay style; the
                // attributes are read through the original context, not the wrapper.
                themeWrapper.getTheme().applyStyle(resolveThemeOverlayId, true);
            }
            return themeWrapper;
        }
        return context;
    }
}
