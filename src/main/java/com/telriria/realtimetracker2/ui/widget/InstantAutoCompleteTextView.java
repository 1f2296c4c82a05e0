package com.telriria.realtimetracker2.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * An auto-complete field that filters and shows its suggestions as soon as it gains the focus,
 * also while it is still empty.
 */
public class InstantAutoCompleteTextView extends AppCompatAutoCompleteTextView {

	public InstantAutoCompleteTextView(Context context) {
		super(context);
	}

	public InstantAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InstantAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public boolean enoughToFilter() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused && getAdapter() != null && getWindowVisibility() == VISIBLE) {
			performFiltering(getText(), 0);
			showDropDown();
		}
	}
}
