package com.telriria.realtimetracker2.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telriria.realtimetracker2.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.telriria.trackingservice.service.StandInServer;

import app.tracking.notify.ServiceHelper;

/** The simplest screens on the frame: About, the context help, and the exit extra. */
@RunWith(RobolectricTestRunner.class)
public class FrameScreensTest {
	@Rule
	public final StandInServer standIn = new StandInServer();
	private final Application app = RuntimeEnvironment.getApplication();

	/** Main screen, no account yet: yes to the setup wizard, then the topic on its help page. */
	@Test
	public void contextHelpShowsTheSetupTopic() {
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = screen.get();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SetupWizardActivity wizard = Robolectric.buildActivity(SetupWizardActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(wizard.getString(R.string.setup_help_title), ((TextView) wizard.findViewById(R.id.topicName)).getText().toString());
		wizard.findViewById(R.id.topicName).performClick();
		ContextHelpActivity help = Robolectric.buildActivity(ContextHelpActivity.class, shadowOf(wizard).getNextStartedActivity()).setup().get();
		assertEquals(help.getString(R.string.setup_help_text), ((TextView) help.findViewById(R.id.txtDetail)).getText().toString());
		screen.pause().stop().destroy();
	}

	/** The settings' last entry opens the about page, in the frame's content area under the app's name, with its text. */
	@Test
	public void aboutOpensFromTheSettingsWithItsText() {
		ActivityController<SettingsActivity> settings = SettingsActivityTest.openSettings();
		SettingsActivityTest.tap(settings.get(), "about_preference");
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(settings.get()).getNextStartedActivity()).setup().get();
		ViewGroup content = about.findViewById(R.id.contentView);
		assertEquals(about.getString(R.string.about_text), ((TextView) content.findViewById(R.id.mytests)).getText().toString());
		assertEquals(about.getString(R.string.app_name), about.getSupportActionBar().getTitle().toString());
		settings.pause().stop().destroy();
	}

	/** Closing all screens sends the launcher intent with the exit extra: the open main screen and a screen it reaches close. */
	@Test
	public void theExitExtraClosesTheScreens() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ServiceHelper.closeAllActivities();
		Intent exit = shadowOf(app).getNextStartedActivity();
		main.newIntent(exit);
		assertTrue(main.get().isFinishing());
		main.pause().stop().destroy();
		assertTrue(Robolectric.buildActivity(AboutActivity.class, new Intent(exit).setClass(app, AboutActivity.class)).create().get().isFinishing());
	}
}
