// Stand-in for the chips library's com.tylersuehr.chips.ChipsEditText (the library is not served):
// the text field of a ChipsInputLayout, three levels below it.
package com.tylersuehr.chips;

import android.content.Context;
import android.widget.EditText;

public class ChipsEditText extends EditText {
	public ChipsEditText(Context context) {
		super(context);
	}
}
