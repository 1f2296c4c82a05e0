/*
 * Supplies one shared InputFilter that keeps whitespace out of edited text.
 */
package app.util2;

import android.text.InputFilter;
import android.text.Spanned;

public abstract class WhitespaceFilters {

	public static InputFilter getFilter() {
		return filter;
	}

	private static InputFilter filter = createFilter();

	private static InputFilter createFilter() {
		return new InputFilter() {
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				CharSequence input = source.subSequence(start, end);
				String stringInput = input.toString();
				// Example: typing "ab " inserts "ab" after trimming. Pasting "a b" still holds
				// inner whitespace, so the replaced part of dest is returned, leaving the field as
				// it was. Input with no whitespace returns null and is accepted unchanged.
				if (stringInput.matches(".*\\s.*")) {
					String replaced = stringInput.trim();
					if (replaced.matches(".*\\s.*")) {
						return dest.subSequence(dstart, dend);
					}
					return replaced;
				}
				return null;
			}
		};
	}
}
