/*
 * Static helpers for reading theme-dependent values: the font scale, and style attributes from a
 * TypedArray or a TintTypedArray. The resolve methods prefer loading a referenced resource id
 * through CompatResources. They fall back to the array's own value when there is no id or that
 * lookup gives null.
 */
package styles;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.widget.TintTypedArray;

import compat.CompatResources;

public abstract class ThemeResources {
    public static float getFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale;
    }

    /**
     * Returns index when the array holds a value there, else defaultIndex, so callers can fall
     * back to another attribute.
     */
    static int getIndexOrDefault(TypedArray array, int index, int defaultIndex) {
        return array.hasValue(index) ? index : defaultIndex;
    }

    /**
     * Both thresholds are inclusive: a scale of 2.0 counts as extra large, 1.5 as large but not
     * extra large, and 1.2 as neither.
     */
    public static boolean isExtraLargeFontScale(Context context) {
        return getFontScale(context) >= 2.0f;
    }

    public static boolean isLargeFontScale(Context context) {
        return getFontScale(context) >= 1.3f;
    }

    /**
     * If the attribute has no value, the array's own getColorStateList is used, which returns null
     * for an undefined attribute.
     */
    public static ColorStateList resolveColorStateList(Context context, TypedArray typedArray, int index) {
        if (typedArray.hasValue(index)) {
            int resId = typedArray.getResourceId(index, 0);
            if (resId != 0) {
                ColorStateList colorStateList = CompatResources.getColorStateList(context, resId);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }

        return typedArray.getColorStateList(index);
    }

    /**
     * Same lookup order as the TypedArray version, for the appcompat wrapper type.
     */
    public static ColorStateList resolveCompatColorStateList(Context context, TintTypedArray typedArray, int index) {
        if (typedArray.hasValue(index)) {
            int resId = typedArray.getResourceId(index, 0);
            if (resId != 0) {
                ColorStateList colorStateList = CompatResources.getColorStateList(context, resId);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }

        return typedArray.getColorStateList(index);
    }

    public static int resolveDimensionPixelSize(Context context, TypedArray typedArray, int index, int defaultValue) {
        TypedValue value = new TypedValue();
        // An attribute reference is resolved against the current theme.
        if (typedArray.getValue(index, value) && value.type == 2) {
            // value.data holds the referenced attribute, which the theme resolves; the temporary
            // array is recycled before returning.
            TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{value.data});
            int size = ta.getDimensionPixelSize(0, defaultValue);
            ta.recycle();
            return size;
        } else {
            // A plain dimension is read directly; a missing value gives defaultValue.
            return typedArray.getDimensionPixelSize(index, defaultValue);
        }
    }

    public static Drawable resolveDrawable(Context context, TypedArray typedArray, int index) {
        if (typedArray.hasValue(index)) {
            int resId = typedArray.getResourceId(index, 0);
            if (resId != 0) {
                Drawable drawable = CompatResources.getDrawable(context, resId);
                if (drawable != null) {
                    return drawable;
                }
            }
        }

        return typedArray.getDrawable(index);
    }

    /**
     * Returns null when the attribute is absent or holds no resource id, as with an inline value.
     */
    public static StyleInfo resolveTintInfo(Context context, TypedArray typedArray, int index) {
        if (typedArray.hasValue(index)) {
            int resId = typedArray.getResourceId(index, 0);
            if (resId != 0) {
                return new StyleInfo(context, resId);
            }
        }

        return null;
    }
}
