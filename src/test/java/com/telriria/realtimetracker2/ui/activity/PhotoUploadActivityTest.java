package com.telriria.realtimetracker2.ui.activity;

import static com.telriria.realtimetracker2.ui.activity.MainScreen.until;
import static com.telriria.trackingservice.service.StandInServer.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Browser;
import android.widget.ImageView;

import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.service.StandInServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.config.AppConfig;

/** The own map icon, from the icon-upload deep link: a gallery picture cropped and uploaded. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoUploadActivityTest {
	@Rule
	public final StandInServer standIn = new StandInServer();

	@After
	public void tearDown() {
		MainScreen.close();
	}

	@Test
	public void pickedPictureIsCroppedAndUploaded() throws Exception {
		long anna = register("anna");
		MainScreen.start(anna, "anna");
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("greenalprtt2://app/deeplink/iconupload"))
				.putExtra(Browser.EXTRA_APPLICATION_ID, "browser");
		PhotoUploadActivity upload = MainScreen.deliver(link, PhotoUploadActivity.class);

		File picture = new File(upload.getCacheDir(), "picture.png");
		Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(upload).clickMenuItem(R.id.action_gallery);
		Intent pick = shadowOf(upload).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		upload.findViewById(R.id.btn_done).performClick();
		until(() -> upload.getString(R.string.saved).equals(MainScreen.lastToast()));
		Bitmap icon = ((BitmapDrawable) ((ImageView) upload.findViewById(R.id.icon_photo)).getDrawable()).getBitmap();
		assertEquals(200, icon.getWidth());
		assertEquals(200, icon.getHeight());
		assertTrue(AppConfig.hasSavedConfig);
	}
}
