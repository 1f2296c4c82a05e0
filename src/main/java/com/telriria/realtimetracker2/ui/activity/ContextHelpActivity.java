/*
 * Displays a help text in the help layout. start puts the text into the intent under "helptext"
 * and launches the activity, and onAfterCreate reads that extra into the detail view.
 */
package com.telriria.realtimetracker2.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.telriria.realtimetracker2.R;

public class ContextHelpActivity extends NavigationDrawerActivity
{

	public static void start(Context context, String helpText)
	{
		Intent intent;
		
		intent = new Intent(context, ContextHelpActivity.class);
		intent.putExtra("helptext", helpText);
		context.startActivity(intent);
	}
	
	@Override
	protected void onAfterCreate(Bundle savedInstanceState)
	{
		String helpText;
		
		setContentView(R.layout.activity_help);

		TextView titleView = (TextView) findViewById(R.id.txtTitle);
		// A missing extra yields null, leaving the detail view empty.
		helpText = getIntent().getStringExtra("helptext");
		((TextView) findViewById(R.id.txtDetail)).setText(helpText);
	}
}
