package com.telriria.realtimetracker2.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.telriria.realtimetracker2.R;

import unnamed.RangeUtils;
import unnamed.ThemeAttributes;

/**
 * A chat-bubble-style tooltip: rounded rectangle with a downward-pointing arrow
 * at the bottom, centered unless a pointer position is set. The fill and stroke
 * colours come from the <em>Guest Zone</em> theme attributes.
 *
 * <p>The arrow tip is positioned at the bubble's own bottom edge.
 * Both arrow and body are filled with the same color so they appear as a single
 * continuous shape; only the outer perimeter carries a stroke.
 */
public final class TooltipBubbleView extends FrameLayout {

    public final float cornerRadius;
    public final float strokeWidth;
    public final float arrowWidth;
    public final float arrowHeight;

    public final Paint fillPaint;
    public final Paint strokePaint;

    public final Path bubblePath = new Path();

    /** X position of the arrow tip, in this view's local coordinates; negative centres it. */
    public float pointerCenterX = -1f;

    public TooltipBubbleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        cornerRadius = 12 * density;
        strokeWidth  = 1  * density;
        arrowWidth   = 16 * density;
        arrowHeight  = 8  * density;

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(ThemeAttributes.getColor(getContext(), R.attr.colorGuestZoneContainer, 0));

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(ThemeAttributes.getColor(getContext(), R.attr.colorGuestZoneOutline, 0));

        // FrameLayout skips onDraw by default; without this line the bubble would not be painted.
        setWillNotDraw(false);
        // Padding keeps the children off the stroke, corners and arrow. At density 2: inset 2, top
        // 26, end 18, bottom 42, start 34 px.
        int strokeInsetH = (int) (strokeWidth / 2) + 1;
        int topPad = strokeInsetH + (int) cornerRadius;
        int endPad = strokeInsetH + (int) arrowHeight;
        int bottomPad = (int) arrowHeight + topPad;
        int leftPad = strokeInsetH + (int) arrowWidth;
        setPaddingRelative(leftPad, topPad, endPad, bottomPad);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float w = getWidth();
        // The body ends arrowHeight above the bottom edge; the arrow fills that strip.
        float h = getHeight() - arrowHeight;
        if (w <= 0 || h <= 0) return;

        float sHalf = strokeWidth / 2f;
        float arrowHalfW = arrowWidth / 2f;

        // Clamping keeps the arrow base on the straight bottom edge between the corners. For w =
        // 200 at density 2 the range is 41 to 159. When the bubble is too narrow, min and max swap
        // so the clamp still has a valid range.
        float minX = sHalf + cornerRadius + arrowHalfW;
        float maxX = (w - sHalf) - cornerRadius - arrowHalfW;
        float cx = (pointerCenterX >= 0) ? pointerCenterX : w / 2f;
        cx = RangeUtils.clamp(cx, Math.min(minX, maxX), Math.max(minX, maxX));

        RectF rect = new RectF(sHalf, sHalf, w - sHalf, h - sHalf);
        Path path = bubblePath;
        // rewind() resets the shared path without freeing its storage, so nothing is allocated per
        // frame.
        path.rewind();
        // Body with rounded corners
        path.moveTo(rect.left + cornerRadius, rect.top);
        path.lineTo(rect.right - cornerRadius, rect.top);
        path.arcTo(rect.right - 2 * cornerRadius, rect.top, rect.right, rect.top + 2 * cornerRadius, -90, 90, false);
        path.lineTo(rect.right, rect.bottom - cornerRadius);
        path.arcTo(rect.right - 2 * cornerRadius, rect.bottom - 2 * cornerRadius, rect.right, rect.bottom, 0, 90, false);
        // Downward-pointing arrow from right edge of arrow to left edge
        path.lineTo(cx + arrowHalfW, rect.bottom);
        // The tip sits half a stroke above the view's bottom so the outline is not clipped.
        path.lineTo(cx, getHeight() - sHalf);
        path.lineTo(cx - arrowHalfW, rect.bottom);
        path.lineTo(rect.left + cornerRadius, rect.bottom);
        path.arcTo(rect.left, rect.bottom - 2 * cornerRadius, rect.left + 2 * cornerRadius, rect.bottom, 90, 90, false);
        path.lineTo(rect.left, rect.top + cornerRadius);
        path.arcTo(rect.left, rect.top, rect.left + 2 * cornerRadius, rect.top + 2 * cornerRadius, 180, 90, false);
        path.close();

        // Fill is drawn before stroke so the outline stays visible on top.
        canvas.drawPath(path, fillPaint);
        canvas.drawPath(path, strokePaint);
    }

    /**
     * Sets the X coordinate (in this view's local coordinates) at which the
     * arrow tip should be anchored. Values outside the straight bottom edge
     * between the rounded corners are clamped; a negative value centres the arrow.
     */
    public void setPointerCenterX(float xInBubble) {
        // Stores the value unclamped; clamping happens at draw time against the current width.
        pointerCenterX = xInBubble;
        invalidate();
    }
}
