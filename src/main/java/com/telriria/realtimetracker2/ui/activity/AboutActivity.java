/*
 * Shows the about layout as the content of a navigation drawer activity, set during the parent's
 * after-create step.
 */
package com.telriria.realtimetracker2.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.telriria.realtimetracker2.R;

public class AboutActivity extends NavigationDrawerActivity {

	@Override
	protected void onAfterCreate(Bundle savedInstanceState) {
		TextView tv;
		this.setContentView(R.layout.aboutxml_activity);
		tv = findViewById(R.id.mytests);


	}

}
