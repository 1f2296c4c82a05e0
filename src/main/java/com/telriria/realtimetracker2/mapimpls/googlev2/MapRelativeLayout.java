/*
 * Relative layout that hosts a map and hands its touch events and size changes to a GenericMap
 * listener set after construction. Until setListener is called, all three overrides fall back to
 * plain RelativeLayout behavior.
 */
package com.telriria.realtimetracker2.mapimpls.googlev2;

import app.map2.GenericMap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class MapRelativeLayout extends RelativeLayout {

    private GenericMap listener;

    public void setListener(final GenericMap listener) {
        this.listener = listener;
    }

    public MapRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Under Android's intercept rules, a true result steals the gesture from the child views
        // and sends it to onTouchEvent below, where the listener sees it again.
        if (listener != null) {
            return listener.onTouch(this, ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener != null) {
            listener.onLayoutChanged(this, w, h, oldw, oldh);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener != null) {
           return listener.onTouch(this, event);
        }
        return super.onTouchEvent(event);
    }
}
