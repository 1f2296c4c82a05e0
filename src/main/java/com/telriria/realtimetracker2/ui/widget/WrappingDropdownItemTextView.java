/*
 * Measures and draws its text through its own StaticLayout, so that long dropdown entries wrap
 * onto several lines. onMeasure builds the layout from the measure spec's width, or from the
 * screen width when no width is given, and stores it in a field. onDraw then uses that stored
 * layout and centres it vertically inside the padding. Empty text sets the field to null, which
 * hands both measuring and drawing back to the superclass.
 */
package com.telriria.realtimetracker2.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import unnamed.DropdownItemTextView;

public class WrappingDropdownItemTextView extends DropdownItemTextView {
    /**
     * Set on every onMeasure call and read by onDraw. A null value means the superclass handles
     * drawing.
     */
    public StaticLayout layout;

    public WrappingDropdownItemTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        CharSequence text = getText();
        if (text == null || text.length() == 0) {
            layout = null;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // With no width constraint, the screen width is the wrapping limit.
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            // Ohne Breitenvorgabe: Bildschirmbreite als Constraint verwenden.
            widthSize = getResources().getDisplayMetrics().widthPixels;
        }

        TextPaint paint = getPaint();
        int availableWidth = widthSize - getPaddingLeft() - getPaddingRight();
        // If the padding uses up all the width, the text wraps at the screen width instead.
        if (availableWidth <= 0) {
            availableWidth = getResources().getDisplayMetrics().widthPixels;
        }
        layout = StaticLayout.Builder.obtain(
                        text,
                        0,
                        text.length(),
                        paint,
                        availableWidth
                )
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .build();

        int measuredWidth;
        int measuredHeight;

        // Without a width constraint the view is only as wide as its widest line: lines of 120.4
        // and 87 px with 16 px padding on each side give ceil(120.4) + 32 = 153. AT_MOST and
        // EXACTLY both take the full spec width.
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            // Ohne explizite Breite: auf "wrap_content" mit max. Bildschirmbreite
            float maxLineWidth = 0f;
            for (int i = 0; i < layout.getLineCount(); i++) {
                maxLineWidth = Math.max(maxLineWidth, layout.getLineWidth(i));
            }
            measuredWidth = (int) Math.ceil(maxLineWidth) + getPaddingLeft() + getPaddingRight();
        } else {
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        }

        measuredHeight = layout.getHeight() + getPaddingTop() + getPaddingBottom();

        // An exact height is kept as given; otherwise the layout height plus padding is used, but
        // never less than the suggested minimum.
        int finalHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec)
                : Math.max(measuredHeight, getSuggestedMinimumHeight());

        setMeasuredDimension(measuredWidth, finalHeight);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (layout == null) {
            super.onDraw(canvas);
            return;
        }

        canvas.save();

        float textHeight = layout.getHeight();
        float verticalSpace = getHeight() - getPaddingTop() - getPaddingBottom();
        // Centres the text in the space inside the padding: 100 px of space and 60 px of text give
        // a 20 px offset. The offset is clamped at 0, so text taller than the space starts at the
        // top padding.
        float topOffset = Math.max(0, (verticalSpace - textHeight) / 2f);

        canvas.translate(
                getPaddingLeft(),
                getPaddingTop() + topOffset
        );
        // The colour is copied on every draw because getCurrentTextColor reflects the view's
        // current state, such as pressed or disabled.
        layout.getPaint().setColor(getCurrentTextColor());
        layout.draw(canvas);

        canvas.restore();
    }
}
