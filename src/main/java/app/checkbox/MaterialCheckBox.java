/*
 * A checkbox that can swap in a cached four-state tint list blended from three theme colors. The
 * constructor wraps the context with a theme overlay and reads the styled attributes against that
 * wrapped context. It then passes any explicit button tint to c_2.d and stores the theme-color
 * flag. Later, onAttachedToWindow and setUseMaterialThemeColors hand c_2.d either the cached list
 * or null, depending on that flag.
 */
package app.checkbox;

import res.FlagAttrs;
import res.StyleRes;
import res.TextStyleAttrs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.v_2;
import androidx.core.widget.c_2;

import app.ui.theme.ThemeOverlays;

import colors.ThemeColors;

import com.google.android.material.internal.s_2;

import styles.ThemeResources;

/**
 * A check box that can be tinted with colors derived from the theme.
 *
 * @see #setUseMaterialThemeColors(boolean)
 */
public class MaterialCheckBox extends v_2 {
    private static final int DEF_STYLE_RES = StyleRes.defaultCheckBox;
    /**
     * State specs for ColorStateList, where a negative attribute means the state must be absent.
     * The first matching row wins, and the row order must line up with the colors array built in
     * getMaterialThemeColorsTintList.
     */
    private static final int[][] ENABLED_CHECKED_STATES = new int[][] {
        new int[] { android.R.attr.state_enabled, android.R.attr.state_checked },
        new int[] { android.R.attr.state_enabled, -android.R.attr.state_checked },
        new int[] { -android.R.attr.state_enabled, android.R.attr.state_checked },
        new int[] { -android.R.attr.state_enabled, -android.R.attr.state_checked }
    };

    /**
     * Built on first use and then kept, so turning the flag off and on again reuses the same list.
     */
    private ColorStateList materialThemeColorsTint;
    private boolean useMaterialThemeColors;

    public MaterialCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, FlagAttrs.checkboxStyle);
    }

    public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(
                ThemeOverlays.themedContext(context, attrs, defStyleAttr, DEF_STYLE_RES),
                attrs,
                defStyleAttr);

        // Get the wrapped context that was passed to the superclass.
        context = getContext();

        // Attributes are read through the wrapped context, so values supplied by the overlay theme
        // take part in resolution.
        TypedArray attributes =
                s_2.i(
                        context,
                        attrs,
                        TextStyleAttrs.checkBox,
                        defStyleAttr,
                        DEF_STYLE_RES);
        // An explicit button tint is applied only when the attribute is actually present in the
        // layout or style.
        if (attributes.hasValue(TextStyleAttrs.checkBoxButtonTint)) {
            c_2.d(
                    this,
                    ThemeResources.resolveColorStateList(
                            context,
                            attributes,
                            TextStyleAttrs.checkBoxButtonTint));
        }

        // Defaults to false. The array is recycled right after this read, so no further reads from
        // it may follow.
        useMaterialThemeColors = attributes.getBoolean(TextStyleAttrs.checkBoxUseMaterialThemeColors, false);
        attributes.recycle();
    }

    /** Builds the tint list from the theme colors once and caches it. */
    private ColorStateList getMaterialThemeColorsTintList() {
        if (materialThemeColorsTint == null) {
            int[][] states = ENABLED_CHECKED_STATES;
            int[] colors = new int[states.length];

            // The three theme colors are looked up through this view only once, when the list is
            // first built.
            int baseColor = ThemeColors.getColor(this, FlagAttrs.baseColor);
            int checkedColor = ThemeColors.getColor(this, FlagAttrs.checkedColor);
            int controlActivatedColor = ThemeColors.getColor(this, FlagAttrs.controlActivatedColor);

            // Enabled checked, enabled unchecked, disabled checked, disabled unchecked
            colors[0] = ThemeColors.blend(controlActivatedColor, baseColor, 1f);
            // Each state blends the activated color with a fixed ratio. Enabled checked uses 1f
            // against baseColor; enabled unchecked uses 0.54f, and both disabled rows use 0.38f,
            // against checkedColor.
            colors[1] = ThemeColors.blend(controlActivatedColor, checkedColor, 0.54f);
            colors[2] = ThemeColors.blend(controlActivatedColor, checkedColor, 0.38f);
            colors[3] = ThemeColors.blend(controlActivatedColor, checkedColor, 0.38f);

            materialThemeColorsTint = new ColorStateList(states, colors);
        }
        return materialThemeColorsTint;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reapplies the theme tint on attach only when the flag is set and c_2.b(this) gives null.
        if (useMaterialThemeColors && c_2.b(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    /**
     * Sets whether this CheckBox should be tinted using colors derived from the theme.
     *
     * @param useMaterialThemeColors whether to tint based on the theme colors
     */
    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        // Disabling passes null to c_2.d but keeps the cached list for a later enable.
        if (useMaterialThemeColors) {
            c_2.d(this, getMaterialThemeColorsTintList());
        } else {
            c_2.d(this, null);
        }
    }
}
