// Stand-in for the chips library's com.tylersuehr.chips.ChipsInputLayout (the library is not
// served): a LinearLayout holding the selected chips (a tap removes one) and a ChipsEditText; typed
// text lists matching filtered chips and FilterMatcher results to pick, Enter adds the text as a chip.
package com.tylersuehr.chips;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChipsInputLayout extends LinearLayout {
	private final List<Chip> selected = new ArrayList<>();
	private final List<Chip> filtered = new ArrayList<>();
	private final LinearLayout chipRow;
	private final LinearLayout suggestions;
	private final ChipsEditText editText;
	private FilterMatcher filterMatcher;
	private boolean hideKeyboardOnChipClick = true;

	public interface FilterMatcher {
		List<? extends Chip> findMatchingChips(String constraint);
	}

	public ChipsInputLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Layout: this > FrameLayout > chip row > ChipsEditText (callers walk up three parents).
		FrameLayout box = new FrameLayout(context);
		chipRow = new LinearLayout(context);
		chipRow.setOrientation(VERTICAL);
		editText = new ChipsEditText(context);
		editText.setSingleLine(true);
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		chipRow.addView(editText);
		box.addView(chipRow);
		addView(box);
		suggestions = new LinearLayout(context);
		suggestions.setOrientation(VERTICAL);
		suggestions.setVisibility(GONE);
		addView(suggestions);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				showSuggestions(s.toString().trim());
			}
		});
		editText.setOnEditorActionListener((v, actionId, event) -> {
			boolean enter = actionId == EditorInfo.IME_ACTION_DONE
					|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN);
			String text = editText.getText().toString().trim();
			if (!enter || text.isEmpty()) return false;
			addSelectedChip(new TextChip(text));
			return true;
		});
	}

	public List<Chip> getSelectedChips() {
		return new ArrayList<>(selected);
	}

	public void addSelectedChip(Chip chip) {
		selected.add(chip);
		chipRow.addView(chipView(chip), chipRow.getChildCount() - 1);
		editText.setText("");
	}

	public void clearSelectedChips() {
		selected.clear();
		chipRow.removeViews(0, chipRow.getChildCount() - 1);
	}

	/** A chip offered while typing, when its title contains the typed text. */
	public void addFilteredChip(Chip chip) {
		filtered.add(chip);
	}

	public void setFilterMatcher(FilterMatcher matcher) {
		filterMatcher = matcher;
	}

	public void setHideKeyboardOnChipClick(boolean hide) {
		hideKeyboardOnChipClick = hide;
	}

	/** Called by the activity on every touch-down while the text field has focus: a touch outside closes the list. */
	public void onScreenMouseDown(MotionEvent event) {
		Rect bounds = new Rect();
		getGlobalVisibleRect(bounds);
		if (!bounds.contains((int) event.getRawX(), (int) event.getRawY())) suggestions.setVisibility(GONE);
	}

	private void showSuggestions(String text) {
		suggestions.removeAllViews();
		if (!text.isEmpty()) {
			String needle = text.toLowerCase(Locale.ROOT);
			List<Chip> matches = new ArrayList<>();
			for (Chip chip : filtered) {
				if (!selected.contains(chip) && chip.getTitle() != null && chip.getTitle().toLowerCase(Locale.ROOT).contains(needle)) matches.add(chip);
			}
			if (filterMatcher != null) matches.addAll(filterMatcher.findMatchingChips(text));
			for (Chip chip : matches) {
				TextView item = label(chip);
				item.setOnClickListener(v -> addSelectedChip(chip));
				suggestions.addView(item);
			}
		}
		suggestions.setVisibility(suggestions.getChildCount() > 0 ? VISIBLE : GONE);
	}

	private View chipView(Chip chip) {
		TextView view = label(chip);
		GradientDrawable background = new GradientDrawable();
		background.setColor(0xFFE0E0E0);
		background.setCornerRadius(32f);
		view.setBackground(background);
		view.setOnClickListener(v -> {
			if (hideKeyboardOnChipClick) {
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
			}
			selected.remove(chip);
			chipRow.removeView(v);
		});
		return view;
	}

	private TextView label(Chip chip) {
		TextView view = new TextView(getContext());
		String subtitle = chip.getSubtitle();
		view.setText(subtitle == null || subtitle.isEmpty() ? chip.getTitle() : chip.getTitle() + "\n" + subtitle);
		view.setTextColor(0xFF212121);
		view.setPadding(24, 12, 24, 12);
		return view;
	}

	/** A chip typed by hand: its text is the title, it has no tag. */
	private static final class TextChip extends Chip {
		private final String title;

		TextChip(String title) {
			this.title = title;
		}

		@Override
		public Object getId() {
			return title;
		}

		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public String getSubtitle() {
			return null;
		}

		@Override
		public Uri getAvatarUri() {
			return null;
		}

		@Override
		public Drawable getAvatarDrawable() {
			return null;
		}
	}
}
