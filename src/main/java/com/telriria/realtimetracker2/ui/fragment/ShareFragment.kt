/*
 * Builds and sends a share message that carries a guest-view URL, either to typed recipients by
 * email and SMS or through the system share chooser. onViewCreated binds the views, wires the
 * listeners, seeds the message text, observes the visibility state and starts loading the links.
 * onLinksLoaded and onVisibilityStateLoaded may rewrite the URL in the message, then call
 * refreshLinkStatus, which decides what the link header and footer rows show. Sending runs through
 * sendShare's guards and warning dialogs before shareLink builds the intents, the auto messages or
 * the SMS. The message text, the view model's link lists, linksLoaded and selectedLinkState are
 * shared by nearly every method, and sendShare refuses to run until initialLoadDone and
 * linksLoaded are both true.
 */
package com.telriria.realtimetracker2.ui.fragment

import android.animation.ValueAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.telephony.PhoneNumberUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.ListPopupWindow
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.MenuCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.telriria.realtimetracker2.R
import com.telriria.realtimetracker2.ui.activity.GuestViewConfigActivity
import com.telriria.realtimetracker2.ui.activity.VisibilityActivity
import com.telriria.realtimetracker2.ui.widget.TooltipBubbleView
import java.util.StringTokenizer
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import unnamed.ActionClickListener
import unnamed.ActionItem
import unnamed.ApiSuccess
import unnamed.AppSettings
import unnamed.AppUtils
import unnamed.AutoMessage
import unnamed.ClickHandler
import unnamed.CreateQuickLinkTask
import unnamed.CursorCollector
import unnamed.DialogBuilder
import unnamed.DialogClickHandler
import unnamed.DialogParams
import unnamed.Dialogs
import unnamed.DismissAction
import unnamed.EditorActionHandler
import unnamed.GuestView
import unnamed.GuestViewFormatter
import unnamed.GuestViewLinks
import unnamed.GuestViewSerializer
import unnamed.LinkAction
import unnamed.LinkEditAction
import unnamed.LinkHeaderLongClickListener
import unnamed.LinkItem
import unnamed.LinkPickAction
import unnamed.LinkPickerAdapter
import unnamed.LinkSheetAction
import unnamed.MessageTemplate
import unnamed.ObserverAdapter
import unnamed.PermissionUtils
import unnamed.PinShortcutTask
import unnamed.PopupDismissListener
import unnamed.QuickLinkClickListener
import unnamed.QuickLinksRow
import unnamed.RecipientFocusListener
import unnamed.RecipientFormatter
import unnamed.RecipientKeyListener
import unnamed.RecipientList
import unnamed.RecipientSuggestionAdapter
import unnamed.RecipientSuggestionWatcher
import unnamed.ResultContract
import unnamed.SectionHeader
import unnamed.SendAction
import unnamed.SendAnywayListener
import unnamed.SendEmailTask
import unnamed.ServerApi
import unnamed.ShareCallback
import unnamed.ShareClickListener
import unnamed.ShareDialogListener
import unnamed.ShareFragmentAction
import unnamed.ShareLinkCallback
import unnamed.ShareRunnable
import unnamed.ShareTabListener
import unnamed.ShareTask
import unnamed.ShareTextWatcher
import unnamed.ShareViewModel
import unnamed.ShareWindowCallback
import unnamed.SheetContextAction
import unnamed.SmsSender
import unnamed.SuggestionClickListener
import unnamed.TooltipRunnable
import unnamed.UiState
import unnamed.ViewTags
import unnamed.ViewUtils
import unnamed.VisibilityMode
import unnamed.VisibilityState

/**
 * Share fragment: pick or create a guest link and share it by email/SMS or via other apps.
 */
class ShareFragment : Fragment() {
    /**
     * Holds activeLinks, allLinks, linksLoaded, hasLinks and the observed visibility state.
     * Because it is obtained through viewModels(), it outlives a configuration change, so a
     * recreated view can skip reloading the links.
     */
    val viewModel: ShareViewModel by viewModels()

    lateinit var toolbar: MaterialToolbar
    lateinit var tabLayout: TabLayout
    lateinit var progressLoading: LinearProgressIndicator
    lateinit var tilMessage: TextInputLayout
    lateinit var messageEditText: TextInputEditText
    lateinit var rowLinkHeader: View
    lateinit var rowLinkHeaderSkeleton: View
    lateinit var viewLinkSkeletonShimmer: View
    lateinit var ivLinkStatus: ImageView
    lateinit var tvLinkStatus: TextView
    lateinit var tvLinkSubtitle: TextView
    /**
     * The custom link shown in the header row. It is null when the header shows the personal link,
     * the loading skeleton or the missing-link warning.
     */
    var selectedLink: GuestView? = null
    /**
     * URL of the link the header currently shows. For the personal link it is the personal URL
     * built with the password setting. It is null whenever selectedLink is null for any reason
     * other than the personal link.
     */
    var selectedLinkUrl: String? = null
    lateinit var dividerLinkFooter: View
    lateinit var rowLinkFooter: View
    lateinit var ivLinkFooter: ImageView
    lateinit var tvLinkFooterText: TextView
    lateinit var tvLinkFooterAction: TextView
    lateinit var rowLinkFooterPersonal: View
    lateinit var ivLinkFooterPersonal: ImageView
    lateinit var tvLinkFooterPersonalText: TextView
    lateinit var tvLinkFooterPersonalAction: TextView
    lateinit var tvLinkHint: TextView
    lateinit var tvCharCounter: TextView
    lateinit var bottomActionBar: View
    lateinit var barSend: View
    lateinit var barShare: View
    lateinit var btnSend: MaterialButton
    lateinit var btnSendDropdown: MaterialButton
    lateinit var btnShare: MaterialButton
    lateinit var btnShareDropdown: MaterialButton
    lateinit var btnCopyLink: MaterialButton
    lateinit var sectionRecipients: View
    lateinit var chipGroupRecipients: ChipGroup
    lateinit var tilAddRecipient: TextInputLayout
    lateinit var etAddRecipient: TextInputEditText
    lateinit var btnAddFromContacts: MaterialButton
    lateinit var btnContactGroups: MaterialButton
    lateinit var tvRecipientHelper: TextView
    var tabIndex = 0
    var uiState: UiState? = null
    /**
     * The recipient suggestion popup created by enableRecipientSuggestions. onDestroyView
     * dismisses it and clears it together with contactsListenerAttached.
     */
    var recipientSuggestions: ListPopupWindow? = null

    /** Set once the contact suggestion popup has been attached to the recipient field. */
    var contactsListenerAttached = false

    /**
     * Last visibility state received from the view model. It stays null until one arrives, and is
     * reset to null when a load yields nothing. getGuestUrl takes the password from it, and
     * refreshLinkStatus picks the personal footer from its mode and password.
     */
    var selectedLinkState: VisibilityState? = null
    /**
     * Non-null while the skeleton shimmer runs. refreshLinkStatus checks it so it starts at most
     * one shimmer, and showLinkHeader and onDestroyView cancel it.
     */
    var shimmerAnimator: ValueAnimator? = null

    /** Set once the connection error dialog has been shown. */
    var connectErrorShown = false
    /**
     * Set here only when the fragment is restored from saved state. sendShare refuses to send
     * while it is false.
     */
    var initialLoadDone = false
    /**
     * The quick-send tooltip popup while it is showing. It is replaced, dismissed and cleared by
     * the tooltip methods and by onDestroyView.
     */
    var tooltipWindow: PopupWindow? = null
    /**
     * Set when switching to the share tab hides a visible tooltip. showTabContent shows the
     * tooltip again once the send dropdown is visible.
     */
    var tooltipPending = false
    /**
     * The activity window callback that was in place before this fragment wrapped it.
     * onDestroyView puts it back.
     */
    var previousWindowCallback: Window.Callback? = null

    /**
     * Set by shareLink before it checks the SMS permission, together with pendingMessage, so the
     * SMS recipients and text are kept while the permission request is open.
     */
    var pendingRecipients: List<String> = emptyList()
    var pendingMessage: String = ""
    var pendingSubject = ""

    /**
     * Activity-result launchers must be registered while the fragment is being constructed, which
     * is why each one is a field initializer. Each passes its own index to ShareCallback.
     */
    val recipientPickerLauncher = registerForActivityResult(ResultContract(1), ShareCallback(this, 0))

    init {
        registerForActivityResult(ResultContract(4), ShareCallback(this, 1))
    }

    /**
     * Launched with a permission name string in shareLink, so this contract takes a String input.
     * The contacts launcher below uses the same contract.
     */
    val smsPermissionLauncher = registerForActivityResult(ResultContract(3), ShareCallback(this, 2))
    val contactsPermissionLauncher = registerForActivityResult(ResultContract(3), ShareCallback(this, 3))
    val visibilityLauncher = registerForActivityResult(ResultContract(4), ShareCallback(this, 4))
    val contactGroupLauncher = registerForActivityResult(ResultContract(4), ShareCallback(this, 5))
    val guestViewConfigLauncher = registerForActivityResult(ResultContract(4), ShareCallback(this, 6))

    /**
     * Only inflates the layout. All view lookups and wiring happen in onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedIt: Bundle?,
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_share, container, false)
        return rootView
    }

    /**
     * Every lateinit view field is assigned before any listener or helper that reads it. Calling
     * refreshLinkStatus or showTabContent earlier would throw on an uninitialized property.
     */
    override fun onViewCreated(view: View, savedIf: Bundle?) {
        super.onViewCreated(view, savedIf)
        ViewUtils.applyWindowInsets(view, false)
        toolbar = view.findViewById(R.id.toolbar)
        tabLayout = view.findViewById(R.id.tab_layout)
        progressLoading = view.findViewById(R.id.progress_loading)
        val scrollContent = view.findViewById<NestedScrollView>(R.id.scroll_content)
        tilMessage = view.findViewById(R.id.til_message)
        messageEditText = view.findViewById(R.id.et_message)
        rowLinkHeader = view.findViewById(R.id.row_link_header)
        rowLinkHeaderSkeleton = view.findViewById(R.id.row_link_header_skeleton)
        viewLinkSkeletonShimmer = view.findViewById(R.id.view_link_skeleton_shimmer)
        ivLinkStatus = view.findViewById(R.id.iv_link_status)
        tvLinkStatus = view.findViewById(R.id.tv_link_status)
        tvLinkSubtitle = view.findViewById(R.id.tv_link_subtitle)
        val tvLinkTriggerLabel = view.findViewById<TextView>(R.id.tv_link_trigger_label)
        dividerLinkFooter = view.findViewById(R.id.divider_link_footer)
        rowLinkFooter = view.findViewById(R.id.row_link_footer)
        ivLinkFooter = view.findViewById(R.id.iv_link_footer)
        tvLinkFooterText = view.findViewById(R.id.tv_link_footer_text)
        tvLinkFooterAction = view.findViewById(R.id.tv_link_footer_action)
        rowLinkFooterPersonal = view.findViewById(R.id.row_link_footer_personal)
        ivLinkFooterPersonal = view.findViewById(R.id.iv_link_footer_personal)
        tvLinkFooterPersonalText = view.findViewById(R.id.tv_link_footer_personal_text)
        tvLinkFooterPersonalAction = view.findViewById(R.id.tv_link_footer_personal_action)
        tvLinkHint = view.findViewById(R.id.tv_link_hint)
        tvCharCounter = view.findViewById(R.id.tv_char_counter)
        bottomActionBar = view.findViewById(R.id.bottom_action_bar)
        barSend = view.findViewById(R.id.bar_send)
        barShare = view.findViewById(R.id.bar_share)
        btnSend = view.findViewById(R.id.btn_send)
        btnSendDropdown = view.findViewById(R.id.btn_send_dropdown)
        btnShare = view.findViewById(R.id.btn_share)
        btnShareDropdown = view.findViewById(R.id.btn_share_dropdown)
        btnCopyLink = view.findViewById(R.id.btn_copy_link)
        sectionRecipients = view.findViewById(R.id.section_recipients)
        chipGroupRecipients = view.findViewById(R.id.chip_group_recipients)
        tilAddRecipient = view.findViewById(R.id.til_add_recipient)
        etAddRecipient = view.findViewById(R.id.et_add_recipient)
        btnAddFromContacts = view.findViewById(R.id.btn_add_from_contacts)
        btnContactGroups = view.findViewById(R.id.btn_contact_groups)
        tvRecipientHelper = view.findViewById(R.id.tv_recipient_helper)

        // --- Toolbar ---
        toolbar.setNavigationOnClickListener(ShareClickListener(this, 6))
        toolbar.inflateMenu(R.menu.share_fragment_toolbar)
        ViewTags.enableMenuIcons(toolbar.menu)
        ViewTags.tintMenuIcons(requireContext(), toolbar.menu)
        MenuCompat.setGroupDividerEnabled(toolbar.menu, true)
        toolbar.setOnMenuItemClickListener(ShareCallback(this, 8))
        // The video tutorial entry is only shown when a tutorial URL is configured.
        toolbar.menu.findItem(R.id.miVideoTutorial)?.isVisible =
            AppSettings.tutorialUrl("sendurl") != null

        // --- Tabs ---
        tabLayout.addTab(
            tabLayout.newTab().setText(R.string.tab_share_email_sms)
        )
        tabLayout.addTab(tabLayout.newTab().setText(R.string.share_tab_social))
        tabLayout.addOnTabSelectedListener(ShareTabListener(0, this))
        // Applies the first tab's visibility right away, because the tab listener only reacts to
        // later selection changes.
        showTabContent(0)

        // --- Recipient add field ---
        etAddRecipient.hint = getString(R.string.label_hint_name_phonenumber_email)
        etAddRecipient.inputType = 1
        tvRecipientHelper.visibility = View.VISIBLE
        etAddRecipient.setOnEditorActionListener(EditorActionHandler(1, this))
        etAddRecipient.setOnKeyListener(RecipientKeyListener(this))
        etAddRecipient.addTextChangedListener(ShareTextWatcher(this, 2))
        btnAddFromContacts.setOnClickListener(ShareClickListener(this, 4))
        btnContactGroups.setOnClickListener(ShareClickListener(this, 5))
        // With the contacts permission, suggestions are attached at once. Otherwise a focus
        // listener in mode 0 is installed instead. enableRecipientSuggestions later swaps it for
        // mode 1 and uses contactsListenerAttached to attach only once.
        if (PermissionUtils.isGranted("android.permission.READ_CONTACTS")) {
            enableRecipientSuggestions()
        } else {
            etAddRecipient.onFocusChangeListener = RecipientFocusListener(this, 0)
        }

        // The activity window callback is wrapped and the previous one is stored. onDestroyView
        // restores it so the activity does not keep routing window events through this fragment
        // after its view is gone.
        val rootWindow: Window = requireActivity().window
        val callback = rootWindow.callback
        previousWindowCallback = callback
        rootWindow.callback = ShareWindowCallback(this, callback)
        // Insets delivered to the bottom action bar are handled by a ShareCallback in mode 10.
        ViewCompat.setOnApplyWindowInsetsListener(bottomActionBar, ShareCallback(this, 10))

        // --- Buttons ---
        btnSend.setOnClickListener(ShareClickListener(this, 7))
        btnSendDropdown.setOnClickListener(ShareClickListener(this, 8))
        btnShare.setOnClickListener(ShareClickListener(this, 9))
        btnShareDropdown.setOnClickListener(ShareClickListener(this, 10))
        btnCopyLink.setOnClickListener(ShareClickListener(this, 0))

        // --- Restore or set initial message ---
        var defaultMessage = AppSettings.lastMessage
        // Falls back to the default invitation text when no last message is saved or it is empty.
        // selectedLinkState is still null at this point, so the URL in that default carries no
        // password.
        if (defaultMessage == null || defaultMessage.length == 0) {
            defaultMessage = getString(
                R.string.label_msg_view_location_at_url,
                getGuestUrl(false)
            )
        }
        messageEditText.setText(defaultMessage)

        // An "initialUrl" argument goes through appendUrlToMessage. It replaces any guest URL in
        // the seeded message, or is appended when none is found.
        arguments?.getString("initialUrl")?.let { url -> appendUrlToMessage(url) }

        // --- Link section ---
        rowLinkHeader.setOnClickListener(ShareClickListener(this, 1))
        rowLinkHeader.setOnLongClickListener(LinkHeaderLongClickListener(this))
        val scrollOnFocusWatcher = ShareTextWatcher(this, 1)
        messageEditText.addTextChangedListener(scrollOnFocusWatcher)
        // Runs before the links have loaded, so on a fresh start this usually shows the skeleton
        // row.
        updateLinkFromMessage()

        // --- Character counter ---
        val charCountText = messageEditText.text?.toString() ?: ""
        // Sets the counter for the seeded text. The watcher added next keeps it in step with later
        // edits.
        updateCharCounter(this, charCountText)
        messageEditText.addTextChangedListener(ShareTextWatcher(this, 0))

        // --- Load initial data ---
        viewModel.visibilityState.observe(
            viewLifecycleOwner,
            ObserverAdapter(ShareLinkCallback(this, 0), 5),
        )
        // Schedules the tooltip one second after view creation, but only while it has not been
        // dismissed for good and has been shown fewer than two times. showQuickSendTooltip checks
        // the same conditions again, since they can change during the delay.
        if (!AppSettings.hasDismissedQuickSendTooltip && AppSettings.quickSendTooltipShowCount < 2) {
            this.view?.postDelayed(ShareRunnable(this, 1), 1000L)
        }

        // A fresh start asks the view model to load. A restored state counts as already loaded,
        // because the view model kept its data.
        if (savedIf == null) {
            viewModel.load()
        } else {
            initialLoadDone = true
        }
        // The guest-view fetch is launched only when the view model holds no loaded links, so
        // recreating the view does not fetch them again.
        if (!viewModel.linksLoaded) {
            lifecycleScope.launch(block = ShareTask(this, null, 6))
        }
    }

    /**
     * Shows every link choice in a fully expanded bottom sheet. The list items come from
     * buildLinkPickerItems, and the sheet's actions dismiss it, edit a link or forward a pick to
     * onPick.
     */
    fun showLinkPicker(
        links: List<GuestView>,
        onPick: ShareLinkCallback,
    ) {
        val context = requireContext()
        val sheet = BottomSheetDialog(context)
        val bottomSheetView = LayoutInflater
            .from(context)
            .inflate(R.layout.bottom_sheet_link_picker, null, false)
        sheet.setContentView(bottomSheetView)
        // Holder for the adapter, which the edit action needs to refresh its items.
        val adapterRef = Ref.ObjectRef<LinkPickerAdapter>()
        adapterRef.element = LinkPickerAdapter(
            context,
            buildLinkPickerItems(onPick, this, context, links),
            DismissAction(13, sheet),
            SheetContextAction(sheet, this, context, 1),
            LinkEditAction(this, adapterRef, onPick, context, 2),
            LinkSheetAction(sheet, this, 1),
            ShareLinkCallback(this, 2),
            LinkSheetAction(sheet, this, 2),
        )
        val recyclerView =
            bottomSheetView.findViewById<RecyclerView>(R.id.rv_link_picker)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapterRef.element
        // With skipCollapsed set, the sheet opens straight to expanded. A downward drag then hides
        // it instead of stopping at a collapsed height.
        sheet.behavior.skipCollapsed = true
        sheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        sheet.show()
    }

    /**
     * Reads the recipient addresses stored in the chip tags.
     */
    fun getRecipients(): List<String> = buildList {
        // Walks the chip group in display order. Children that are not chips, and chips whose tag
        // is not a String, are skipped. An empty group gives an empty list.
        val childCount = chipGroupRecipients.childCount
        for (i in 0 until childCount) {
            val chip = chipGroupRecipients.getChildAt(i) as? Chip ?: continue
            val raw = chip.tag as? String ?: continue
            add(raw)
        }
    }

    /**
     * The password comes from selectedLinkState, so it is null until a visibility state has
     * loaded. includePassword is passed on to AppUtils.guestUrl unchanged.
     */
    fun getGuestUrl(includePassword: Boolean): String {
        val password = selectedLinkState?.password
        return AppUtils.guestUrl(AppSettings.userName, password, includePassword)
    }

    /**
     * Rebuilds the personal guest URL in the message, keeping the known view parameters
     * of the URL already contained in it.
     */
    fun buildGuestUrl(
        forcePassword: Boolean,
        passwordForNewUrl: Boolean,
        keepExistingPassword: Boolean,
    ): String {
        val message = messageEditText.text?.toString() ?: ""
        val existingUrl = extractGuestUrl(message)
        // With no guest URL in the message, the personal URL is appended after a single space. For
        // example, "Hi" becomes "Hi <url>", with no trailing space on this path.
        if (existingUrl == null) {
            val guestUrl = getGuestUrl(forcePassword || passwordForNewUrl)
            return "${message.trim()} $guestUrl"
        }
        // keepExistingPassword keeps a password only when the old URL already had a guestpassword
        // parameter. forcePassword always adds one.
        val hasPassword = existingUrl.contains("guestpassword=")
        var query = getGuestUrl(forcePassword || (hasPassword && keepExistingPassword))
        // Splitting on '?' and '&' yields the base URL first. It normally has no '=', so the size
        // check drops it. Only the listed view parameters are copied; any other parameter is
        // dropped.
        val tokens = StringTokenizer(existingUrl, "?&")
        while (tokens.hasMoreTokens()) {
            val token = tokens.nextToken()
            // Only the text between the first and second '=' is kept as the value. For example,
            // "zoom=12z" yields "12z", and the zoom branch then filters it to "12".
            val parts = token.split("=")
            if (parts.size < 2) continue
            val value = parts[1].trim()
            query += when (parts[0]) {
                "startdate" -> "&startdate=" + value
                "starttime" -> "&starttime=" + value
                "enddate" -> "&enddate=" + value
                "endtime" -> "&endtime=" + value
                "fs" -> "&fs=" + value
                "unit" -> "&unit=" + value
                "zoom" -> "&zoom=" + value.filter { c -> c.isDigit() }
                "maptype" -> {
                    // Shortened map type values are widened by prefix. For example, "satel"
                    // becomes "satellite" and "terr" becomes "terrain". Values with no known
                    // prefix pass through unchanged.
                    val mapKey = when {
                        value.startsWith("satel") -> "satellite"
                        value.startsWith("hybr") -> "hybrid"
                        value.startsWith("terr") -> "terrain"
                        else -> value
                    }
                    "&maptype=" + mapKey
                }
                "mapengine" -> {
                    val mapKey = when {
                        value.startsWith("goo") -> "google"
                        value.startsWith("leaf") -> "leaflet"
                        else -> value
                    }
                    "&mapengine=" + mapKey
                }
                "forcezoom" -> "&forcezoom=" + value
                "maxtracksize" -> "&maxtracksize=" + value
                "tracksplitdistance" -> "&tracksplitdistance=" + value
                else -> ""
            }
        }
        // Pattern.quote makes the URL's dots and '?' literal. The optional trailing space is
        // consumed, so the replacement "query " does not double the space. Only the first
        // occurrence is replaced.
        val urlPattern = Pattern.compile(Pattern.quote(existingUrl) + " ?")
        val merged = urlPattern.matcher(message).replaceFirst("$query ")
        // Trimming and then adding one space always leaves exactly one trailing space. For
        // example, "Look: X" becomes "Look: Q ", where Q is the rebuilt URL.
        val result = merged.trim().toString() + " "
        return result
    }

    /**
     * Handles the result from the link configuration screen. Any result code other than -1 is
     * ignored. A flagged change asks the user to insert; otherwise the returned URL is either
     * offered in a dialog or appended directly.
     */
    fun handleActivityResult(data: Intent?, resultCode: Int) {
        if (resultCode != -1) {
            return
        }
        if (data != null && data.getBooleanExtra("resultHasChanges", false)) {
            val builder = DialogBuilder(requireContext(), 0)
            builder.setTitle(R.string.share_link_changes_title)
            builder.setMessage(R.string.share_link_changes_message)
            builder.setPositiveButton(R.string.action_insert, ShareDialogListener(this, 0))
            builder.setNegativeButton(R.string.action_cancel, null)
            builder.show()
            return
        }
        // Without a "resultUrl" extra there is nothing to insert, so the method returns. That also
        // covers a null intent.
        val url = data?.getStringExtra("resultUrl") ?: return
        val name = data.getStringExtra("resultName") ?: ""
        val isNew = data.getBooleanExtra("resultIsNew", false)
        val isEdit = data.getBooleanExtra("resultIsEdit", false)

        // An edited link whose URL is already in the message, followed by whitespace or the end of
        // the text, needs no prompt.
        if (isEdit) {
            val message = messageEditText.text?.toString() ?: ""
            if (containsUrl(url, message, false)) {
                // Edited version is already in message - nothing to do.
                return
            }
        }

        if (isNew || isEdit) {
            // New or edited links are offered only when their URL matches one of activeLinks.
            // Otherwise the method returns without a dialog.
            if (viewModel.activeLinks.none { link -> GuestViewLinks.getUrl(link) == url }) {
                return
            }
            val builder = DialogBuilder(requireContext(), 0)
            builder.setTitle(R.string.share_insert_link_title)
            (builder.params as DialogParams).message =
                getString(R.string.share_insert_link_prompt, name)
            builder.setPositiveButton(R.string.action_insert, DialogClickHandler(this, 3, url))
            builder.setNegativeButton(R.string.action_not_insert, null)
            val dialog = builder.show()
            // Wider dialog with extra vertical padding on the message.
            val width = (
                    resources.displayMetrics.widthPixels *
                            0.88f
                    ).toInt()
            dialog.window
                ?.setLayout(
                    width,
                    -2
                )
            val msgView =
                dialog.findViewById<TextView>(android.R.id.message)
            msgView?.let { view ->
                val pad = (14 * resources.displayMetrics.density).toInt()
                view.setPadding(
                    view.paddingLeft,
                    view.paddingTop + pad,
                    view.paddingRight,
                    view.paddingBottom + pad
                )
            }
        } else {
            // A result that is neither new nor edited is put straight into the message, replacing
            // any guest URL already there.
            appendUrlToMessage(url)
        }
    }

    /**
     * The isAdded check guards requireContext, which throws when the fragment is detached. The
     * flag is never reset in the code shown, so the retry dialog appears at most once per fragment
     * instance.
     */
    fun showConnectError() {
        if (!connectErrorShown && isAdded) {
            connectErrorShown = true
            Dialogs.showRetryDialog(
                requireContext(),
                getString(R.string.title_connecting_server_failed),
                getString(R.string.warning_connecting_server_failed_ask_try_again),
                ShareCallback(this, 7)
            )
        }
    }

    /** Hides the footer rows below the link header. */
    fun hideLinkFooter() {
        // Hides the divider and both footer variants together, so neither stays visible when the
        // header changes type.
        dividerLinkFooter.visibility = View.GONE
        rowLinkFooter.visibility = View.GONE
        rowLinkFooterPersonal.visibility = View.GONE
    }

    /** Shows the link header and stops the skeleton animation. */
    fun showLinkHeader() {
        rowLinkHeader.visibility = View.VISIBLE
        rowLinkHeaderSkeleton.visibility = View.GONE
        shimmerAnimator?.cancel()
        shimmerAnimator = null
    }

    /**
     * The personal URL is matched with allowQuery set, so "<personal URL>?zoom=3" counts. A custom
     * link's URL must be followed by whitespace or the end of the text.
     */
    fun isGuestLinkInText(text: String): Boolean {
        if (containsUrl(getGuestUrl(false), text, true)) return true
        return viewModel.activeLinks.any { link ->
            val url = GuestViewLinks.getUrl(link)
            url != null && containsUrl(url, text, false)
        }
    }

    /**
     * Navigates to the embed screen and passes the URL as the "preselectUrl" argument.
     */
    fun openEmbedOnWebsite(url: String) {
        NavHostFragment.findNavController(this).navigate(
            R.id.embedOnWebsiteFragment,
            bundleOf("preselectUrl" to url),
            null,
        )
    }

    /**
     * Clearing the state first means a null argument leaves it null, which shows the connection
     * error. Only a message holding a guest URL that is not a custom view link gets rewritten.
     */
    fun onVisibilityStateLoaded(state: VisibilityState?) {
        selectedLinkState = null
        if (state != null) {
            selectedLinkState = state
            val currentMessage = messageEditText.text?.toString() ?: ""
            val existingUrl = extractGuestUrl(currentMessage)
            if (existingUrl != null && !existingUrl.contains("share.tracker.example/v/")) {
                val password = state.password
                // A rewrite is needed when the state has no password but the message still has a
                // guestpassword parameter. For example, after the password was removed elsewhere,
                // "…&guestpassword=abc" is rebuilt without it.
                val passwordRemoved =
                    (password == null || password.length == 0) && currentMessage.contains("guestpassword")
                // Also triggers a rewrite when the message lacks the personal URL in its current
                // form, such as when the password setting changed. buildGuestUrl keeps the old
                // view parameters during the rewrite.
                val hasPersonalUrl =
                    containsUrl(getGuestUrl(AppSettings.includePasswordInUrl), currentMessage, false)
                if (passwordRemoved || !hasPersonalUrl) {
                    val includePassword = AppSettings.includePasswordInUrl
                    val updatedMessage = buildGuestUrl(includePassword, includePassword, includePassword)
                    messageEditText.setText(updatedMessage)
                    val newText = messageEditText.text?.toString() ?: ""
                    // Saves the message only when the rewrite actually changed the text. The toast
                    // appears only when the personal URL itself was missing.
                    if (newText != currentMessage) {
                        AppSettings.saveLastMessage(newText)
                        if (!hasPersonalUrl) {
                            AppUtils.toast(requireContext(), R.string.info_guest_url_updated)
                        }
                    }
                }
            }
        }
        if (selectedLinkState == null) {
            showConnectError()
        }
        // Always refreshes the header, because the state decides which personal footer is shown.
        updateLinkFromMessage()
    }

    /**
     * Passes the link serialized to JSON along with the fromShare flag. The outcome returns
     * through guestViewConfigLauncher.
     */
    fun openGuestViewConfig(existing: GuestView) {
        val intent = Intent(requireContext(), GuestViewConfigActivity::class.java)
            .putExtra("viewConfigJson", GuestViewSerializer.toJson(existing))
            .putExtra("fromShare", true)
        guestViewConfigLauncher.launch(intent)
    }

    fun openVisibilitySettings() {
        val intent = Intent(requireContext(), VisibilityActivity::class.java)
        visibilityLauncher.launch(intent)
    }

    /**
     * Releases everything tied to the old view. Resetting contactsListenerAttached lets the next
     * view attach a fresh suggestion popup. Restoring the window callback keeps the activity from
     * calling into this fragment after its view is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        shimmerAnimator?.cancel()
        shimmerAnimator = null
        recipientSuggestions?.dismiss()
        recipientSuggestions = null
        contactsListenerAttached = false
        tooltipWindow?.dismiss()
        tooltipWindow = null
        tooltipPending = false
        previousWindowCallback?.let { cb -> requireActivity().window.callback = cb }
        previousWindowCallback = null
    }

    /**
     * A non-negative isOverwrite is treated as the index of the list being replaced. That entry is
     * removed and the new one is appended, so an overwritten list moves to the end. For example,
     * index 1 of [A, B, C] gives [A, C, new]. An index at or beyond the size throws from removeAt.
     */
    fun saveRecipientList(
        existingRecipients: ArrayList<Any?>,
        savedAddresses: String,
        isOverwrite: Int,
        listToSave: List<String>,
    ) {
        if (isOverwrite >= 0) {
            existingRecipients.removeAt(isOverwrite)
        }
        val savedListEntity = RecipientList().apply {
            name = savedAddresses
            recipients.addAll(listToSave)
        }
        existingRecipients.add(element = savedListEntity)
        AppSettings.saveRecipientLists(existingRecipients)
        AppUtils.toastText(
            requireContext(),
            getString(
                R.string.info_receiver_list_saved_successfully,
                savedAddresses
            )
        )
    }

    /**
     * Follows the same overwrite rule as saveRecipientList. A non-negative index removes that
     * template before the new one is appended and stored.
     */
    fun saveMessageTemplate(
        existingTemplates: ArrayList<Any?>,
        templateName: String,
        isOverwrite: Int,
        message: String,
    ) {
        if (isOverwrite >= 0) {
            existingTemplates.removeAt(isOverwrite)
        }
        val templateEntity = MessageTemplate().apply {
            name = templateName
            text = message
        }
        existingTemplates.add(element = templateEntity)
        AppSettings.saveMessageTemplates(existingTemplates)
        AppUtils.toastText(
            requireContext(),
            getString(
                R.string.info_message_saved_successfully,
                templateName
            )
        )
    }

    // ── Submit ──────────────────────────────────────────────────────────

    fun sendShare(
        sendNow: Boolean,
        shareViaChooser: Boolean,
        saveAutoMessage: Boolean,
        messageText: String?,
    ) {
        // Hides the keyboard first, so any toast or dialog below is not covered by it.
        val imm = requireContext().getSystemService(InputMethodManager::class.java)
        imm?.hideSoftInputFromWindow(requireView().windowToken, 0)
        // A visible progress bar doubles as the busy flag. Sending is also refused until both the
        // initial load and the link list are done.
        if (progressLoading.visibility == View.VISIBLE || !initialLoadDone || !viewModel.linksLoaded) {
            AppUtils.toast(
                requireContext(),
                R.string.info_wait_previous_request_finished
            )
            return
        }

        val emailAddresses = ArrayList<String>()
        val smsAddresses = ArrayList<String>()
        // The chooser path neither commits the typed recipient nor requires any recipient. For the
        // other paths, text still in the input field becomes a chip first.
        if (!shareViaChooser) {
            commitRecipientInput()
        }
        val recipients = getRecipients()
        if (recipients.isEmpty() && !shareViaChooser) {
            AppUtils.toast(
                requireContext(),
                R.string.info_enter_at_least_one_receiver
            )
            return
        }

        // Each recipient is normalized and then classified. Text containing '@' is treated as
        // email; anything else must be a well-formed SMS address. The first invalid entry stops
        // the whole send with a toast naming it.
        if (!shareViaChooser) {
            for (recipient in recipients) {
                val sanitizedAddress = RecipientFormatter.normalize(recipient)
                if (sanitizedAddress.isNullOrEmpty() ||
                    (!sanitizedAddress.contains("@") &&
                            !PhoneNumberUtils.isWellFormedSmsAddress(sanitizedAddress))
                ) {
                    AppUtils.toastText(
                        requireContext(),
                        getString(
                            R.string.warning_item_not_valid_receiver,
                            recipient
                        )
                    )
                    return
                }
                if (sanitizedAddress.contains("@")) {
                    emailAddresses.add(sanitizedAddress)
                    continue
                }
                // Auto messages support email only, so one phone recipient cancels the save. This
                // happens even when some email recipients were already collected.
                if (saveAutoMessage) {
                    AppUtils.toastText(
                        requireContext(),
                        getString(R.string.warning_auto_messages_only_emails)
                    )
                    return
                }
                smsAddresses.add(sanitizedAddress)
            }
        }

        // Explicit text skips every link check that follows and is passed to shareLink as the full
        // message.
        if (messageText != null) {
            shareLink(
                sendNow,
                shareViaChooser,
                saveAutoMessage,
                emailAddresses,
                smsAddresses,
                messageText
            )
            return
        }

        // --- Guest URL must be part of the message ---
        val currentMessage = messageEditText.text?.toString() ?: ""
        // Refuses to send when the message holds neither the personal URL nor any active custom
        // link's URL. The header is refreshed so it shows the missing-link state.
        val hasGuestLink = isGuestLinkInText(currentMessage)
        if (!hasGuestLink) {
            refreshLinkStatus(currentMessage)
            AppUtils.toastLong(
                requireContext(),
                R.string.warning_append_guest_url_first
            )
            return
        }
        val state = selectedLinkState
        if (state == null) {
            AppUtils.toastLongText(
                requireContext(),
                getString(R.string.warning_screen_not_initialized)
            )
            return
        }

        // --- Personal link without guest access ---
        val personalCheckMessage = messageEditText.text?.toString() ?: ""
        // A personal URL is pointless while the visibility mode is not GUESTS. The dialog offers
        // to configure access or to create a custom link instead of sending.
        if (containsUrl(getGuestUrl(false), personalCheckMessage, true) && state.mode != VisibilityMode.GUESTS) {
            val builder = DialogBuilder(requireContext(), 0)
            builder.setTitle(R.string.title_activate_personal_link)
            builder.setMessage(R.string.activate_personal_link_message)
            builder.setNegativeButton(R.string.action_cancel, null)
            builder.setNeutralButton(R.string.action_configure_access, ShareDialogListener(this, 1))
            builder.setPositiveButton(R.string.action_create_custom_link, ShareDialogListener(this, 2))
            builder.show()
            return
        }

        // --- Expired / not-yet-valid link warnings ---
        val send = SendAction(this, sendNow, shareViaChooser, saveAutoMessage, emailAddresses, smsAddresses)

        val checkMessage = messageEditText.text?.toString() ?: ""
        val now = ServerApi.now()

        // Finds the first active link in the message whose absolute expiry is past. Links with
        // relative validity and a duration are left out of this check. Only one warning dialog
        // shows per attempt, and expiry is checked before not-yet-valid.
        val expiredLink = viewModel.activeLinks.firstOrNull { link ->
            val url = GuestViewLinks.getUrl(link)
            val expiresAt = link.expiresAt
            url != null &&
                    containsUrl(url, checkMessage, false) &&
                    expiresAt != null && expiresAt < now &&
                    !(link.isRelativeValidity && link.validityDuration != null)
        }
        if (expiredLink != null) {
            val builder = DialogBuilder(requireContext(), 0)
            builder.setTitle(R.string.warning_guest_link_expired_title)
            (builder.params as DialogParams).message =
                getString(R.string.warning_guest_link_expired_message, expiredLink.name)
            // "Send anyway" is the neutral button that runs the send. The positive button only
            // cancels.
            builder.setNeutralButton(R.string.action_send_anyway, SendAnywayListener(send, 0))
            builder.setPositiveButton(R.string.action_cancel, null)
            builder.show()
            return
        }

        val notYetValidLink = viewModel.activeLinks.firstOrNull { link ->
            val url = GuestViewLinks.getUrl(link)
            val validFrom = link.validFrom
            url != null &&
                    containsUrl(url, checkMessage, false) &&
                    validFrom != null && validFrom > now
        }
        if (notYetValidLink != null) {
            val builder = DialogBuilder(requireContext(), 0)
            builder.setTitle(R.string.warning_guest_link_not_yet_valid_title)
            (builder.params as DialogParams).message =
                getString(R.string.warning_guest_link_not_yet_valid_message, notYetValidLink.name)
            builder.setNeutralButton(R.string.action_send_anyway, SendAnywayListener(send, 1))
            builder.setPositiveButton(R.string.action_cancel, null)
            builder.show()
            return
        }

        // No warning applied, so the send runs straight away.
        send.send()
    }

    /**
     * Creates a quick link with the given validity duration and then sends it. The recipients are
     * captured before the async creation starts.
     */
    fun createQuickLinks(
        totalTargetDuration: Long,
        sendNow: Boolean,
        shareViaChooser: Boolean,
    ) {
        if (!shareViaChooser) {
            commitRecipientInput()
            if (getRecipients().isEmpty()) {
                AppUtils.toast(
                    requireActivity(),
                    R.string.info_enter_at_least_one_receiver
                )
                return
            }
        }
        val recipients = getRecipients()
        // Only names matching "Quick Link <number>" take part in the numbering. Other names never
        // block a number.
        val existingLinks = viewModel.activeLinks.filter { it.isQuickLink }

        val existingLinkIds =
            existingLinks.mapNotNull { link ->
                Regex("Quick Link (\\d+)").find(link.name)
                    ?.groupValues?.get(1)
                    ?.toIntOrNull()
            }.toSet()
        // First number not yet used by an existing quick link.
        val linkId = generateSequence(1) { it + 1 }.first { it !in existingLinkIds }

        val linkName = "Quick Link $linkId"

        val newGuestViewsLink = GuestView(name = linkName, validityDuration = totalTargetDuration)

        // Turns on the progress bar before launching. While it is visible, sendShare refuses
        // further sends.
        setLoading(isVisible = true)
        lifecycleScope.launch(
            block = CreateQuickLinkTask(
                newGuestViewsLink,
                this,
                totalTargetDuration,
                sendNow,
                shareViaChooser,
                recipients,
                null
            )
        )
    }

    /**
     * Shows a custom link in the header, with its validity and access summary and a hint to switch
     * to the personal link. The footer text follows a fixed priority: disabled, then expired, then
     * not yet valid, then has an expiry, then no expiry.
     */
    fun showLinkDetails(link: GuestView) {
        showLinkHeader()
        selectedLink = link
        val linkUrl = GuestViewLinks.getUrl(link)
        val isDisabled = link.disabled
        val expiryTimestamp = link.expiresAt
        selectedLinkUrl = linkUrl
        val context = requireContext()
        tvLinkStatus.visibility = View.VISIBLE
        ivLinkStatus.imageTintList =
            ColorStateList.valueOf(
                resolveThemeColor(R.attr.primary_color)
            )
        tvLinkStatus.setTextColor(
            resolveThemeColor(R.attr.text_primary)
        )
        tvLinkSubtitle.setTextColor(
            resolveThemeColor(R.attr.text_secondary)
        )
        tvLinkStatus.text = link.name
        tvLinkSubtitle.text =
            GuestViewFormatter.describeValidity(context, link) +
                    "\n" +
                    GuestViewFormatter.describeAccess(context, link)
        val personalLinkName = getString(R.string.label_embed_standard_link)
        showLinkHint(
            this,
            R.string.hint_switch_to_personal,
            personalLinkName
        )

        val now = ServerApi.now()
        // Uses the same expiry rule as sendShare's warning, so a relative-validity link with a
        // duration is never shown as expired.
        val isExpiredByTime =
            expiryTimestamp != null && expiryTimestamp < now && !(link.isRelativeValidity && link.validityDuration != null)
        val validFrom = link.validFrom
        val isNotYetValid = validFrom != null && validFrom > now
        // Bottom footer: icon + text.
        val footerText = when {
            isDisabled -> getString(R.string.custom_link_meaning_off)
            isExpiredByTime -> getString(R.string.custom_link_meaning_expired)
            isNotYetValid -> getString(R.string.custom_link_meaning_not_yet_valid)
            expiryTimestamp != null -> getString(R.string.custom_link_meaning_expiry)
            else -> getString(R.string.custom_link_meaning_noexpiry)
        }
        // A disabled link gets the power icon, either timing problem gets the clock icon, and
        // every other case gets the visibility icon.
        val footerIcon = when {
            isDisabled -> R.drawable.ic_power_24
            isExpiredByTime ||
                    isNotYetValid -> R.drawable.ic_clock_24

            else -> R.drawable.ic_visibility
        }
        val footerAction = LinkAction(this, 7, link)
        dividerLinkFooter.visibility = View.VISIBLE
        rowLinkFooter.visibility = View.VISIBLE
        rowLinkFooterPersonal.visibility = View.GONE
        ivLinkFooter.setImageResource(footerIcon)
        ivLinkFooter.imageTintList =
            ColorStateList.valueOf(
                resolveThemeColor(R.attr.text_secondary)
            )
        tvLinkFooterText.text = footerText
        tvLinkFooterAction.setOnClickListener(ActionClickListener(10, footerAction))
    }

    /**
     * Resolves a theme attribute with references followed and returns the raw data field. Callers
     * use it as a color value.
     */
    fun resolveThemeColor(
        attrResId: Int,
    ): Int {
        val attr = TypedValue()
        requireContext().theme.resolveAttribute(
            /* resId = */ attrResId,
            /* outValue = */ attr,
            /* resolveRefs = */ true
        )
        return attr.data
    }

    fun setLinks(links: List<GuestView>) {
        viewModel.activeLinks = links
    }

    /**
     * Shows the personal-link footer row and hides the custom-link row, so only one footer variant
     * is ever visible.
     */
    fun showPersonalLinkFooter(
        iconRes: Int,
        descriptionText: String,
        actionListener: Function0<Unit>,
    ) {
        dividerLinkFooter.visibility = View.VISIBLE
        rowLinkFooter.visibility = View.GONE
        rowLinkFooterPersonal.visibility = View.VISIBLE
        ivLinkFooterPersonal.setImageResource(iconRes)
        ivLinkFooterPersonal.imageTintList =
            ColorStateList.valueOf(
                resolveThemeColor(R.attr.text_secondary)
            )
        tvLinkFooterPersonalText.text = descriptionText
        tvLinkFooterPersonalAction.setOnClickListener(ActionClickListener(11, actionListener))
    }

    /**
     * Besides showing progress, this visibility is read by sendShare as its busy check.
     */
    fun setLoading(isVisible: Boolean) {
        progressLoading.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun showQuickLinkMenu(
        anchorView: View,
        sendNow: Boolean,
        shareViaChooser: Boolean,
    ) {
        // The content is measured without limits so the popup can be given its exact size. It
        // starts transparent and scaled to zero, pivoted at its bottom-right corner.
        val content = LayoutInflater
            .from(requireContext())
            .inflate(R.layout.popup_quick_link_menu, null, false)
        content.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        content.pivotX = content.measuredWidth.toFloat()
        content.pivotY = content.measuredHeight.toFloat()
        content.scaleX = 0.0f
        content.scaleY = 0.0f
        content.alpha = 0.0f
        val p = PopupWindow(content, content.measuredWidth, content.measuredHeight, true)
        // Outside touches dismiss the popup, which is focusable. A transparent background drawable
        // is set alongside the outside-touch flag.
        p.isOutsideTouchable = true
        p.setBackgroundDrawable(ColorDrawable(0))
        p.setOnDismissListener(PopupDismissListener(anchorView))
        // The three duration items map to QuickLinkClickListener modes 0, 1 and 2, and each also
        // receives the popup and the send flags.
        content.findViewById<View>(R.id.item_quick_link_1h)
            .setOnClickListener(QuickLinkClickListener(p, this, sendNow, shareViaChooser, 0))
        content.findViewById<View>(R.id.item_quick_link_4h)
            .setOnClickListener(QuickLinkClickListener(p, this, sendNow, shareViaChooser, 1))
        content.findViewById<View>(R.id.item_quick_link_8h)
            .setOnClickListener(QuickLinkClickListener(p, this, sendNow, shareViaChooser, 2))
        content.findViewById<View>(R.id.item_quick_link_info)
            .setOnClickListener(ClickHandler(p, 6, this))
        // Position the popup once the anchor has been laid out.
        anchorView.post(PinShortcutTask(11, p, anchorView, content))
    }

    /**
     * Shows the tooltip at most twice in total. It is counted only when the send dropdown is
     * actually visible. For example, a count of 0 shows it and becomes 1, a count of 1 becomes 2,
     * and after that it never shows.
     */
    fun showQuickSendTooltip() {
        if (!isAdded) return
        if (!AppSettings.hasDismissedQuickSendTooltip && AppSettings.quickSendTooltipShowCount < 2) {
            if (!btnSendDropdown.isShown) return
            AppSettings.quickSendTooltipShowCount++
            synchronized(AppSettings.lock) {
                val editor = AppSettings.prefs.edit()
                editor.putInt("quickSendTooltipShowCount", AppSettings.quickSendTooltipShowCount)
                SystemClock.elapsedRealtime()
                editor.commit()
            }
            // Any tooltip already showing is dismissed first, so at most one tooltip window exists
            // at a time.
            tooltipWindow?.dismiss()
            tooltipWindow = null

            val anchor = btnSendDropdown
            val anim = LayoutInflater
                .from(requireContext())
                .inflate(
                    R.layout.view_quick_send_tooltip,
                    null,
                    false
                ) as TooltipBubbleView
            val tooltipText =
                anim.findViewById<TextView>(R.id.tv_quick_send_tooltip_text)
            tooltipText.text = getString(R.string.info_quick_send_tooltip)
            anim.measure(
                View.MeasureSpec.makeMeasureSpec(
                    0,
                    View.MeasureSpec.UNSPECIFIED
                ),
                View.MeasureSpec.makeMeasureSpec(
                    0,
                    View.MeasureSpec.UNSPECIFIED
                )
            )
            val tipWidth = anim.measuredWidth
            val tipHeight = anim.measuredHeight
            // Starts scaled to zero and transparent, pivoted at its bottom-right corner. The popup
            // size comes from the unbounded measurement.
            anim.pivotX = tipWidth.toFloat()
            anim.pivotY = tipHeight.toFloat()
            anim.scaleX = 0.0f
            anim.scaleY = 0.0f
            anim.alpha = 0.0f
            val popup = PopupWindow(
                anim,
                tipWidth,
                tipHeight,
                false
            )
            // The tooltip neither takes focus nor catches outside touches, so the screen stays
            // usable while it shows. It closes only through its own buttons or the other methods
            // here.
            popup.isOutsideTouchable = false
            popup.isFocusable = false
            popup.setBackgroundDrawable(ColorDrawable(0))
            tooltipWindow = popup

            anim.findViewById<View>(R.id.btn_quick_send_tooltip_close)
                .setOnClickListener(ShareClickListener(this, 2))
            anim.findViewById<View>(R.id.btn_quick_send_tooltip_never_show)
                .setOnClickListener(ShareClickListener(this, 3))

            anchor.post(TooltipRunnable(this, anchor, popup, anim, 2))
        }
    }

    fun updateLinkFromMessage() {
        val msg = messageEditText.text?.toString() ?: ""
        refreshLinkStatus(msg)
    }

    /**
     * The raw input is stored as the tag, and getRecipients reads it back from there. A '@' in the
     * text picks the email icon; anything else gets the chat icon.
     */
    fun addRecipientChip(rawInput: String) {
        val isEmail = rawInput.contains("@")
        val chip = Chip(requireContext(), null)
        chip.text = rawInput
        chip.tag = rawInput
        chip.isCloseIconVisible = true
        chip.isCheckable = false
        val iconRes = if (isEmail) R.drawable.ic_action_email else R.drawable.ic_action_chat
        chip.chipIcon = requireContext().getDrawable(iconRes)
        chip.isChipIconVisible = true
        // The chip's close icon is handled by a ClickHandler in mode 5 that is given the chip.
        chip.setOnCloseIconClickListener(ClickHandler(this, 5, chip))
        chipGroupRecipients.addView(chip)
    }

    /**
     * Puts the URL into the message, replacing an existing guest URL if there is one.
     */
    fun appendUrlToMessage(url: String) {
        val oldMsg =
            messageEditText.text?.toString() ?: ""
        val existingUrl = extractGuestUrl(oldMsg)
        // Replacement uses the same quoted pattern as buildGuestUrl. Only the first guest URL is
        // swapped, and the result keeps one trailing space.
        val newMessage = if (existingUrl == null) {
            "${oldMsg.trim()} $url"
        } else {
            val urlPattern = Pattern.compile(Pattern.quote(existingUrl) + " ?")
            urlPattern.matcher(oldMsg).replaceFirst("$url ").trim().toString() + " "
        }
        // Holds the number of characters over the 306 limit. For example, a 320-character result
        // gives 14, shows the warning with 14 and leaves the message unchanged.
        val limit = newMessage.length - 306
        if (limit > 0) {
            AppUtils.toastText(
                requireContext(),
                getString(
                    R.string.warning_append_url_message_too_long,
                    limit
                )
            )
            return
        }
        messageEditText.setText(newMessage)
        // Clears any error on the message field once the URL is in place.
        tilMessage.error = null
    }

    /**
     * allLinks keeps every link. activeLinks keeps only enabled links that have a code, as
     * prepared by GuestViewSerializer. linksLoaded is set before the header refresh, so
     * refreshLinkStatus no longer shows the skeleton.
     */
    fun onLinksLoaded(links: List<GuestView>) {
        val hasLinks = links.isNotEmpty()
        viewModel.hasLinks = hasLinks
        viewModel.allLinks = links
        setLinks(GuestViewSerializer.prepareLinks(links.filter { !it.disabled && it.code != null }))
        viewModel.linksLoaded = true
        if (isAdded) {
            val message = messageEditText.text?.toString()
            if (message != null) {
                val existingUrl = extractGuestUrl(message)
                // A custom view URL in the message that matches no active link is replaced by the
                // personal URL without a password. The new text is saved and a toast is shown only
                // if it differs from the old one.
                if (existingUrl != null && existingUrl.contains("/v/") && !isGuestLinkInText(message)) {
                    appendUrlToMessage(getGuestUrl(false))
                    val updated = messageEditText.text?.toString()
                    if (updated != null && updated != message) {
                        AppSettings.saveLastMessage(updated)
                        AppUtils.toast(requireContext(), R.string.info_guest_url_updated)
                    }
                }
            }
            updateLinkFromMessage()
        }
    }

    /**
     * Picks the header state in a fixed order. An active custom link shows its details; then the
     * personal URL; then the skeleton while loading; then a matching disabled link; otherwise the
     * missing-link warning.
     */
    fun refreshLinkStatus(text: String) {
        val matchingLink = viewModel.activeLinks.firstOrNull { link ->
            val url = GuestViewLinks.getUrl(link)
            url != null && containsUrl(url, text, false)
        }
        // The personal URL is matched with allowQuery set, so it still counts when view parameters
        // follow it.
        val hasPersonalLink = containsUrl(getGuestUrl(false), text, true)
        if (matchingLink != null) {
            showLinkDetails(matchingLink)
            return
        }
        if (hasPersonalLink) {
            showLinkHeader()
            selectedLink = null
            selectedLinkUrl = getGuestUrl(AppSettings.includePasswordInUrl)
            tvLinkStatus.visibility = View.VISIBLE
            ivLinkStatus.imageTintList =
                ColorStateList.valueOf(resolveThemeColor(R.attr.primary_color))
            tvLinkStatus.setTextColor(resolveThemeColor(R.attr.text_primary))
            tvLinkSubtitle.setTextColor(resolveThemeColor(R.attr.text_secondary))
            tvLinkStatus.setText(R.string.label_embed_standard_link)
            tvLinkSubtitle.text = getString(R.string.link_type_standard_description)
            showLinkHint(this, R.string.hint_switch_to_custom, getString(R.string.term_custom_link))
            val state = selectedLinkState
            // Without a visibility state the personal footer cannot be chosen, so it stays hidden.
            if (state == null) {
                hideLinkFooter()
                return
            }
            val password = state.password
            val isUnprotected = password == null || password.length == 0
            // The footer follows the state. A mode other than GUESTS shows "off"; otherwise a
            // non-empty password shows "protected", and an empty or null password shows
            // "unprotected".
            if (state.mode != VisibilityMode.GUESTS) {
                showPersonalLinkFooter(
                    R.drawable.ic_power_24,
                    getString(R.string.personal_link_meaning_off),
                    ShareFragmentAction(this, 0)
                )
                return
            }
            if (!isUnprotected) {
                showPersonalLinkFooter(
                    R.drawable.ic_lock_24,
                    getString(R.string.personal_link_meaning_password),
                    ShareFragmentAction(this, 1)
                )
                return
            }
            showPersonalLinkFooter(
                R.drawable.ic_lock_open_24,
                getString(R.string.personal_link_meaning_unprotected),
                ShareFragmentAction(this, 2)
            )
            return
        }
        if (!viewModel.linksLoaded) {
            // Links are still loading: show the skeleton row.
            selectedLink = null
            selectedLinkUrl = null
            rowLinkHeader.visibility = View.GONE
            rowLinkHeaderSkeleton.visibility = View.VISIBLE
            hideLinkFooter()
            tvLinkHint.visibility = View.GONE
            // Starts at most one shimmer. Posting to the skeleton row waits until it has been laid
            // out.
            if (shimmerAnimator != null) {
                return
            }
            rowLinkHeaderSkeleton.post(ShareRunnable(this, 0))
            return
        }
        // Disabled links are left out of activeLinks, so they are searched in allLinks. That way a
        // message pointing at a turned-off link still shows its details.
        val disabledLink = viewModel.allLinks.firstOrNull { link ->
            if (!link.disabled) {
                false
            } else {
                val url = GuestViewLinks.getUrl(link)
                url != null && containsUrl(url, text, false)
            }
        }
        if (disabledLink != null) {
            showLinkDetails(disabledLink)
            return
        }
        showLinkHeader()
        selectedLink = null
        selectedLinkUrl = null
        // Ends in the warning state, with the title hidden, a warning tint and the missing-link
        // subtitle.
        tvLinkStatus.visibility = View.GONE
        ivLinkStatus.imageTintList =
            ColorStateList.valueOf(resolveThemeColor(R.attr.accent_warning))
        tvLinkSubtitle.text = getString(R.string.share_link_missing)
        tvLinkSubtitle.setTextColor(resolveThemeColor(R.attr.accent_warning_text))
        hideLinkFooter()
        tvLinkHint.visibility = View.GONE
    }

    /**
     * Tab 0 is the recipients tab. The two bottom bars swap between VISIBLE and INVISIBLE, not
     * GONE, so the hidden one still takes up its layout space.
     */
    fun showTabContent(index: Int) {
        val isRecipientsTab = index == 0
        sectionRecipients.visibility = if (isRecipientsTab) View.VISIBLE else View.GONE
        tvCharCounter.visibility = if (isRecipientsTab) View.VISIBLE else View.GONE
        barSend.visibility = if (isRecipientsTab) View.VISIBLE else View.INVISIBLE
        barShare.visibility = if (!isRecipientsTab) View.VISIBLE else View.INVISIBLE
        // Leaving tab 0 hides the send dropdown, which anchors the tooltip. So the tooltip is
        // dismissed and marked pending, and it is shown again once the dropdown is visible.
        if (!isRecipientsTab) {
            val tooltip = tooltipWindow
            if (tooltip != null) {
                // Hide the tooltip while its anchor is hidden and show it again later.
                tooltip.dismiss()
                tooltipWindow = null
                tooltipPending = true
            }
        }
        if (tooltipPending && btnSendDropdown.isShown) {
            tooltipPending = false
            showQuickSendTooltip()
        }
    }

    fun commitRecipientInput() {
        val text = etAddRecipient.text?.toString() ?: return
        val value = text.trim().toString().trimEnd(',')
        if (value.length == 0) {
            hideKeyboard(this)
            return
        }
        addRecipientChip(value)
        etAddRecipient.text?.clear()
    }

    fun copyToClipboard(text: String) {
        val clipboard =
            requireContext().getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("link", text))
        // From API 33 the system shows its own confirmation when the clipboard changes, so the
        // toast is shown only below that level.
        if (Build.VERSION.SDK_INT < 33) {
            AppUtils.toast(
                requireContext(),
                R.string.info_link_copied
            )
        }
    }

    fun createCustomLink() {
        val intent = Intent(requireContext(), GuestViewConfigActivity::class.java)
        // Only the names of active links are passed as "existingNames". The result returns through
        // guestViewConfigLauncher.
        val links = viewModel.activeLinks.map { it.name }
        val launchIntent = intent
            .putExtra("existingNames", links.toTypedArray())
            .putExtra("fromShare", true)
        guestViewConfigLauncher.launch(launchIntent)
    }

    fun dismissQuickSendTooltipForever() {
        // The window is dismissed even when the dismissal was already stored. The flag is
        // persisted only once, with a synchronous commit followed by applyChanges.
        tooltipWindow?.dismiss()
        tooltipWindow = null
        if (AppSettings.hasDismissedQuickSendTooltip) return
        AppSettings.hasDismissedQuickSendTooltip = true
        synchronized(AppSettings.lock) {
            val editor = AppSettings.prefs.edit()
            editor.putBoolean("hasDismissedQuickSendTooltip", true)
            SystemClock.elapsedRealtime()
            editor.commit()
        }
        AppSettings.applyChanges()
    }

    fun enableRecipientSuggestions() {
        // Idempotent: the flag makes later calls return early. The focus listener moves to mode 1
        // and the popup is anchored to the input layout.
        if (contactsListenerAttached) return
        contactsListenerAttached = true
        etAddRecipient.onFocusChangeListener = RecipientFocusListener(this, 1)
        val adapter = RecipientSuggestionAdapter(this, requireContext().applicationContext)
        val popup = ListPopupWindow(requireContext())
        popup.anchorView = tilAddRecipient
        // Non-modal with INPUT_METHOD_NEEDED, so the field keeps focus and the keyboard stays up
        // while suggestions show.
        popup.setModal(false)
        popup.inputMethodMode = ListPopupWindow.INPUT_METHOD_NEEDED
        popup.setAdapter(adapter)
        popup.setOnItemClickListener(SuggestionClickListener(adapter, this, popup, 0))
        recipientSuggestions = popup
        etAddRecipient.addTextChangedListener(RecipientSuggestionWatcher(popup, adapter, this))
    }

    /**
     * Queries only the "data1" column and hands the rows to a CursorCollector built with the limit
     * and the result list. If the query returns no cursor or fails, the list stays empty.
     */
    fun queryColumnValues(
        context: Context,
        uri: Uri,
        selection: String? = null,
        selectionArgs: Array<String>? = null,
        limit: Int = Int.MAX_VALUE,
    ): ArrayList<String> {
        val values = ArrayList<String>()
        queryCursor(context, uri, arrayOf("data1"), selection, selectionArgs, null, CursorCollector(limit, values))
        return values
    }

    /**
     * Uses viewLocationUrl as the whole message when given. Otherwise it takes the editor text
     * unchanged if an active custom link is in it, or rebuilds the personal URL with the existing
     * password kept.
     */
    fun shareLink(
        sendNow: Boolean,
        shareViaChooser: Boolean,
        saveAutoMessage: Boolean,
        emailAddresses: ArrayList<String>,
        smsAddresses: ArrayList<String>,
        viewLocationUrl: String?,
    ) {
        val subject =
            getString(R.string.label_share_location_subject)
        val bodyTemplate =
            getString(R.string.large_label_email_body_user_has_invited_you)
        val message =
            viewLocationUrl ?: run {
                val msg =
                    messageEditText.text?.toString() ?: ""
                val isCustomLink =
                    viewModel.activeLinks.any { link ->
                        val url = GuestViewLinks.getUrl(link)
                        url != null && containsUrl(url, msg, false)
                    }
                if (isCustomLink) {
                    msg
                } else {
                    buildGuestUrl(false, false, true)
                }
            }
        // The message is saved as the last message only when it came from the editor. Explicit
        // text leaves the saved message unchanged.
        if (viewLocationUrl == null) {
            AppSettings.saveLastMessage(message)
        }
        // The chooser path puts every collected address, email and SMS alike, into the email extra
        // and returns before the direct-send branches.
        if (shareViaChooser) {
            AppSettings.registerShare()
            val si = Intent("android.intent.action.SEND").apply {
                type = "text/plain"
                addFlags(524288)
                putExtra(
                    "android.intent.extra.SUBJECT",
                    getString(R.string.label_share_location_subject)
                )
                putExtra("android.intent.extra.TEXT", message)
                putExtra(
                    "android.intent.extra.EMAIL",
                    (emailAddresses + smsAddresses).toTypedArray()
                )
            }
            startActivity(
                Intent.createChooser(
                    si,
                    getString(R.string.ask_howto_share_location)
                )
            )
            return
        }
        if (emailAddresses.isNotEmpty()) {
            if (saveAutoMessage) {
                val autoMsgEntity = AutoMessage().apply {
                    body = bodyTemplate
                    text = message
                    recipients = emailAddresses
                    this.subject = subject
                }
                val automatedMessages = AppSettings.getAutoMessages()
                // At most three auto messages are stored. A fourth is refused with a warning, and
                // the stored list is not changed.
                if (automatedMessages.size < 3) {
                    automatedMessages.add(autoMsgEntity)
                    AppSettings.saveAutoMessages(automatedMessages)
                    AppUtils.toastText(
                        requireContext(),
                        getString(R.string.info_data_successfully_saved)
                    )
                } else {
                    AppUtils.toastText(
                        requireContext(),
                        getString(
                            R.string.warning_auto_messages_limit_reached,
                            3
                        )
                    )
                }
            } else if (sendNow) {
                AppSettings.registerShare()
                setLoading(true)
                val mailTo = emailAddresses.joinToString(";")
                lifecycleScope.launch(
                    block = SendEmailTask(this, mailTo, subject, bodyTemplate, message, null)
                )
            }
        }
        // SMS runs independently of the email branch, so one call can start both. The recipients
        // and message are stored before the permission check, then sent at once if the permission
        // is held or the permission request is launched.
        if (sendNow && smsAddresses.isNotEmpty()) {
            AppSettings.registerShare()
            pendingRecipients = smsAddresses
            pendingMessage = message
            if (PermissionUtils.isGranted("android.permission.SEND_SMS")) {
                SmsSender.send(requireActivity(), smsAddresses, message)
                return
            }
            smsPermissionLauncher.launch("android.permission.SEND_SMS")
        }
    }

    companion object {
        @JvmStatic
        fun extractGuestUrl(text: String): String? {
            // Returns the first match only: the run of non-whitespace characters starting at the
            // share host prefix. It returns null when the prefix is absent.
            val matcher = Pattern.compile("https://share.tracker.example[^\\s]*").matcher(text)
            if (matcher.find()) {
                return matcher.group()
            }
            return null
        }

        @JvmStatic
        fun hideKeyboard(fragment: Fragment) {
            // Tolerates a detached fragment or a missing view. Focus is cleared whenever the
            // activity has a focused view.
            val manager = fragment.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            val view = fragment.view
            if (view != null && manager != null) {
                manager.hideSoftInputFromWindow(view.windowToken, 0)
            }
            fragment.activity?.currentFocus?.clearFocus()
        }

        /**
         * Runs the query and hands each row to [onRow] until it returns false.
         * Nothing is read if one of the columns is missing; errors are ignored.
         */
        @JvmStatic
        fun queryCursor(
            context: Context,
            uri: Uri,
            projection: Array<String>,
            selection: String?,
            selectionArgs: Array<String>?,
            sortOrder: String?,
            onRow: (Cursor, IntArray) -> Boolean,
        ) {
            try {
                val cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, sortOrder)
                    ?: return
                // use closes the cursor on every path, including an early stop. moveToNext runs
                // before onRow, so a false return ends the loop after the current row.
                cursor.use {
                    val indices = IntArray(projection.size) { i -> cursor.getColumnIndex(projection[i]) }
                    if (indices.all { it >= 0 }) {
                        while (cursor.moveToNext() && onRow(cursor, indices)) {
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }

        @JvmStatic
        fun updateCharCounter(fragment: ShareFragment, text: String) {
            // Shows the raw length against the 306 limit that appendUrlToMessage enforces. For
            // example, a 12-character message shows "12 / 306".
            fragment.tvCharCounter.text = "${text.length} / 306"
        }

        @JvmStatic
        fun showLinkHint(fragment: ShareFragment, hintRes: Int, linkName: String) {
            fragment.tvLinkHint.visibility = View.VISIBLE
            fragment.tvLinkHint.text = fragment.getString(hintRes, linkName)
        }

        @JvmStatic
        fun buildLinkPickerItems(
            onPick: Function1<*, *>?,
            fragment: ShareFragment,
            context: Context,
            links: List<GuestView>,
        ): List<Any> = buildList {
            // With a pick callback no entry is marked as the one in the message.
            val message = if (onPick != null) "" else fragment.messageEditText.text?.toString() ?: ""
            val personalUrl = fragment.getGuestUrl(AppSettings.includePasswordInUrl)
            add(
                LinkItem(
                    true,
                    containsUrl(fragment.getGuestUrl(false), message, true),
                    fragment.getString(R.string.label_embed_standard_link),
                    fragment.getString(R.string.link_type_standard_description),
                    null,
                    personalUrl,
                    LinkPickAction(onPick, personalUrl, fragment, 0)
                )
            )
            val customLinks = links.filter { !it.isQuickLink }
            // The section header depends on allLinks, while its rows come from the links passed
            // in. So the header can appear with no rows under it.
            val hasCustomLinks = fragment.viewModel.allLinks.any { !it.isQuickLink }
            val noLinks = fragment.viewModel.allLinks.isEmpty()
            if (hasCustomLinks) {
                add(SectionHeader(fragment.getString(R.string.title_guest_views), fragment::createCustomLink, false))
                for (link in customLinks) {
                    val url = GuestViewLinks.getUrl(link) ?: continue
                    add(
                        LinkItem(
                            false,
                            containsUrl(url, message, false),
                            link.name,
                            GuestViewFormatter.describeValidity(context, link) + "\n" +
                                    GuestViewFormatter.describeAccess(context, link),
                            link,
                            url,
                            LinkPickAction(onPick, url, fragment, 1)
                        )
                    )
                }
            } else {
                add(
                    ActionItem(
                        R.drawable.ic_baseline_add_24,
                        fragment.getString(R.string.action_create_custom_link),
                        fragment.getString(R.string.guest_views_empty_pitch),
                        fragment::createCustomLink
                    )
                )
            }
            // The manage action appears whenever any link exists, including disabled links and
            // quick links.
            if (!noLinks) {
                add(
                    ActionItem(
                        R.drawable.ic_tune_24,
                        fragment.getString(R.string.action_manage_custom_links_picker),
                        null,
                        LinkAction(fragment, 8, context)
                    )
                )
            }
            val quickLinks = links.filter { it.isQuickLink }
            if (quickLinks.isNotEmpty()) {
                add(SectionHeader(fragment.getString(R.string.title_quick_links), ShareFragmentAction(fragment, 3), true))
                val quickItems = quickLinks.mapNotNull { link ->
                    val url = GuestViewLinks.getUrl(link)
                    if (url == null) {
                        null
                    } else {
                        LinkItem(
                            false,
                            containsUrl(url, message, false),
                            link.name,
                            GuestViewFormatter.describeValidity(context, link) + "\n" +
                                    GuestViewFormatter.describeAccess(context, link),
                            link,
                            url,
                            LinkPickAction(onPick, url, fragment, 2)
                        )
                    }
                }
                add(QuickLinksRow(quickItems))
            }
        }

        /**
         * True if [text] contains [url] followed by whitespace, the end of the text
         * or, when [allowQuery] is set, a '?'.
         */
        @JvmStatic
        fun containsUrl(url: String, text: String, allowQuery: Boolean): Boolean {
            // Only the first occurrence is checked. For example, with url "X/v/ab" and text
            // "X/v/abc", the next character is 'c', so the result is false.
            val index = text.indexOf(url)
            if (index >= 0) {
                val end = url.length + index
                if (end < text.length) {
                    val next = text[end]
                    // With allowQuery set, "U?zoom=3" matches U. Without it, only whitespace or
                    // the end of the text may follow the URL.
                    if (!next.isWhitespace() && (!allowQuery || next != '?')) {
                        return false
                    }
                }
                return true
            }
            return false
        }

        @JvmStatic
        suspend fun loadGuestViews(fragment: ShareFragment): Boolean {
            // On an ApiSuccess the data is cast without a check and passed to onLinksLoaded, and
            // true is returned. Any other result returns false and leaves the link state
            // unchanged.
            val result = ServerApi.fetchGuestViews()
            if (result is ApiSuccess) {
                @Suppress("UNCHECKED_CAST")
                fragment.onLinksLoaded(result.data as List<GuestView>)
                return true
            }
            return false
        }
    }
}
