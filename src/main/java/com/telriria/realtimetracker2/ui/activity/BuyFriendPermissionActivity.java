/*
 * Shows the user's friend-slot permissions in a list and lets the user buy more slots. On creation
 * the list adapter is attached and a background task fetches the permissions; the reply is kept in
 * response, which fills both the list and the product spinner of the buy dialog. Buying first asks
 * the server to approve the chosen product and return a SKU and developer payload, then
 * PurchaseManager launches the billing flow. Billing results come back through onActivityResult,
 * and the purchase callback reloads the list. The buy dialog does nothing until a load has stored
 * a reply that has products.
 */
package com.telriria.realtimetracker2.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telriria.realtimetracker2.AppSettings;
import com.telriria.realtimetracker2.BuyResponse;
import com.telriria.realtimetracker2.DialogHelper;
import com.telriria.realtimetracker2.FriendPermission;
import com.telriria.realtimetracker2.PermissionsResponse;
import com.telriria.realtimetracker2.R;
import com.telriria.realtimetracker2.ServerConnector;
import com.telriria.realtimetracker2.SlotProduct;
import com.telriria.realtimetracker2.TrackingService;
import com.telriria.realtimetracker2.billing.util.PurchaseManager;
import com.telriria.realtimetracker2.billing.util.PurchasePlan;
import com.telriria.realtimetracker2.billing.util.VerificationResult;
import com.telriria.realtimetracker2.util.DateFormats;

import java.util.ArrayList;
import java.util.List;

public class BuyFriendPermissionActivity extends BaseActivity {
	/**
	 * Last reply from the server, failed or not; it stays null until the first load finishes, and
	 * showBuyDialog reads its products.
	 */
	protected PermissionsResponse response;
	/**
	 * Created with the activity, so it posts to the thread that built the activity;
	 * PurchaseManager gets it for its callbacks.
	 */
	Handler uiHandler = new Handler();
	/**
	 * Passed to launchPurchase; onActivityResult lets PurchaseManager decide from the returned
	 * code whether a result belongs to billing.
	 */
	private int requestCode = 1;
	ListView listView;
	FriendPermissionAdapter friendAdapter;
	TextView scheduleTitle;

	/**
	 * The fetch runs in doInBackground and the result is handled in onPostExecute on the UI
	 * thread. If the user answers YES after a failure, the method calls itself again, so retries
	 * go on for as long as the server fails and the user agrees.
	 */
	private void loadPermissions() {
		showProgressDialog(getString(R.string.progressbar_connecting_to_server));
		setLoading(false);
		new AsyncTask<Void, Void, PermissionsResponse>() {
			@Override
			protected PermissionsResponse doInBackground(Void... params) {
				return ServerConnector.getInstance().getFriendPermissions();
			}

			@Override
			protected void onPostExecute(PermissionsResponse result) {
				dismissProgressDialog();
				// Stored before isOk is checked, so a failed reply replaces the earlier one that
				// showBuyDialog reads.
				response = result;
				if (result.isOk()) {
					setLoading(true);
					// Clearing before adding rebuilds the list from scratch, so repeated loads do
					// not duplicate rows.
					friendAdapter.clear();
					for (FriendPermission permission : result.getPermissions()) {
						friendAdapter.add(permission);
					}
					friendAdapter.notifyDataSetChanged();
					// The title shows the slot total from the reply, not the number of rows in the
					// list.
					scheduleTitle.setText(getString(
							R.string.title_friend_slot_schedule,
							result.getSlotCount()));
				}
				if (!result.isOk()) {
					DialogHelper
							.showYesNoDialog(
									BuyFriendPermissionActivity.this,
									getString(R.string.title_connecting_server_failed),
									getString(R.string.warning_connecting_server_failed_ask_try_again),
									new DialogHelper.DialogListener() {
										@Override
										public void onAnswer(
												DialogHelper.DialogAnswer answer) {
											if (answer == DialogHelper.DialogAnswer.YES) {
												loadPermissions();
											}
										}
									});
				}
			}
		}.execute();

	}

	private void setLoading(boolean isDone) {
	}

	/**
	 * Each call builds a new dialog and a new spinner adapter, stored in slotAdapter, from the
	 * products of the last stored reply.
	 */
	private void showBuyDialog() {
		if (response == null || response.getProducts() == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.buy_friendslot_dialog,
				null);
		builder.setView(dialogView);

		final Spinner spinner = (Spinner) dialogView
				.findViewById(R.id.spAvailableProducts);

		slotAdapter = new ArrayAdapter<SlotProduct>(this,
				android.R.layout.simple_spinner_item);
		slotAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(slotAdapter);
		slotAdapter.clear();
		for (SlotProduct product : response.getProducts()) {
			slotAdapter.add(product);
		}
		slotAdapter.notifyDataSetChanged();
		builder.setTitle(R.string.title_buy_friend_slots);
		final AlertDialog dialog = builder.create();
		// The button found under this id starts the purchase: it reads the spinner's current
		// selection, closes the dialog and passes the product to buySlot.
		Button cancelButton = (Button) dialogView
				.findViewById(R.id.bBuyFriendSlots);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SlotProduct selectedItem = (SlotProduct) spinner
						.getSelectedItem();
				dialog.dismiss();
				buySlot(selectedItem);
			}
		});
		dialog.show();

	}

	ArrayAdapter<SlotProduct> slotAdapter;

	/**
	 * ask server for token. then start ongoing purchase
	 * 
	 * @param slot
	 */
	private void buySlot(final SlotProduct slot) {
		// The server is asked first whether this purchase is allowed; only an allowed reply
		// carries the SKU and payload that the billing flow needs.
		showProgressDialog(getString(R.string.progressbar_connecting_to_server));
		new AsyncTask<Void, Void, BuyResponse>() {
			@Override
			protected BuyResponse doInBackground(Void... params) {
				// Sends the username, the fixed product type "friend_slot", and the id, quantity
				// and price of the chosen product; the last argument is null.
				return ServerConnector
						.getInstance()
						.buyProduct(AppSettings.getUsername(), "friend_slot",
								slot.getProductId(), slot.getQuantity(), slot.getPrice(),
								null);
			}

			@Override
			protected void onPostExecute(BuyResponse result) {
				dismissProgressDialog();
				// A null or failed reply counts as a connection failure; an ok but disallowed
				// reply shows a denial toast, and no billing flow is started.
				if (result != null && result.isOk()) {
					if (!result.isAllowed()) {
						Toast.makeText(
								BuyFriendPermissionActivity.this,
								R.string.warning_buying_denied_by_telriria,
								Toast.LENGTH_SHORT).show();
					} else {
						PurchaseManager.PurchaseRequest request = new PurchaseManager.PurchaseRequest();
						request.activity = BuyFriendPermissionActivity.this;
						request.billingKey = AppSettings.billingKey;
						request.handler = uiHandler;
						// The reload is posted with runOnUiThread because the callback's thread is
						// not fixed here; it runs whatever plan or verification result arrives, so
						// the list shows the server's current state.
						request.callback = new PurchaseManager.PurchaseCallback() {

							@Override
							public void onPurchaseFinished(PurchasePlan plan,
									VerificationResult verificationResult) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										loadPermissions();
									}
								});
							}
						};

						PurchaseManager.getInstance().launchPurchase(
								request,
								requestCode, result.getSku(),
								result.getDeveloperPayload());
					}
				} else {
					// The hint depends on TrackingService.isRunning: while it is running, the user
					// is told to check the internet, otherwise to start the service.
					int warningRes = TrackingService.isRunning ? R.string.warning_connect_server_failed_check_internet
							: R.string.warning_connect_server_failed_start_service;
					Toast.makeText(BuyFriendPermissionActivity.this,
							warningRes, Toast.LENGTH_LONG).show();
				}
			}
		}.execute();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// PurchaseManager consumes billing results; only results it does not handle reach the
		// superclass.
		if (!PurchaseManager.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreateContent(Bundle savedInstanceState) {
		// The adapter must exist before loadPermissions runs, because onPostExecute fills it.
		setContentView(R.layout.buyfriendpermission);
		listView = (ListView) findViewById(R.id.listview);
		scheduleTitle = (TextView) findViewById(R.id.friendslotscheduletitle);
		friendAdapter = new FriendPermissionAdapter(this,
				R.layout.listview_friendslotrow,
				new ArrayList<FriendPermission>());
		listView.setAdapter(friendAdapter);
		loadPermissions();
	}

	@Override
	public boolean createOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.buyfriendslotpermissionmenu, menu);
		return true;
	}

	@Override
	public boolean optionsItemSelected(MenuItem item) {
		// Other items return false, so the superclass or the system can still handle them.
		switch (item.getItemId()) {
		case R.id.action_buy_more:
			showBuyDialog();
			return true;
		case R.id.action_reload_friend_permission_list:
			loadPermissions();
			return true;
		}
		return false;
	}

	/**
	 * Binds each FriendPermission to one row of the layout id given to the constructor.
	 */
	private class FriendPermissionAdapter extends ArrayAdapter<FriendPermission> {
		LayoutInflater inflater;
		int rowLayout = 0;

		public FriendPermissionAdapter(Context context, int resource,
				List<FriendPermission> objects) {
			super(context, resource, objects);
			rowLayout = resource;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every call sets the label, the marker visibility and the
			// background again, in both branches, to overwrite the state of the item last shown in
			// the row.
			if (convertView == null) {
				convertView = inflater.inflate(rowLayout, null);
			}
			FriendPermission permission = getItem(position);
			if (permission != null) {
				TextView expireDateView = (TextView) convertView
						.findViewById(R.id.tvExpireDate);
				TextView activeMarkerView = (TextView) convertView
						.findViewById(R.id.tvActiveMarker);
				TextView inactiveMarkerView = (TextView) convertView
						.findViewById(R.id.tvInactiveMarker);
				// Four cases follow from which bounds are set: both give the from-until label,
				// only validFrom gives the after-date label, only validUntil gives the before-date
				// label, and neither gives the no-restriction label. For example, a validFrom with
				// a null validUntil shows only validFrom, formatted with DISPLAY_FORMAT.
				String labelDate = "";
				if (permission.getValidFrom() != null && permission.getValidUntil() != null) {
					labelDate = getString(
							R.string.label_time_restriction_from_until,
							DateFormats.DISPLAY_FORMAT.format(permission
									.getValidFrom()),
							DateFormats.DISPLAY_FORMAT.format(permission
									.getValidUntil()));
				} else if (permission.getValidFrom() != null && permission.getValidUntil() == null) {
					labelDate = getString(
							R.string.label_time_restriction_after_date,
							DateFormats.DISPLAY_FORMAT.format(permission
									.getValidFrom()));
				} else if (permission.getValidFrom() == null && permission.getValidUntil() != null) {
					labelDate = getString(
							R.string.label_time_restriction_before_date,
							DateFormats.DISPLAY_FORMAT.format(permission
									.getValidUntil()));
				} else {
					labelDate += getString(R.string.label_no_time_restriction);
				}
				expireDateView.setText(labelDate);
				// An active row shows the active marker on the highlighted background; an inactive
				// row shows the inactive marker on the default background.
				if (permission.isActive()) {
					activeMarkerView.setVisibility(View.VISIBLE);
					inactiveMarkerView.setVisibility(View.GONE);
					convertView
							.setBackgroundResource(R.drawable.listitemselectedbackgroundlight);
				} else {
					activeMarkerView.setVisibility(View.GONE);
					inactiveMarkerView.setVisibility(View.VISIBLE);
					convertView
							.setBackgroundResource(R.drawable.listitemdefaultbackground);
				}
				TextView amountSlotsView = (TextView) convertView
						.findViewById(R.id.tvAmountSlots);
				// getSlotCount both picks the plural form and fills the number, so 1 picks the
				// singular text and 3 the plural.
				amountSlotsView
						.setText(getResources().getQuantityString(
								R.plurals.label_number_friend_slots,
								permission.getSlotCount(),
								permission.getSlotCount()));

			}
			// A null item returns the row as it was inflated or recycled, without binding it.
			return convertView;
		}
	}

}
