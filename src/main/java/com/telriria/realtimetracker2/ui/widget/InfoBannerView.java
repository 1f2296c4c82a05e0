/*
 * Builds a horizontal banner that starts hidden. Its default content is a message text that takes
 * the spare width, followed by a chevron and a close-style icon that also start hidden; each of
 * the two carries a BannerClickListener created with this view and tag 0 or 1. The corner radius
 * and divider flag are read once from XML and reused by applyBackground and showPremium. showHint
 * and showPremium throw away all current children, build their own icon, text column and
 * background, and end by calling show, which fades the banner in, while hide removes it without
 * animation. applyTypeface makes the message, title, body, label and premium message texts follow
 * the theme's font attribute.
 */
package com.telriria.realtimetracker2.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.telriria.realtimetracker2.R;

import unnamed.BannerClickListener;
import unnamed.FontResources;
import unnamed.InfoBannerStyleable;
import unnamed.NavClickListener;
import unnamed.ThemeAttributes;

/**
 * A reusable inline banner that displays an information message.
 * <p>
 * Corner radius and a bottom divider are configured through XML attributes.
 * </p>
 */
public final class InfoBannerView extends LinearLayout {

	/**
	 * Cached display density, used to turn every dp size here into pixels.
	 */
	public final float density;

	public final TextView          messageView;
	public final TextView          chevronView;
	public final ImageView         iconView;
	public final float             cornerRadius;
	public final boolean           showDivider;

	public InfoBannerView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs, 0);

		density = getResources().getDisplayMetrics().density;

		// --- Build child views programmatically ---

		messageView = new TextView(context);
		LayoutParams msgParams = new LayoutParams(
			0, LayoutParams.WRAP_CONTENT, 1f);
		messageView.setLayoutParams(msgParams);
		messageView.setTextAppearance(
			R.style.TextAppearance_Material3_BodyMedium);
		applyTypeface(messageView);
		messageView.setLineSpacing(0f, 1.3f);

		chevronView = new TextView(context);
		LayoutParams chevronParams = new LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Adding 0.5f before the int cast rounds instead of truncating: at density 2.625, 8dp
		// gives 21.5 and becomes 21 px, while 20dp gives 53.0 and becomes 53 px.
		int chevronMargin = (int) (8 * density + 0.5f);
		chevronParams.setMarginStart(chevronMargin);
		chevronParams.gravity = Gravity.CENTER_VERTICAL;
		chevronView.setLayoutParams(chevronParams);
		chevronView.setText("\u203A"); // › right-pointing angle
		chevronView.setTextSize(18f);
		chevronView.setVisibility(GONE);

		iconView = new ImageView(context);
		int iconSize = (int) (20 * density + 0.5f);
		LayoutParams iconParams = new LayoutParams(iconSize, iconSize);
		iconParams.setMarginStart(chevronMargin);
		iconView.setLayoutParams(iconParams);
		iconView.setImageResource(R.drawable.ic_close_24);
		iconView.setScaleType(
			android.widget.ImageView.ScaleType.CENTER_INSIDE);
		// The icon is hidden from accessibility services, so only its click behaviour reaches the
		// user.
		iconView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		iconView.setVisibility(GONE);

		// --- Read XML attributes ---

		TypedArray a = context.obtainStyledAttributes(
			attrs, InfoBannerStyleable.ATTRS, 0, 0);
		// The indexes are positions in InfoBannerStyleable.ATTRS, so index 1 must be the corner
		// radius and index 0 the divider flag. Both default to off when the attribute is absent.
		cornerRadius = a.getDimension(1, 0f);
		showDivider = a.getBoolean(0, false);
		// The TypedArray is recycled only after both values have been copied into final fields.
		a.recycle();

		// --- Configure layout ---

		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int padH = (int) (16 * density + 0.5f);
		int padV = (int) (12 * density + 0.5f);
		setPadding(padH, padV, padH, padV);
		// Children are added in left-to-right order. The message, with width 0 and weight 1, takes
		// whatever space the chevron and icon leave.
		addView(messageView);
		addView(chevronView);
		addView(iconView);

		chevronView.setOnClickListener(new BannerClickListener(this, 0));
		iconView.setOnClickListener(new BannerClickListener(this, 1));

		// The banner starts hidden, so callers need show() or one of the preset methods to make it
		// appear.
		setVisibility(GONE);
	}

	/**
	 * Applies the app's theme font family to the given TextView.
	 */
	public static void applyTypeface(TextView tv) {
		// The view is left untouched when the theme does not define appFontFamily. A font resource
		// is loaded when one is referenced, with Typeface.DEFAULT if loading returns null.
		// Otherwise the attribute's string is used as a family name, with "sans-serif" when there
		// is no string.
		TypedValue val = new TypedValue();
		if (tv.getContext().getTheme().resolveAttribute(R.attr.appFontFamily, val, true)) {
			Typeface typeface;
			if (val.resourceId != 0) {
				typeface = FontResources.load(tv.getContext(), val.resourceId);
				if (typeface == null) typeface = Typeface.DEFAULT;
			} else {
				String fontFamily = val.string != null ? val.string.toString() : "sans-serif";
				typeface = Typeface.create(fontFamily, Typeface.NORMAL);
			}
			tv.setTypeface(typeface);
		}
	}

	/**
	 * Sets a filled background, rounded and outlined when a corner radius is set,
	 * optionally layered over a divider line at the bottom.
	 */
	public final void applyBackground(int fillColor, int strokeColor) {
		// With a corner radius of 0 the fill is drawn square and without any outline, so
		// strokeColor is ignored in that case.
		GradientDrawable content = new GradientDrawable();
		content.setColor(fillColor);
		if (cornerRadius > 0) {
			content.setCornerRadius(cornerRadius);
			int strokePx = (int) (1 * density + 0.5f);
			content.setStroke(strokePx, strokeColor);
		}

		// Layer 0 fills the whole area with the divider colour, and layer 1, the content, is inset
		// from the bottom by dividerHeight. Only a bottom strip of divider colour stays visible;
		// at density 3 it is 3.5 truncated to 3 px.
		if (showDivider) {
			int dividerColor = ThemeAttributes.getColor(getContext(), R.attr.list_divider, 0);
			GradientDrawable dividerDrawable = new GradientDrawable();
			dividerDrawable.setColor(dividerColor);
			LayerDrawable layerDrawable = new LayerDrawable(
				new GradientDrawable[]{dividerDrawable, content});
			int dividerHeight = (int) (1 * density + 0.5f);
			layerDrawable.setLayerInset(1, 0, 0, 0, dividerHeight);
			setBackground(layerDrawable);
		} else {
			setBackground(content);
		}
	}

	/**
	 * Hides the banner with no animation.
	 */
	public void hide() {
		// The check skips a redundant visibility change when the banner is already gone.
		if (getVisibility() != GONE) {
			setVisibility(GONE);
		}
	}

	/**
	 * Shows the banner with a 500ms fade-in animation.
	 * Has no effect if already visible.
	 */
	public void show() {
		// An INVISIBLE banner also counts as not visible here, so it fades in too. The animation
		// is started before the view is made visible.
		if (getVisibility() != VISIBLE) {
			AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
			fadeIn.setDuration(500);
			startAnimation(fadeIn);
			setVisibility(VISIBLE);
		}
	}

	// -------------------------------------------------------------------------
	//  Preset styles
	// -------------------------------------------------------------------------

	/**
	 * Displays a hint-styled banner with a link icon, a title and a bold message text.
	 *
	 * @param title   Title text
	 * @param message Bold body text
	 */
	public void showHint(String title, String message) {
		// This also removes the constructor-built message, chevron and icon views, so setMessage
		// and getTextView no longer affect anything on screen afterwards.
		removeAllViews();

		int containerColor = ThemeAttributes.getColor(getContext(), R.attr.colorHintContainer, 0);
		int onContainerColor = ThemeAttributes.getColor(getContext(), R.attr.colorOnHintContainer, 0);
		int accentColor      = ThemeAttributes.getColor(getContext(), R.attr.colorHintAccent, 0);

		// Flat background — tinted card, no outline
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(containerColor);
		float radiusPx = 16 * density;
		bg.setCornerRadius(radiusPx);
		bg.setStroke(0, 0x00000000);
		setBackground(bg);
		// Clears any ripple foreground that showPremium may have installed earlier.
		setForeground(null);

		// Horizontal layout: icon | text column
		setOrientation(LinearLayout.HORIZONTAL);
		// TOP gravity keeps the icon level with the first line when the texts wrap; the 1dp top
		// margin below moves the icon down a little further.
		setGravity(Gravity.TOP);
		int pad = (int) (14 * density + 0.5f);
		setPadding(pad, pad, pad, pad);

		// Link icon with accent tint
		ImageView icon = new ImageView(getContext());
		int iconSizePx = (int) (20 * density + 0.5f);
		LayoutParams iconLp = new LayoutParams(iconSizePx, iconSizePx);
		iconLp.setMarginEnd((int) (10 * density + 0.5f));
		iconLp.topMargin = (int) (1 * density + 0.5f);
		icon.setLayoutParams(iconLp);
		icon.setImageResource(R.drawable.ic_link_24);
		icon.setImageTintList(ColorStateList.valueOf(accentColor));
		icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		icon.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);

		// Text column: title + bold body message
		LinearLayout textColumn = new LinearLayout(getContext());
		// Width 0 with weight 1 makes the text column take all the width left after the icon.
		textColumn.setLayoutParams(new LayoutParams(0,
			LayoutParams.WRAP_CONTENT, 1f));
		textColumn.setOrientation(LinearLayout.VERTICAL);

		TextView titleView = new TextView(getContext());
		titleView.setLayoutParams(new LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		titleView.setText(title);
		titleView.setTextColor(onContainerColor);
		titleView.setTextSize(13f);
		applyTypeface(titleView);

		TextView body = new TextView(getContext());
		body.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
			LayoutParams.WRAP_CONTENT));
		body.setText(message);
		body.setTextColor(onContainerColor);
		body.setTextSize(13f);
		applyTypeface(body);
		// This must come after applyTypeface, because it builds the bold style from the themed
		// typeface that was just set.
		body.setTypeface(body.getTypeface(), Typeface.BOLD);

		textColumn.addView(titleView);
		textColumn.addView(body);

		addView(icon);
		addView(textColumn);

		show();
	}

	/**
	 * Displays a premium highlight banner with star icon, text and chevron.
	 *
	 * @param message  The text shown inside the banner
	 * @param onNavigate Runnable called when the banner is tapped
	 */
	public void showPremium(String message, Runnable onNavigate) {
		// As in showHint, every existing child is discarded before the premium layout is built.
		removeAllViews();

		int premiumAccent   = ThemeAttributes.getColor(getContext(), R.attr.colorPremiumAccent, 0);
		int premiumTintFg   = ThemeAttributes.getColor(getContext(), R.attr.colorOnPremiumAccent, 0);
		int textPrimary     = ThemeAttributes.getColor(getContext(), R.attr.text_primary, 0);
		int textSecondary   = ThemeAttributes.getColor(getContext(), R.attr.text_secondary, 0);
		int background      = ThemeAttributes.getColor(getContext(), R.attr.colorSurface, 0);

		// Star icon
		android.widget.ImageView starIcon = new android.widget.ImageView(getContext());
		int iconSizePx = (int) (20 * density + 0.5f);
		LayoutParams iconLp = new LayoutParams(iconSizePx, iconSizePx);
		iconLp.setMarginEnd((int) (12 * density + 0.5f));
		starIcon.setLayoutParams(iconLp);
		starIcon.setImageResource(R.drawable.ic_star_outline);
		starIcon.setImageTintList(ColorStateList.valueOf(premiumAccent));
		starIcon.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);

		// Text
		LinearLayout textColumn = new LinearLayout(getContext());
		textColumn.setLayoutParams(new LayoutParams(
			0, LayoutParams.WRAP_CONTENT, 1f));
		textColumn.setOrientation(LinearLayout.VERTICAL);

		TextView labelView = new TextView(getContext());
		LayoutParams labelLp = new LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		labelLp.bottomMargin = (int) (4 * density + 0.5f);
		labelView.setLayoutParams(labelLp);
		labelView.setText("Premium");
		labelView.setTextSize(11f);
		labelView.setTextColor(premiumTintFg);
		applyTypeface(labelView);

		int badgePadH = (int) (8 * density + 0.5f);
		int badgePadV = (int) (4 * density + 0.5f);
		labelView.setPadding(badgePadH, badgePadV, badgePadH, badgePadV);
		GradientDrawable badgeBg = new GradientDrawable();
		badgeBg.setColor(premiumAccent);
		badgeBg.setCornerRadius(10 * density);
		labelView.setBackground(badgeBg);

		TextView msg = new TextView(getContext());
		msg.setLayoutParams(new LayoutParams(
			LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The text appearance is applied first, so the size, colour and line spacing set after it
		// override the appearance's values.
		msg.setTextAppearance(R.style.TextAppearance_Material3_BodyMedium);
		// applyTypeface runs after setTextAppearance so that the appearance does not replace the
		// theme font.
		applyTypeface(msg);
		msg.setText(message);
		msg.setTextSize(14f);
		msg.setTextColor(textPrimary);
		msg.setLineSpacing(0f, 1.4f);

		textColumn.addView(labelView);
		textColumn.addView(msg);

		// Chevron
		android.widget.ImageView chevronIcon = new android.widget.ImageView(getContext());
		LayoutParams chevLp = new LayoutParams(iconSizePx, iconSizePx);
		chevLp.setMarginStart((int) (8 * density + 0.5f));
		chevronIcon.setLayoutParams(chevLp);
		chevronIcon.setImageResource(R.drawable.ic_chevron_right);
		chevronIcon.setImageTintList(ColorStateList.valueOf(textSecondary));
		chevronIcon.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);

		// Assemble
		addView(starIcon);
		addView(textColumn);
		addView(chevronIcon);

		// Styling
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(background);
		// Uses the XML corner radius, so with no attribute set the premium card has square corners
		// but still has its accent outline.
		bg.setCornerRadius(cornerRadius);
		int strokePx = (int) (1 * density + 0.5f);
		bg.setStroke(strokePx, premiumAccent);
		setBackground(bg);

		// Ripple foreground if possible
		TypedValue v = new TypedValue();
		// The ripple is set only when the theme resolves selectableItemBackground; otherwise the
		// current foreground stays as it is.
		if (getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, v, true)) {
			setForeground(getContext().getDrawable(v.resourceId));
		}

		int padH = (int) (16 * density + 0.5f);
		int padV = (int) (14 * density + 0.5f);
		setPadding(padH, padV, padH, padV);
		setMinimumHeight((int) (56 * density + 0.5f));

		// The whole banner becomes one tap target, and its listener is created with tag 7 and the
		// given runnable.
		setClickable(true);
		setFocusable(true);
		setOnClickListener(new NavClickListener(7, onNavigate));

		show();
	}

	// -------------------------------------------------------------------------
	//  Public API
	// -------------------------------------------------------------------------

	/**
	 * Returns the internal {@link TextView} that displays the message.
	 * Use this if you need advanced text configuration such as spans
	 * or movement methods via code.
	 */
	@NonNull
	public TextView getTextView() {
		// After showHint, showPremium or setCustomView, this view is no longer a child of the
		// banner.
		return messageView;
	}

	/**
	 * Sets a custom view as the banner content.
	 * The built-in TextView and icon are removed.
	 */
	public void setCustomView(@NonNull View view) {
		// Any view, including the built-in ones, is removed before the custom view becomes the
		// only child.
		removeAllViews();
		addView(view);
	}

	/**
	 * Sets the banner message text.
	 */
	public void setMessage(@Nullable CharSequence text) {
		// Clearing the movement method drops any link or scroll handling set up through
		// getTextView. The resource overload below leaves it in place.
		messageView.setText(text);
		messageView.setMovementMethod(null);
	}

	public void setMessage(@StringRes int resId) {
		messageView.setText(resId);
	}
}
