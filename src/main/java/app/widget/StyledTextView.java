/*
 * A text view that, when the theme flag is enabled, reads a line height from a text appearance
 * style and applies it with setLineHeight. At construction the context is wrapped by
 * ThemeOverlays.themedContext. If the view's own attributes give no line height, the style
 * resource they name is read and its line height applied. setTextAppearance does the same after
 * the superclass has applied the appearance. Attribute lookups go through readFirstAttr, which
 * takes the first non-negative pixel size, or -1 when none resolves.
 */
package app.widget;

import attrs.FlagAttrs;
import attrs.TextStyleAttrs;
import app.ui.theme.ThemeOverlays;
import styles.ThemeFlags;
import styles.ThemeResources;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.E_2;

public class StyledTextView extends E_2 {

    /**
     * Uses the platform textViewStyle as the default style attribute.
     */
    public StyledTextView(Context context, AttributeSet attrs){
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public StyledTextView(Context context, AttributeSet attrs, int defStyleAttr){
        super(ThemeOverlays.themedContext(context, attrs, defStyleAttr, 0), attrs, defStyleAttr);
        applyStyleAttributes(attrs, defStyleAttr, 0);
    }

    @Override
    public void setTextAppearance(Context context, int resId){
        super.setTextAppearance(context, resId);
        // The flag is checked against the context passed in, not the view's own context.
        if(isThemeEnabled(context)){
            applyTextAppearance(context.getTheme(), resId);
        }
    }

    private void applyStyleAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes){
        Context context = getContext();
        if(!isThemeEnabled(context)){
            return;
        }

        Resources.Theme theme = context.getTheme();
        // A line height given directly on the view wins, so the style's appearance is applied only
        // when none was found.
        if(!hasLineHeightAttr(context, theme, attrs, defStyleAttr, defStyleRes)){
            int styleResId = readStyleResourceId(theme, attrs, defStyleAttr, defStyleRes);
            // A result of -1 means no style resource was set, so nothing is applied.
            if(styleResId != -1){
                applyTextAppearance(theme, styleResId);
            }
        }
    }

    private static boolean hasLineHeightAttr(Context context,
                                             Resources.Theme theme,
                                             AttributeSet attrs,
                                             int defStyleAttr,
                                             int defStyleRes){
        TypedArray a = theme.obtainStyledAttributes(attrs, TextStyleAttrs.THEME_ATTRS, defStyleAttr, defStyleRes);
        // Checks the text-appearance override first, then the line-height override; either one
        // counts as present.
        int lineHeight = readFirstAttr(context, a,
                TextStyleAttrs.TEXT_APPEARANCE_OVERRIDE,
                TextStyleAttrs.LINE_HEIGHT_OVERRIDE);
        a.recycle();
        return lineHeight != -1;
    }

    private static boolean isThemeEnabled(Context context){
        return ThemeFlags.isEnabled(context, FlagAttrs.THEME_ENABLED, true);
    }

    private static int readStyleResourceId(Resources.Theme theme,
                                           AttributeSet attrs,
                                           int defStyleAttr,
                                           int defStyleRes){
        TypedArray a = theme.obtainStyledAttributes(attrs, TextStyleAttrs.THEME_ATTRS, defStyleAttr, defStyleRes);
        int styleResId = a.getResourceId(TextStyleAttrs.STYLE_RES_ATTR, -1);
        a.recycle();
        return styleResId;
    }

    private void applyTextAppearance(Resources.Theme theme, int resId){
        TypedArray a = theme.obtainStyledAttributes(resId, TextStyleAttrs.TEXT_APPEARANCE_ATTRS);
        int lineHeight = readFirstAttr(getContext(), a, TextStyleAttrs.LINE_HEIGHT_ATTRS, TextStyleAttrs.LINE_HEIGHT_ATTR);
        a.recycle();
        // A value of 0 is still applied; only -1, meaning nothing was resolved, is skipped.
        if(lineHeight >= 0){
            setLineHeight(lineHeight);
        }
    }

    private static int readFirstAttr(Context context, TypedArray a, int... attrs){
        int value = -1;
        // Stops at the first resolved value. For example, if the first attribute gives -1 and the
        // second gives 24, the result is 24 and later attributes are never read.
        for(int i = 0; i < attrs.length && value < 0; i++){
            value = ThemeResources.resolveDimensionPixelSize(context, a, attrs[i], -1);
        }
        return value;
    }
}
