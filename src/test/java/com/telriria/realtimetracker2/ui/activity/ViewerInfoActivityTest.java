package com.telriria.realtimetracker2.ui.activity;

import static com.telriria.realtimetracker2.ui.activity.MainScreen.until;
import static com.telriria.trackingservice.service.StandInServer.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.service.NetworkService;
import com.telriria.trackingservice.service.StandInServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Who watches me, from the map's viewer button: a guest kicked out. */
@RunWith(RobolectricTestRunner.class)
public class ViewerInfoActivityTest {
	@Rule
	public final StandInServer standIn = new StandInServer();

	@After
	public void tearDown() {
		MainScreen.close();
	}

	@Test
	public void viewerIsKickedOut() throws Exception {
		long anna = register("anna");
		standIn.server.addViewer("anna", "v1", "Lyon");
		MainActivity main = MainScreen.start(anna, "anna");
		main.findViewById(R.id.viewer_info_button).performClick();
		ViewerInfoActivity viewers = MainScreen.next(main, ViewerInfoActivity.class);
		ListView list = viewers.findViewById(R.id.list_view);
		until(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(MainScreen.texts(row).toString().contains("Lyon"));
		row.findViewById(R.id.viewer_remove).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TextView empty = viewers.findViewById(R.id.no_items_text);
		until(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals(viewers.getString(R.string.no_viewers_found), empty.getText().toString());
		assertTrue(NetworkService.getInstance().fetchViewerInfo().getViewers().isEmpty());
	}
}
