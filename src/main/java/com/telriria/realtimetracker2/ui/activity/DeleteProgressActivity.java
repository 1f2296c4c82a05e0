/*
 * Shows the progress of account deletion by observing the stored work records for the deletion
 * worker. In restart mode it first enqueues a new one-time DeleteAccountWorker request, tagged and
 * uniquely named "delete_account", with REPLACE as the existing-work policy. observeDeletionWork
 * builds a live query over the work tables, maps the rows with INFO_MAPPER on the scheduler's
 * executor, and feeds the results into a merged live data that this activity observes.
 * navigateToMain clears the pending flag and returns to MainActivity.
 */
package com.telriria.realtimetracker2.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.work.impl.WorkDatabase_Impl;

import com.telriria.realtimetracker2.R;
import com.telriria.realtimetracker2.worker.DeleteAccountWorker;

import java.util.LinkedHashSet;
import java.util.List;

import unnamed.AppActivity;
import unnamed.BackCallbackFactory;
import unnamed.Callback;
import unnamed.Checks;
import unnamed.ConfirmationDialog;
import unnamed.EnqueueRequest;
import unnamed.ExistingPolicy;
import unnamed.ExpeditedPolicy;
import unnamed.LiveDataContainer;
import unnamed.MappingObserver;
import unnamed.MergedLiveData;
import unnamed.ObserverAdapter;
import unnamed.ObserverCallback;
import unnamed.ObserverMap;
import unnamed.OneTimeRequestBuilder;
import unnamed.RoomLiveData;
import unnamed.RowMapper;
import unnamed.ScreenIds;
import unnamed.SourceEntry;
import unnamed.TableTracker;
import unnamed.WorkDao;
import unnamed.WorkExecutor;
import unnamed.WorkScheduler;
import unnamed.WorkSpecRecord;

/**
 * Shows the progress of the account deletion work. With the {@code restart}
 * mode the deletion work is enqueued again before it is observed.
 */
public final class DeleteProgressActivity extends AppActivity {

    public static final int defaultIndex = 0;

    @Override
    public int getScreenId() {
        return ScreenIds.DELETE_PROGRESS;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_progress);

        // Back presses are routed to ObserverCallback mode 0 through the back-callback factory.
        getBackDispatcher().addCallback(this, new BackCallbackFactory(5, new ObserverCallback(this, 0)));

        final String mode = getIntent().getStringExtra("mode");
        // Comparing from the literal is null-safe, so a missing extra simply skips the enqueue.
        if ("restart".equals(mode)) {
            final Context ctx = getApplicationContext();
            final WorkScheduler wm = WorkScheduler.getInstance(ctx);
            final OneTimeRequestBuilder requestBuilder = new OneTimeRequestBuilder(DeleteAccountWorker.class);
            final WorkSpecRecord spec = (WorkSpecRecord) requestBuilder.workSpec;
            // Expedited work that runs out of quota falls back to running as ordinary work instead
            // of being rejected.
            spec.expedited = true;
            spec.outOfQuotaPolicy = ExpeditedPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST;
            ((LinkedHashSet) requestBuilder.tags).add("delete_account");
            final List list = ConfirmationDialog.listOf(requestBuilder.build());
            final EnqueueRequest request = new EnqueueRequest(wm, "delete_account", ExistingPolicy.REPLACE, list);
            request.enqueue();
        }
        // Runs in both modes. In restart mode it runs after the new request is enqueued.
        observeDeletionWork();
    }

    // Builds a live view on the deletion work's state and observes it
    public void observeDeletionWork() {
        final Context ctx = getApplicationContext();
        final WorkScheduler wm = WorkScheduler.getInstance(ctx);
        final WorkDao dao = wm.database.workSpecDao();
        final TableTracker tracker = dao.database.getTableTracker();
        // The live query watches these tables, so a change in any of them triggers a requery.
        final String[] tables = {"WorkTag", "WorkProgress", "workspec", "workname"};
        final Callback query = new Callback(12, dao);
        // Table names are validated before the live data is built on them.
        tracker.implementation.validateTableNames(tables);
        final LiveDataContainer container = tracker.liveDataContainer;
        final RoomLiveData source = new RoomLiveData((WorkDatabase_Impl) container.database, container, tables, query);
        final RowMapper mapper = WorkSpecRecord.INFO_MAPPER;
        final WorkExecutor executor = wm.taskExecutor;
        // A new lock is created for each call and shared only with this mapping observer.
        final Object lock = new Object();
        final MergedLiveData liveData = new MergedLiveData();
        final ObserverMap sources = liveData.sources = new ObserverMap();
        final MappingObserver observer = new MappingObserver(executor, lock, mapper, liveData);
        final SourceEntry entry = new SourceEntry(source, observer);
        // Adding the same source twice is allowed only with the same observer. A different
        // observer for the same source fails.
        final SourceEntry existing = (SourceEntry) sources.putIfAbsent(source, entry);
        if (existing != null && existing.observer != observer) {
            Checks.fail("This source was already added with the different observer");
            return;
        }
        // The source is observed right away only if the merged data already has active observers.
        // Otherwise it is left for the merged data to start later.
        if (existing == null && liveData.activeCount > 0) {
            source.observeForever(entry);
        }
        final ObserverCallback callback = new ObserverCallback(this, 1);
        // Mapped work-info updates reach ObserverCallback mode 1, with this activity as the
        // lifecycle owner.
        liveData.observe(this, new ObserverAdapter(callback, 0));
    }

    public void navigateToMain() {
        final SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        // apply writes the cleared flag asynchronously, without blocking navigation.
        prefs.edit().putBoolean("deletion_pending", false).apply();
        final Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing MainActivity and
        // delivers the intent to that instance instead of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
