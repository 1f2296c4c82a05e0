/*
 * Shows the current selection as chips above an auto-complete text field, inside a rounded,
 * outlined vertical layout. The constructor inflates the child layout into this view, then wires
 * focus, item-click and editor-action listeners to the text field, each created with this view.
 * Each chip gets a close listener that holds both this view and the chip. setSelectedItems
 * rebuilds the selection through addChip, which skips text already present when case is ignored.
 * getSelectedItems reads the chips back in display order.
 */
package com.telriria.realtimetracker2.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.telriria.realtimetracker2.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.ChipCloseClickListener;
import unnamed.ChipEditorActionListener;
import unnamed.ChipFocusChangeListener;
import unnamed.ChipItemClickListener;
import unnamed.ChipSuggestionAdapter;
import unnamed.LetterTileBitmaps;
import unnamed.ThemeColors;

public class ChipInputView extends LinearLayout {

	public final MaterialAutoCompleteTextView autoCompleteTextView;
	public final ChipGroup chipGroup;
	public final int primaryColor;
	public final int outlineColor;
	public final GradientDrawable background;
	public final int strokeWidth;
	public final int doubleDensityPx;

	/**
	 * Pixel sizes are truncated, not rounded: with density 2.75 the 1dp stroke becomes (int) 2.75
	 * = 2 px and doubleDensityPx becomes (int) 5.5 = 5 px.
	 */
	public ChipInputView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs, 0);

		setOrientation(LinearLayout.VERTICAL);
		outlineColor = ThemeColors.resolve(context, R.attr.colorOutline);
		primaryColor = ThemeColors.resolve(context, R.attr.primary_color);

		float density = getResources().getDisplayMetrics().density;
		strokeWidth = (int) (1 * density);
		doubleDensityPx = (int) (2 * density);
		background = new GradientDrawable();
		background.setColor(Color.TRANSPARENT);
		background.setCornerRadius(10 * density);
		background.setStroke(strokeWidth, outlineColor);
		setBackground(background);
		int padPx12 = (int) (12 * density);
		int padPx8 = (int) (8 * density);
		setPadding(padPx12, padPx8, padPx12, padPx8);

		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflating with attachToRoot true has to happen before the findViewById calls below,
		// because the chip group and the text field exist as children only after this step.
		inflater.inflate(R.layout.widget_chip_input, this, true);

		chipGroup = findViewById(R.id.chip_group);
		autoCompleteTextView = findViewById(R.id.auto_complete_text_view);

		autoCompleteTextView.setOnFocusChangeListener(new ChipFocusChangeListener(0, this));
		autoCompleteTextView.setOnItemClickListener(new ChipItemClickListener(0, this));
		autoCompleteTextView.setOnEditorActionListener(new ChipEditorActionListener(0, this));

	}

	/**
	 * The duplicate check ignores case, so with a chip "Berlin" present, addChip("berlin") returns
	 * without adding anything. Each child is cast to Chip, so the group must hold only Chip views.
	 */
	public final void addChip(String text) {
		for (int i = 0; i < chipGroup.getChildCount(); i++) {
			Chip chip = (Chip) chipGroup.getChildAt(i);
			if (chip.getText().toString().equalsIgnoreCase(text)) {
				return;
			}
		}

		Chip chip = new Chip(getContext(), null);
		chip.setText(text);
		chip.setCloseIconVisible(true);
		chip.setOnCloseIconClickListener(new ChipCloseClickListener(this, 0, chip));
		Context ctx = getContext();
		int size = (int) getResources().getDimension(R.dimen.default_letter_tile_size);
		Bitmap bitmap = LetterTileBitmaps.createLetterTile(size, ctx, text);
		// The letter tile is optional; when the helper returns null, the chip is added with only
		// its text and close icon.
		if (bitmap != null) {
			chip.setChipIcon(new BitmapDrawable(getResources(), bitmap));
		}
		chipGroup.addView(chip);
	}

	/**
	 * Builds a new list on every call, in the chip group's child order, from each chip's displayed
	 * text.
	 */
	public List<String> getSelectedItems() {
		List<String> selectedItems = new ArrayList<>();
		for (int i = 0; i < chipGroup.getChildCount(); i++) {
			Chip chip = (Chip) chipGroup.getChildAt(i);
			selectedItems.add(chip.getText().toString());
		}
		return selectedItems;
	}

	public void setAdapter(ArrayAdapter<?> source) {
		autoCompleteTextView.setAdapter(source);
	}

	public void setAdapter(List<String> data) {
		// Unlike the ArrayAdapter overload, this adapter is built with this view as well as the
		// data.
		ChipSuggestionAdapter adapter = new ChipSuggestionAdapter(this, getContext(), data);
		autoCompleteTextView.setAdapter(adapter);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		autoCompleteTextView.setEnabled(enabled);
		// Only chips that exist at this moment receive the new state.
		for (int i = 0; i < chipGroup.getChildCount(); i++) {
			chipGroup.getChildAt(i).setEnabled(enabled);
		}
	}

	public void setHint(String hint) {
		autoCompleteTextView.setHint(hint);
	}

	public void setHint(int resId) {
		autoCompleteTextView.setHint(resId);
	}

	public void setSelectedItems(List<String> items) {
		// Replaces the whole selection. A null list leaves it empty, and among entries equal when
		// case is ignored only the first spelling becomes a chip.
		chipGroup.removeAllViews();
		if (items != null) {
			for (String item : items) {
				addChip(item);
			}
		}
	}
}
