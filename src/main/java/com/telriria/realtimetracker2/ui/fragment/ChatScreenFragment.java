/*
 * Chat screen with one pager tab per receiver: a first website-viewers tab with id -1, followed by
 * every known user except the current one. c0 sets up the toolbar menu from AppSettings, the pager
 * and tabs, the shared message cache and a preselected user from the arguments. Y loads receivers
 * while the tracking service runs. updateReceivers rebuilds the tabs only when the receiver ids
 * change, registers this fragment in TrackingManager.activeFragments, then drains pending messages
 * into the cache and the per-user fragments. W removes the registration again. pendingUserId links
 * the preselection, incoming messages and scrolling.
 */
package com.telriria.realtimetracker2.ui.fragment;

import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.b;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;
import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.service.TrackingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import unnamed.ChatFragmentAdapter;
import unnamed.ChatLoader;
import unnamed.ChatMessage;
import unnamed.ChatReceiverItem;
import unnamed.CollectionUtils;
import unnamed.CoroutineLauncher;
import unnamed.ErrorLogger;
import unnamed.ListHelper;
import unnamed.ListUtils;
import unnamed.LoadReceiversTask;
import unnamed.MessageCache;
import unnamed.NavClickListener;
import unnamed.Pair;
import unnamed.ReceiverInfo;
import unnamed.ScrollRunnable;
import unnamed.SendMessageAsyncTask;
import unnamed.SendMessageTask;
import unnamed.TabMediator;
import unnamed.ToolbarMenuListener;
import unnamed.TrackingManager;
import unnamed.TrackingState;
import unnamed.UserChatFragment;
import unnamed.UserRepository;
import unnamed.AppSettings;
import unnamed.ViewUtils;

public final class ChatScreenFragment extends b {
    /**
     * Backs the pager; an item's index is its tab position, and index 0 is always the
     * website-viewers entry once updateReceivers has run.
     */
    public ArrayList<ChatReceiverItem> receivers = new ArrayList<>();
    /**
     * Built once from UserRepository and reused on later loads; stays null while the repository
     * returns null.
     */
    public List<ChatReceiverItem> users;
    public ViewPager2 viewPager;
    public ChatFragmentAdapter pagerAdapter;
    public MaterialToolbar toolbar;
    public TabLayout tabLayout;

    @Override
    public final View P(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_screen, container, false);
    }

    @Override
    public final void c0(View view, Bundle savedInstanceState) {
        ViewUtils.applyEdgeToEdge(view, false);
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new NavClickListener(2, this));
        toolbar.m(R.menu.chat_menu);

        // Items may be absent from the menu, hence the null checks; the check marks reflect
        // AppSettings only as of view creation.
        MenuItem miAutoRead = toolbar.getMenu().findItem(R.id.miAutoReadMessages);
        if (miAutoRead != null) {
            miAutoRead.setCheckable(true);
            miAutoRead.setChecked(AppSettings.autoReadMessages);
        }

        MenuItem miKeepChatProtocol = toolbar.getMenu().findItem(R.id.miKeepChatProtocol);
        if (miKeepChatProtocol != null) {
            miKeepChatProtocol.setCheckable(true);
            miKeepChatProtocol.setChecked(AppSettings.keepChatProtocol);
        }

        MenuItem miExportChatProtocol = toolbar.getMenu().findItem(R.id.miExportChatProtocol);
        if (miExportChatProtocol != null) {
            miExportChatProtocol.setTitle(A(R.string.action_export_chat_protocol));
        }

        MenuItem miResetChatProtocol = toolbar.getMenu().findItem(R.id.miDeleteChatProtocol);
        if (miResetChatProtocol != null) {
            miResetChatProtocol.setTitle(A(R.string.action_delete_chat_protocol_permanently));
        }

        MenuItem miDeleteChatProtocol = toolbar.getMenu().findItem(R.id.miDeleteChatProtocol);
        if (miDeleteChatProtocol != null) {
            // The delete action is offered only while the chat protocol is being kept.
            miDeleteChatProtocol.setVisible(AppSettings.keepChatProtocol);
        }

        toolbar.setOnMenuItemClickListener(new ToolbarMenuListener(this));

        this.viewPager = view.findViewById(R.id.pager);
        this.tabLayout = view.findViewById(R.id.tablayout);

        this.pagerAdapter = new ChatFragmentAdapter(this);
        viewPager.setAdapter(pagerAdapter);

        TabMediator mediator = new TabMediator(tabLayout, viewPager,
                new ToolbarMenuListener(this));
        mediator.attach();

        // Static, so one cache is shared by every instance and survives view recreation. If
        // construction throws, the error is logged and the cache stays null, which
        // checkReceivedMessageList tolerates.
        if (messageCache == null) {
            try {
                MessageCache cache = new MessageCache(25, false);
                cache.map = new HashMap<>();
                messageCache = cache;
            } catch (Exception e) {
                ErrorLogger.log("ChatScreenFragment.onCreate.usermessages", e, false);
            }
        }

        BaseBundle args = this.o;
        if (args != null) {
            long preselectedUserId = args.getLong("preselectedUserId", -1L);
            // -1 doubles as the "absent" default, so an argument can never preselect the
            // website-viewers tab, whose id is also -1.
            if (preselectedUserId != -1L) {
                pendingUserId = preselectedUserId;
            }
        }


        // Without the service, ChatLoader is started here instead, and Y returns without loading
        // receivers.
        if (!TrackingService.isRunning) {
            ChatLoader.of(this).start();
        }
    }

    @Override
    public final void Y() {
        O = true;
        if (!TrackingService.isRunning) {
            return;
        }

        // Loads receivers first, then marks the manager visible and refreshes it; W reverses only
        // the visibility.
        loadReceivers();
        TrackingManager manager = TrackingManager.instance;
        manager.visible = true;
        manager.refresh();
    }

    @Override
    public final void W() {
        O = true;
        TrackingState state = TrackingService.state;
        HashSet activeFragments = TrackingManager.activeFragments;
        // The set is static and shared, so every access locks on the set itself, as
        // updateReceivers does when adding.
        synchronized (activeFragments) {
            activeFragments.remove(this);
        }

        if (TrackingService.isRunning) {
            TrackingManager manager = TrackingManager.instance;
            manager.visible = false;
            manager.refresh();
        }
    }

    /**
     * Drains the manager's pending queue: it copies and clears it under pendingLock so each
     * message is handled once, and the UI work below runs without the lock held. Each message is
     * cached under its user id and appended to that user's open fragment, if any. The first
     * message's user becomes pendingUserId, so the pager jumps there. Example: pending messages
     * from users 7, then 9 leave pendingUserId at 7.
     */
    public final void checkReceivedMessageList() {
        try {
            TrackingManager manager = TrackingManager.instance;
            ArrayList<ChatMessage> messages;
            synchronized (manager.pendingLock) {
                messages = new ArrayList<>(manager.pendingMessages);
                manager.pendingMessages.clear();
            }

            ChatMessage firstMessage = null;
            for (ChatMessage message : messages) {
                if (firstMessage == null) {
                    firstMessage = message;
                }

                long receiverId = message.getUserId();
                if (messageCache != null) {
                    messageCache.put(receiverId, message);
                }
                // Users without a created chat page get no live update; their messages reach only
                // the cache.
                UserChatFragment fragment = fragments.get(receiverId);
                if (fragment != null) {
                    fragment.messages.add(message);
                    fragment.updateMessages(true);
                }
            }

            if (firstMessage != null) {
                pendingUserId = firstMessage.getUserId();
                scrollToPendingUser();
            }

        } catch (Exception e) {
            ErrorLogger.log("ChatScreenFragment.checkReceivedMessageList", e, false);
        }
    }

    /**
     * Set at the start of loadReceivers so that repeated calls return at once instead of starting
     * another load.
     */
    public boolean loadingUsers;
    /**
     * Keyed by user id, in insertion order.
     */
    public final LinkedHashMap<Long, UserChatFragment> fragments = new LinkedHashMap<>();

    // Long.MIN_VALUE means there is no user left to scroll to.
    public long pendingUserId = -1L;

    public static MessageCache messageCache;

    /**
     * Builds the user list on the first call only and shows it immediately when available.
     * LoadReceiversTask runs in every case, including when the list could not be built.
     */
    public final void loadReceivers() {
        if (loadingUsers) {
            return;
        }
        loadingUsers = true;

        if (users == null) {
            Iterable<ReceiverInfo> items = UserRepository.instance.getUsers();
            ArrayList<ChatReceiverItem> results;
            if (items != null) {
                // Everyone except the current user can receive messages.
                ArrayList<ReceiverInfo> others = new ArrayList<>();
                for (ReceiverInfo userInfo : items) {
                    if (userInfo.id != AppSettings.currentUserId) {
                        others.add(userInfo);
                    }
                }

                results = new ArrayList<>(ListHelper.collectionSizeOrDefault(others, 10));
                for (ReceiverInfo info : others) {
                    ChatReceiverItem item = new ChatReceiverItem();
                    item.extra = info.userName;
                    // extra keeps the raw name, while userName is that name formatted through
                    // label_username_as_mobile.
                    item.userName = B(new Object[]{item.extra}, R.string.label_username_as_mobile);
                    item.id = info.id;
                    item.label = info.label;
                    results.add(item);
                }
            } else {
                results = null;
            }
            users = results;
        }
        if (users != null) {
            updateReceivers();
        }

        new LoadReceiversTask(0, this).execute();
    }

    /**
     * Picks one of two send paths depending on whether the manager is connected; any exception is
     * logged, not rethrown.
     */
    public final void sendMessage(ChatMessage message) {
        try {
            if (!TrackingManager.instance.connected) {
                CoroutineLauncher.launch(h0(), null, new SendMessageTask(this, 4, message));
                return;
            }
            new SendMessageAsyncTask(message, this, 0).execute();
        } catch (Exception e) {
            ErrorLogger.log("ChatScreenFragment.sendMessage", e, false);
        }
    }

    public final void scrollToPendingUser() {
        // An empty receiver list leaves pendingUserId untouched, so a later call retries. A user
        // absent from a non-empty list clears it.
        if (pendingUserId > Long.MIN_VALUE && !receivers.isEmpty()) {
            int pos = 0;

            for (ChatReceiverItem item : receivers) {
                if (item.id == pendingUserId) {
                    // Example: receiver ids [-1, 7, 9] with a pending id of 9 give position 2. The
                    // initial -1 matches the website-viewers tab at position 0. Posting defers the
                    // scroll until the pager's queued work has run.
                    viewPager.post(new ScrollRunnable(pos, 0, this));
                    return;
                }
                pos++;
            }

            pendingUserId = Long.MIN_VALUE;
        }
    }

    public final void updateReceivers() {
        try {
            // Returns early when the view has not been set up yet; the tabs need the pager.
            if (viewPager == null) {
                return;
            }

            // The first tab addresses the viewers of the website.
            ChatReceiverItem websiteViewer = new ChatReceiverItem();
            websiteViewer.id = -1L;

            String label = A(R.string.label_website_viewers);
            websiteViewer.label = label;
            websiteViewer.userName = label;
            websiteViewer.extra = label;
            ArrayList<ChatReceiverItem> items = CollectionUtils.listOf(websiteViewer);

            if (users != null) {
                items.addAll(users);
            }

            ArrayList<ChatReceiverItem> currentReceivers = receivers;
            boolean update = true;
            // Tabs are compared by id in order only. Example: ids [-1, 7] against [-1, 7] skip the
            // refresh, even if labels changed, while [-1, 7] against [-1, 9] refresh it.
            if (currentReceivers.size() == items.size()) {
                update = false;

                List<Pair<ChatReceiverItem, ChatReceiverItem>> pairs = ListUtils.zip(currentReceivers, items);
                if (!pairs.isEmpty()) {
                    for (Pair<ChatReceiverItem, ChatReceiverItem> pair : pairs) {
                        ChatReceiverItem item2 = pair.first;
                        if (item2.id != pair.second.id) {
                            update = true;
                            break;
                        }
                    }
                }
            }
            if (update) {
                int currentItem = viewPager.getCurrentItem();

                receivers = items;
                pagerAdapter.refresh();

                // Restores the previously shown tab only if it still exists; position 0 needs no
                // restore.
                if (currentItem > 0 && currentItem < items.size()) {
                    viewPager.setCurrentItem(currentItem);
                }
            }

            TrackingState state = TrackingService.state;
            HashSet activeFragments = TrackingManager.activeFragments;
            synchronized (activeFragments) {
                // Adding on every update is harmless because the set ignores duplicates.
                activeFragments.add(this);
            }
            // Runs after the tab list is current, so message routing and scroll positions match
            // the receivers now shown.
            checkReceivedMessageList();
            scrollToPendingUser();

        } catch (Exception e) {
            ErrorLogger.log("ChatScreenFragment.updateReceivers", e, false);
        }
    }


}
