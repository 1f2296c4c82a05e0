/*
 * Shows when a chosen premium feature is available and lets the user buy more of it. The intent or
 * a link names the feature, and initializeForPrivilege installs a fresh list adapter and starts a
 * LoadScheduleTask, which stores the response in schedule and fills the list. The purchase dialog
 * builds its spinners from that stored response and hands the selection to purchaseOption.
 * purchaseOption asks the server for permission, then either spends credits on the server or
 * passes the returned SKU and payload to PurchaseManager, reloading the schedule after success.
 * The fields schedule and privilege are shared by the adapter, the dialogs and the task.
 */
package com.telriria.realtimetracker2.ui.activity;

import ads.AdOptions;
import app.api.model.BaseResponse;
import app.api.model.CreditsResponse;
import app.api.model.PrivilegeScheduleResponse;
import app.api.model.PurchaseResponse;
import app.billing.PurchaseInfo;
import app.billing.PurchaseManager;
import app.config.AppConfig;
import app.tracking.notify.ToastHelper;
import app.util2.AlertDialogUtil;
import app.util2.DateFormats;
import app.util2.TrackerLog;
import choice.ChoiceAdapter;
import choice.ChoiceDialogFragment;
import tracking.CreditSource;
import tracking.PremiumFeature;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.Purchase;
import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.dto.ItemAvailability;
import com.telriria.trackingservice.dto.PurchaseOption;
import com.telriria.trackingservice.service.NetworkService;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * show privilege schedule
 * allow to buy privileges
 */
public class PrivilegeScheduleActivity extends TrackLoadingBaseActivity {


    TextView emptyText;
    TextView statusText;

    /**
     * Last response stored by LoadScheduleTask; it is null until the first load finishes, and the
     * chooser and purchase dialogs read their choices from it.
     */
    protected PrivilegeScheduleResponse schedule;
    /**
     * Replaced on each privilege change, so rows of the previous privilege do not stay in the
     * list.
     */
    ScheduleItemAdapter scheduleAdapter;
    ListView scheduleList;
    /**
     * Set when the intent names no single privilege; LoadScheduleTask clears it and opens the
     * chooser after its next successful load.
     */
    boolean pendingToolsDialog;
    /**
     * Handed to PurchaseManager in the caller context of an in-app purchase.
     */
    private Handler handler = new Handler();

    /**
     * currentPrivilege
     **/
    PremiumFeature privilege = null;


    @Override
    protected boolean shouldFinishEarly() {
        return true;
    }

    /**
     * show privileges to choose from
     */
    final void showToolsDialog() {
        try {
            // Offers the privileges the last response lists as purchasable, with nothing
            // preselected; if no response is loaded yet, the exception is only logged and no
            // dialog appears.
            ArrayList<PremiumFeature> filters = new ArrayList<PremiumFeature>(schedule.getPurchasablePrivileges());
            final ChoiceDialogFragment<PremiumFeature> chooser = new ChoiceDialogFragment<>();
            chooser.setup(filters,
                    new HashSet<PremiumFeature>(),
                    null);
            ChoiceDialogFragment.DialogOptions options = new ChoiceDialogFragment.DialogOptions();
            options.setMode(ChoiceAdapter.ChoiceMode.SELECT_ONCE);
            options.setClickListener(new ChoiceAdapter.OnItemClickListener<PremiumFeature>() {
                @Override
                public void onItemClicked(int position, PremiumFeature object) {
                    try {
                        // Picking an entry dismisses the chooser and reloads for that privilege
                        // without opening the purchase dialog.
                        chooser.dismiss();
                        initializeForPrivilege(object, false);
                    } catch (Exception e) {
                        TrackerLog.logException("Exception in changePrivilegeFilter", e);
                    }
                }
            });
            options.setTitle3(getString(R.string.text_select_filter));
            chooser.setOptions(options);
            chooser.show(getSupportFragmentManager(), "dialog");
        } catch (Exception e) {
            TrackerLog.logException("Exception showToolsDialog", e);
        }
    }


    private void initFromIntent(Intent intent) {
        // Reads the extras written by launch; a missing id gives -1, which is still passed to
        // fromMask.
        Integer privilegeMask = intent.getIntExtra("telriria_privilege_id", -1);
        AbstractCollection<PremiumFeature> privileges = PremiumFeature.fromMask(privilegeMask);
        PremiumFeature privilege;
        boolean isPurchase = intent.getBooleanExtra("open_purchase_dialog", false);
        // A mask holding exactly one feature is used directly; any other count, such as a mask
        // with two features, falls back to AD_FREE and asks for the chooser after loading.
        if (privileges.size() == 1)
            privilege = privileges.iterator().next();
        else {
            privilege = PremiumFeature.AD_FREE;
            pendingToolsDialog = true;
        }
        initializeForPrivilege(privilege, isPurchase);
    }

    private void initializeForPrivilege(PremiumFeature privilege, boolean openPurchaseDialog) {
        try {
            // Set before loading because LoadScheduleTask reads owner.privilege on its worker
            // thread; scheduleList must already be bound, which onAfterCreate does before
            // initFromIntent.
            this.privilege = privilege;

            if (scheduleAdapter != null) scheduleAdapter.clear();
            scheduleAdapter = new ScheduleItemAdapter(this, R.layout.list_item_privilege_schedule, new ArrayList<ItemAvailability>());

            scheduleList.setAdapter(scheduleAdapter);

            loadSchedule(openPurchaseDialog);

            setTitle(privilege.getLabelRes());
        } catch (Exception e) {
            TrackerLog.logException("Exception initializeForPrivilege", e);
        }
    }

    /**
     * fetch and display schedule
     */
    final void loadSchedule(boolean openPurchaseDialog) {
        // The refresh indicator started here is hidden by LoadScheduleTask.applyResult, whether
        // the load succeeds or fails.
        onRefreshStarted(getString(R.string.loading_text));
        setLoadingState(false);
        // Each call starts a new task and earlier ones are not cancelled, so the response that
        // arrives last is the one left in schedule.
        new LoadScheduleTask(this, openPurchaseDialog).execute();
    }

    final void setLoadingState(boolean loadState) {
    }


    final void showPurchaseDialog() {
        // With no loaded response or no product list, nothing is shown, for example when the menu
        // entry is tapped before the first load finishes.
        PrivilegeScheduleResponse response = schedule;
        if (response != null && response.getAvailableProducts() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final View dialogView = getLayoutInflater().inflate(2131427367, null);
            builder.setView(dialogView);
            final Spinner optionSpinner = (Spinner) dialogView.findViewById(2131231396);
            final Spinner sourceSpinner = (Spinner) dialogView.findViewById(2131231397);
            final Button actionButton = (Button) dialogView.findViewById(2131230852);
            final TextView infoLabel = (TextView) dialogView.findViewById(2131231564);
            initPurchaseView(dialogView, privilege);
            // ArrayAdapter renders each PurchaseOption and PrivilegeOption in the spinners through
            // its toString().
            final ArrayAdapter<PurchaseOption> optionAdapter = new ArrayAdapter<>(this, 2131427437);
            optionAdapter.setDropDownViewResource(2131427435);
            optionSpinner.setAdapter(optionAdapter);
            optionAdapter.clear();
            for (PurchaseOption option : (List<PurchaseOption>) schedule.getAvailableProducts()) {
                optionAdapter.add(option);
            }
            optionAdapter.notifyDataSetChanged();
            final ArrayAdapter<PrivilegeOption> sourceAdapter = new ArrayAdapter<>(this, 2131427437);
            sourceAdapter.setDropDownViewResource(2131427435);
            sourceSpinner.setAdapter(sourceAdapter);
            sourceAdapter.clear();
            // Until an option is selected, only in-app purchase is offered; -1 marks it as needing
            // no credits.
            sourceAdapter.add(new PrivilegeOption(CreditSource.IN_APP_PURCHASE, -1));
            optionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // offer only the payment sources the selected option allows
                    PurchaseOption item = optionAdapter.getItem(position);
                    sourceAdapter.clear();
                    // The list is rebuilt on every selection, so sources from the previous option
                    // do not linger; each credit entry carries that option's required count, so an
                    // option needing 5 rewarded-ad credits adds an entry with id 5.
                    sourceAdapter.add(new PrivilegeOption(CreditSource.IN_APP_PURCHASE, -1));
                    if (item.hasRequiredRewardedAdsCredits())
                        sourceAdapter.add(new PrivilegeOption(CreditSource.REWARDED_AD_CREDITS, item.getRequiredRewardedAdsCredits()));
                    if (item.hasRequiredGenericCredits())
                        sourceAdapter.add(new PrivilegeOption(CreditSource.GENERIC_CREDITS, item.getRequiredGenericCredits()));
                    sourceAdapter.notifyDataSetChanged();
                    // Refreshes the label and the button because the source list just changed
                    // under the selected position.
                    updateSelectionLabel(sourceSpinner, infoLabel, actionButton);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            sourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    updateSelectionLabel(sourceSpinner, infoLabel, actionButton);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            optionAdapter.notifyDataSetChanged();
            // Both spinners start at their first entry; credit sources appear only once the option
            // listener runs for the selected option.
            optionSpinner.setSelection(0);
            sourceSpinner.setSelection(0);
            builder.setTitle(2131756234);
            // Created before the button listener so that the purchase flow can dismiss this dialog
            // after a success.
            final AlertDialog dialog = builder.create();
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no option selected, the click is ignored and the dialog stays open.
                    if (!validatePurchaseInput(dialogView, privilege))
                        return;
                    PurchaseOption selected = (PurchaseOption) optionSpinner.getSelectedItem();
                    // The source is looked up by position in sourceAdapter, whose entries the
                    // option listener rebuilds.
                    PrivilegeOption source = sourceAdapter.getItem(sourceSpinner.getSelectedItemPosition());
                    // The countable choice is null here, so the server calls receive no explicit
                    // value for it.
                    purchaseOption(dialog, actionButton, selected, readCountableChoice(dialogView, privilege), source.type);
                }
            });
            dialog.show();
        }
    }

    /** The dialog names the privilege until a payment source is picked. */
    private void initPurchaseView(View dialogView, PremiumFeature privilege) {
        ((TextView) dialogView.findViewById(R.id.purchase_info_label)).setText(privilege.getDisplayName(this));
    }

    /** A purchase needs a selected option. */
    private boolean validatePurchaseInput(View dialogView, PremiumFeature privilege) {
        return ((Spinner) dialogView.findViewById(R.id.purchase_option_spinner)).getSelectedItem() != null;
    }

    /** The dialog offers no countable choice: null leaves it to the option. */
    private Boolean readCountableChoice(View dialogView, PremiumFeature privilege) {
        return null;
    }

    private void showContactSupport(PremiumFeature privilege) {
        // Shown after a purchase succeeds; it formats the privilege's display name and a fixed
        // contact string into the message and has no confirmation callback.
        String msg = getString(2131755485, privilege.getDisplayName(this),
                "support@tracker-app.example");
        AlertDialogUtil.showInfoDialog(PrivilegeScheduleActivity.this, getString(2131756240), msg, null);
    }

    /**
     * start activity from a link
     */
    public static void startFromLink(Context context, String link, Integer requestCode) {
        try {
            // The privilege query parameter holds a feature mask. A missing or non-numeric value
            // throws in parseInt and an empty mask throws in next(); both are only logged, so
            // nothing is launched.
            Uri u = Uri.parse(link);
            Integer privilegeId = Integer.parseInt(u.getQueryParameter("privilege"));
            AbstractCollection<PremiumFeature> privileges = PremiumFeature.fromMask(privilegeId);
            // Only cmd=startPurchase opens the purchase dialog after loading.
            boolean openDialog = "startPurchase".equals(u.getQueryParameter("cmd"));
            // A mask with several features launches with the first one its iterator returns.
            launch(context, privileges.iterator().next(), openDialog, requestCode);
        } catch (Exception e) {
            TrackerLog.logException("Exception PrivilegeSchedule.startActivity", e);
        }
    }

    public static void launch(Context parent, PremiumFeature privilege, boolean openPurchaseDialog, Integer requestCode) {
        try {
            Intent schedule = new Intent(parent, PrivilegeScheduleActivity.class);
            // The mask and the flag are the extras that initFromIntent reads back.
            schedule.putExtra("telriria_privilege_id", privilege.getMask());
            schedule.putExtra("open_purchase_dialog", openPurchaseDialog);
            // A result is requested only when both a request code and an Activity are given;
            // otherwise the activity is started plainly.
            if (requestCode != null && parent instanceof Activity)
                ((Activity) parent).startActivityForResult(schedule, requestCode);
            else
                parent.startActivity(schedule);
        } catch (Exception e) {
            TrackerLog.logException("Error launch PrivilegeScheduleActivity", e);
        }
    }

    @Override
    public boolean buildOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.schedule, menu);
        return true;
    }

    @Override
    public boolean onExtraOptionsItemSelected(MenuItem item) {
        // Buy and reload report the item as handled; the filter entry opens the chooser but still
        // returns false.
        switch (item.getItemId()) {
            case R.id.menu_buy_selected:
                showPurchaseDialog();
                return true;
            case R.id.menu_reload:
                loadSchedule(false);
                return true;
            case R.id.action_select_filter:
                showToolsDialog();
                break;
            default:
                break;
        }
        return false;
    }


    public void updateSelectionLabel(Spinner options, TextView infoLabel, Button actionButton) {
        // For credit sources the entry's id is the required credit count, so 5 generic credits
        // formats 5 and the source label into the message; in-app purchase uses fixed texts
        // instead.
        PrivilegeOption selected = (PrivilegeOption) options.getSelectedItem();
        int buttonLabel;
        String message;
        if (selected.type == CreditSource.IN_APP_PURCHASE) {
            buttonLabel = 2131755109;
            message = getString(2131755481);
        } else {
            buttonLabel = 2131756235;
            message = getString(2131755480,
                    getString(2131756092, selected.id, selected.type.labelFor(this)));
        }
        infoLabel.setText(message);
        actionButton.setText(buttonLabel);
    }

    /**
     * Payment source entry in the purchase dialog: type is the credit source, and id is the number
     * of credits the selected option requires, or -1 for in-app purchase.
     */
    class PrivilegeOption {
        public CreditSource type;
        public int id;

        PrivilegeOption(CreditSource type, int activeInitially) {
            this.type = type;
            this.id = activeInitially;
        }

        @Override
        public String toString() {
            String selection;
            // This is the spinner text; in-app purchase replaces the source's own label with a
            // separate string.
            selection = type.labelFor(PrivilegeScheduleActivity.this);
            if (type == CreditSource.IN_APP_PURCHASE)
                selection = getString(2131756115);
            return selection;
        }
    }

    private void purchaseOption(final Dialog dialog, final View buttonView, final PurchaseOption option, final Boolean countable, final CreditSource creditSource) {
        // The refresh indicator started here is hidden when the result arrives, on success and on
        // failure alike.
        onRefreshStarted(getString(R.string.loading_text));
        new AsyncTask<Void, Void, CreditsResult>() {
            protected CreditsResult runPurchase(Void... params) {
                CreditsResult result = new CreditsResult();
                // Every purchase first asks the server whether this user may buy the option with
                // the chosen source; that response is the final result unless credits are spent.
                result.requestResult = NetworkService.getInstance().checkBuyPermission(AppConfig.getUsername(),
                        option.getProduct(), option.getPrivilege(), option.getAmount(), option.getDurationValue(), option.getDurationUnit(), countable, creditSource);
                result.finalResult = result.requestResult;
                // Only after permission is granted do credit sources spend credits on the server,
                // and that response becomes both creditResult and finalResult; in-app purchase
                // makes no second call here.
                if (result.requestResult.isOk() &&
                        (creditSource == CreditSource.GENERIC_CREDITS
                                || creditSource == CreditSource.REWARDED_AD_CREDITS))
                    result.finalResult = result.creditResult = NetworkService.getInstance().purchaseProductWithCredits(
                            option.getProduct(), option.getPrivilege(), option.getAmount(), option.getDurationValue(), option.getDurationUnit(), countable, creditSource);
                return result;
            }

            protected void applyPurchaseResult(final CreditsResult requestResult) {
                hideRefresh();
                // Success closes the dialog; any failure leaves it open so the user can choose
                // another option or source.
                if (requestResult.finalResult != null && requestResult.finalResult.isOk()) {
                    dialog.dismiss();
                    if (creditSource == CreditSource.IN_APP_PURCHASE) {
                        // For in-app purchase the server only authorises the sale. The SKU and the
                        // server payload from the permission response go to the billing flow, and
                        // the schedule reloads when that flow reports completion.
                        PurchaseManager.CallerContext context = new PurchaseManager.CallerContext();
                        context.activity = PrivilegeScheduleActivity.this;
                        context.context = AppConfig.appContext;
                        context.handler = handler;
                        context.listener = new PurchaseManager.PurchaseCompletedListener() {
                            @Override
                            public void onPurchaseCompleted(Purchase purchase, PurchaseInfo info) {
                                // Completion work touches views, so it is posted to the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showContactSupport(privilege);
                                        loadSchedule(false);
                                    }
                                });
                            }
                        };
                        PurchaseManager.getInstance().buyInAppWithPayload(context,
                                requestResult.requestResult.getPurchaseSku(), requestResult.requestResult.getServerPayload());

                    } else {
                        // Credits were already spent on the server in the background, so the
                        // support message shows and the schedule reloads at once.
                        if (requestResult.finalResult.isOk()) {
                            showContactSupport(privilege);
                        } else
                            ToastHelper.showResourceToast(PrivilegeScheduleActivity.this, requestResult.finalResult.getTranslationResource());
                        loadSchedule(false);
                    }
                } else if (requestResult.creditResult != null &&
                        "not_enough_credits".equals(requestResult.creditResult.resultCode)) {
                    // Only a credit purchase sets creditResult; not_enough_credits shows the
                    // required count against the available count, for example 10 against 4.
                    String message = getString(2131755416, requestResult.creditResult.getRequiredCredits(),
                            requestResult.creditResult.getAvailableCredits());
                    ToastHelper.showTextToast(buttonView.getContext(), message);
                } else {
                    // Other failures, including a refused permission check, show the server's
                    // translated message.
                    int resource = requestResult.finalResult.getTranslationResource();
                    ToastHelper.showResourceToast(buttonView.getContext(), resource);
                }
            }

            @Override
            protected CreditsResult doInBackground(Void... params) {
                return runPurchase(params);
            }

            @Override
            protected void onPostExecute(CreditsResult requestResult) {
                applyPurchaseResult(requestResult);
            }
        }.execute();
    }


    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {
        // Views are bound before initFromIntent, because initializeForPrivilege sets the adapter
        // on scheduleList straight away.
        setContentView(R.layout.activity_privilege_schedule);
        scheduleList = (ListView) findViewById(R.id.list_privilege_schedule);
        emptyText = (TextView) findViewById(R.id.empty_text);
        statusText = (TextView) findViewById(R.id.text_status);
        setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads without opening the purchase dialog.
                loadSchedule(false);
            }
        });
        initFromIntent(getIntent());
    }


    @Override
    protected AdOptions.MenuSection getAdType() {
        return AdOptions.PRIVILEGE_SCHEDULE;
    }


    /**
     * Renders each availability entry; rows read the activity's current privilege and schedule, so
     * they name the privilege most recently set.
     */
    class ScheduleItemAdapter extends ArrayAdapter<ItemAvailability> {
        public ScheduleItemAdapter(Context context, int resource, List<ItemAvailability> objects) {
            super(context, resource, objects);
            this.itemLayout = resource;
            inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        int itemLayout;
        LayoutInflater inflater;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused, and a new row is inflated only when none is passed in.
            if (convertView == null)
                convertView = inflater.inflate(itemLayout, null);
            final ItemAvailability item = getItem(position);
            if (item != null) {
                TextView productLabel = (TextView) convertView.findViewById(R.id.product_name);
                TextView periodText = (TextView) convertView.findViewById(R.id.action_text);
                TextView activeText = (TextView) convertView.findViewById(R.id.active_text);
                TextView inactiveText = (TextView) convertView.findViewById(R.id.inactive_text);
                String actionLabel;
                // The period text has four forms: both ends, start only, end only, or neither; an
                // entry with a start and no end uses the start-only string.
                if (item.getFrom() != null && item.getUntil() != null)
                    actionLabel = getString(2131755745, DateFormats.dateTimeShort.format(item.getFrom()), DateFormats.dateTimeShort.format(item.getUntil()));
                else if (item.getFrom() != null && item.getUntil() == null)
                    actionLabel = getString(2131755743, DateFormats.dateTimeShort.format(item.getFrom()));
                else if (item.getFrom() == null && item.getUntil() != null)
                    actionLabel = getString(2131755746, DateFormats.dateTimeShort.format(item.getUntil()));
                else
                    actionLabel = getString(2131755664) + "";
                periodText.setText(actionLabel);
                // Entries flagged as from the server show the active text and the available
                // background; the others show the inactive text and the soon background, and both
                // name the current privilege.
                if (item.isFromServer()) {
                    productLabel.setText(privilege.getDisplayName(getContext()));
                    activeText.setVisibility(View.VISIBLE);
                    inactiveText.setVisibility(View.GONE);
                    convertView.setBackgroundResource(R.drawable.schedule_background_available);
                } else {
                    productLabel.setText(privilege.getDisplayName(getContext()));
                    activeText.setVisibility(View.GONE);
                    inactiveText.setVisibility(View.VISIBLE);
                    convertView.setBackgroundResource(R.drawable.schedule_background_soon);
                }

                TextView remaining = ((TextView) (convertView.findViewById(R.id.text_remaining_amount)));
                // Follows the same rule as the status line, keyed on the item count; schedule is
                // stored before any rows are added, so it is set when rows render.
                remaining.setText(
                        schedule.isCountable() ?
                                getString(2131755492, item.getAvailableItems()) :
                                getString(2131755738, getString(item.getAvailableItems() > 0 ? 2131755739 : 2131755740)));
            }

            return convertView;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, and the activity then reloads for the
        // privilege that intent names.
        setIntent(intent);
        initFromIntent(intent);
    }

    /**
     * Carries the background results to the UI thread: requestResult is the permission check and
     * is set on every run, creditResult is set only when credits were spent, and finalResult is
     * whichever of the two decides success.
     */
    public static class CreditsResult {
        public PurchaseResponse requestResult;
        public CreditsResponse creditResult;
        public BaseResponse finalResult;
    }


}
