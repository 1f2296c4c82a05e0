/*
 * One operation applied to a single view, such as adding or detaching it.
 */
package viewactions;

import android.view.View;

public interface ViewAction {
	void apply(View view);
}
