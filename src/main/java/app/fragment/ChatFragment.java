/*
 * Shows one chat conversation: a receiver spinner, a text input with a send button, and a WebView
 * that displays the messages as a generated HTML page. Messages live in an in-memory list, and
 * every add or clear rebuilds and reloads the whole page through renderMessages. Sending builds a
 * UserMessage from the selected receiver, passes it to the ChatActivity and then appends it
 * locally. The page's "load more" link is caught by the WebViewClient and turned into a
 * loadMessages call on the activity. Messages added before onCreateView are only stored, because
 * renderMessages does nothing until the WebView exists; onCreateView then renders them.
 */
package app.fragment;

import app.tracking.notify.ToastHelper;
import app.util2.DateFormats;
import app.util2.TrackerLog;
import app.config.AppConfig;
import com.telriria.realtimetracker2.R;
import com.telriria.realtimetracker2.ui.activity.ChatActivity;
import com.telriria.trackingservice.dto.UserMessage;
import com.telriria.trackingservice.dto.UserMessage.MessageStatus;
import com.telriria.trackingservice.service.NetworkService;

import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatFragment extends Fragment {

	/**
	 * Spinner entry: id becomes the userId of sent messages and history requests, label becomes
	 * the message username, address becomes the nickname and fills the single-receiver start
	 * prompt.
	 */
	public static class Receiver {
		public long				id;
		public String			label;
		public String			name;
		public String			address;
	}

	/**
	 * Raw list whose items are cast to Receiver when rendering and sending, so it must hold only
	 * Receiver objects; set only by newInstance.
	 */
	private List					receivers;
	/**
	 * Kept in insertion order, which is both the display order and the export order; entries are
	 * only appended or cleared.
	 */
	private List<UserMessage>		messages	= new ArrayList<UserMessage>();
	private Spinner					receiverSpinner;
	private EditText				messageInput;
	private Button					sendButton;
	private ArrayAdapter			receiverAdapter;
	private WebView					webView		= null;
	private ChatActivity			chatActivity;
	/**
	 * Controls the "load more" link; every addMessages call replaces it.
	 */
	private boolean					hasMoreHistory;

	private String escapeText(String txt) {
		return Html.escapeHtml(txt);
	}

	/**
	 * A null messages list adds nothing and leaves hasMoreHistory false; otherwise the messages
	 * are stored now and drawn once onCreateView creates the WebView.
	 */
	public static ChatFragment newInstance(List receivers,
			List<UserMessage> messages, boolean hasMoreHistory,
			ChatActivity chatActivity) {

		ChatFragment fragment = new ChatFragment();
		fragment.receivers = receivers;
		fragment.chatActivity = chatActivity;
		if (messages != null) {
			fragment.addMessages(messages, hasMoreHistory, true);
		}

		return fragment;
	}

	/**
	 * Rebuilds the adapter from receivers. The spinner is enabled when there is at least one entry
	 * and shown only when there are two or more. Any exception is logged instead of thrown.
	 */
	private void refreshReceivers() {

		try {
			this.receiverAdapter.clear();
			if (this.receivers != null) {
				for (Object receiverObj : this.receivers) {
					this.receiverAdapter.add(receiverObj);
				}
			}
			this.receiverAdapter.notifyDataSetChanged();
			this.receiverSpinner.setEnabled(!this.receiverAdapter.isEmpty());
			// With exactly one receiver the count is 1, so the spinner is hidden, but selection 0
			// is still set below and sendMessage still finds that receiver.
			this.receiverSpinner.setVisibility(this.receiverAdapter.getCount() > 1 ? View.VISIBLE: View.GONE);
			if (this.receiverAdapter.getCount() > 0) {
				this.receiverSpinner.setSelection(0);
			}
		} catch (Exception e) {
			TrackerLog.logException("Error on ChatActivity.UpdateReceivers", e);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);
		View ret = inflater.inflate(R.layout.chat_fragment, container, false);

		// Stays disabled until refreshReceivers finds at least one receiver.
		this.receiverSpinner = (Spinner) ret.findViewById(R.id.ChatSelectTarget);
		this.receiverSpinner.setEnabled(false);
		this.sendButton = (Button) ret.findViewById(R.id.ChatSendMessage);
		this.messageInput = (EditText) ret.findViewById(R.id.TxtTrackingKey);
		
		// Returns true for every editor action, so all of them are consumed, but only
		// IME_ACTION_SEND sends.
		this.messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEND) {
							sendMessage();
						}
						return true;
					}
				});

		this.sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});

		this.webView = (WebView) ret.findViewById(R.id.ChatWebView);

		/* support zooming */
		this.webView.getSettings().setBuiltInZoomControls(true);
		this.webView.getSettings().setDisplayZoomControls(false);
		/* set standard text encoding: */
		this.webView.getSettings().setDefaultTextEncodingName("utf-8");
		/* onload handler in renderMessages() needs to run JavaScript */
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Returning true for every URL keeps any link from navigating the WebView; only the
		// loadmore URL triggers a request, with userId -1 when no receiver is selected.
		this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				/* the "load more" link was clicked */
				if("http://localhost/loadmore".equals(url)) {
					long userId = -1L;
					Receiver receiver = (Receiver) receiverSpinner.getSelectedItem();
					if(receiver != null){
						userId = receiver.id;
					}
					chatActivity.loadMessages(ChatFragment.this, userId);
				}
				return true;
			}
		});

		// Must exist before refreshReceivers runs below, because that method fills this adapter
		// and reads the spinner.
		this.receiverAdapter = new ArrayAdapter(
				this.getActivity(), R.layout.receiver_selected_row);
		this.receiverAdapter
				.setDropDownViewResource(R.layout.receiver_dropdown_row);
		this.receiverSpinner.setAdapter(this.receiverAdapter);
		
		this.refreshReceivers();
		// Draws any messages stored by newInstance before the view existed.
		this.renderMessages(true);

		return ret;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}

	/**
	 * Renders with isViewing true so the page scrolls to the newest message.
	 */
	public void addMessage(UserMessage message) {
		this.messages.add(message);
		this.renderMessages(true);
	}

	/**
	 * Appends at the end in the order given, without sorting by time; with isViewing false the
	 * page is reloaded without the scroll-to-bottom handler.
	 */
	public void addMessages(List<UserMessage> messages, boolean hasMoreHistory, boolean isViewing) {
		for (UserMessage message : messages) {
			this.messages.add(message);
		}
		this.hasMoreHistory = hasMoreHistory;
		this.renderMessages(isViewing);
	}

	public void clearMessages() {
		this.messages.clear();
		this.renderMessages(true);
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	/**
	 * Writes one line per message (server time, sender label, text) to chat_<suffix>_<current
	 * time>.txt in external storage, then shows a toast with the file name. On an exception it
	 * logs and shows an error toast. The File is returned whether or not the write succeeded.
	 */
	public File exportMessages(String filenameSuffix) {
		File exportFile = null;
		try {
			File path = Environment.getExternalStorageDirectory();
			String filename = DateFormats.dateTimeMedium.format(new Date());
			exportFile = new File(path, "chat_" + filenameSuffix + "_" + filename + ".txt");
			Writer fileWriter = new FileWriter(exportFile);
			for (UserMessage msg : messages) {
				fileWriter.append(DateFormats.dateTimeMedium.format(msg.serverTime)).append(" ");
				// Messages that are sending or sent get the "from you" label; every other status
				// gets the plain "from" label.
				if (msg.status == MessageStatus.SEND_IN_PROGRESS
						|| msg.status == MessageStatus.SENT) {
					fileWriter.append(getString(R.string.lbl_message_from_you, msg.getDisplayName()));
				}
				else {
					fileWriter.append(getString(R.string.lbl_message_from, msg.getDisplayName()));
				}
				fileWriter.append(msg.message);
				fileWriter.append("\n");
			}
			fileWriter.close();
			ToastHelper.showToast(getActivity(), getString(R.string.msg_saved_chat, exportFile.getName()));
		} catch (Exception e) {
			TrackerLog.logException("Exception exportMessages", e);
			ToastHelper.showToast(getActivity(), getString(R.string.error_saving_file, exportFile.getName()));
		}
		
		return exportFile;
	}

	public void refresh() {
		this.renderMessages(true);

	}

	/**
	 * Does nothing beyond a toast when the NetworkService is not running. Trimmed-empty text or a
	 * missing receiver returns silently and leaves the input untouched. The input is cleared only
	 * after both checks pass.
	 */
	public void sendMessage() {
		try {
			/* check if is running */
			NetworkService service = NetworkService.getInstance();
			if (service.isRunning()) {
				/* get the message to send */
				String sendMessage = this.messageInput.getText().toString().trim();
				if (sendMessage.length() == 0) {
					return;
				}
				Receiver receiver = (Receiver) this.receiverSpinner.getSelectedItem();
				if (receiver == null) {
					return;
				}
				long userId = receiver.id;
				
				this.messageInput.setText("");
				UserMessage msg = new UserMessage();
				// Both timestamps share one Date, taken at the moment of sending.
				msg.clientTime = msg.serverTime = new Date();
				msg.message = sendMessage;
				msg.username = receiver.label;
				msg.nickname = receiver.address;
				msg.userId = userId;
				msg.clientId = "RTT2";
				// Marked SENT right away, so the local copy is labelled as the user's own message.
				msg.status = MessageStatus.SENT;

				// The activity receives the message before it is appended and rendered here.
				this.chatActivity.sendMessage(msg);
				this.addMessage(msg);
			} else {
				ToastHelper.showToast(getActivity(), R.string.msg_service_not_running);
			}
		} catch (Exception e) {
			TrackerLog.logException("ChatActivity.onSendButtonAction", e);
		}
	}

	/**
	 * Rebuilds the full HTML page on each call and replaces the WebView content with it; before
	 * onCreateView there is no WebView and the call returns.
	 */
	public void renderMessages(boolean isViewing) {
		if (this.webView == null) {
			return;
		}
		StringBuilder builder = new StringBuilder();
		builder.append("<html>\n");
		builder.append("<head>\n");
		builder.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n");
		builder.append("<meta http-equiv=\"last-modified\" content=\""+(new SimpleDateFormat("yyyy-MM-dd@HH:mm:ss").format(new Date()))+" TMZ\" />\n");
		builder.append("<style>\n");
		builder.append(".blue {color:blue;}");
		// The body font is the configured text size minus 6, for example 20 gives 14pt.
		builder.append("body {font-size:"+(AppConfig.measureTextSize(this.getActivity())-6)+"pt;}");
		builder.append("</style>\n");
		builder.append("</head>\n");
		// Only when isViewing is true does the onload handler scroll to the bottom after the page
		// loads.
		builder.append("<body"+(isViewing?" onload=\"window.scrollTo(0,document.body.scrollHeight);\"": "")+">\n");
		if(hasMoreHistory){
			builder.append("<a href=\"http://localhost/loadmore\">"+escapeText(getString(R.string.print_load_more))+"</a>");
			builder.append("<br/>");
		}
		// An empty chat shows a prompt: the one-receiver prompt with that receiver's address, or
		// the group prompt when there are several receivers or the list is null.
		if(messages.isEmpty()){
			if(this.receivers != null && this.receivers.size() == 1){
				builder.append(escapeText(getString(R.string.info_start_conversation, ((Receiver)this.receivers.get(0)).address)));
			} else {
				builder.append(escapeText(getString(R.string.info_start_group_conversation)));
			}
		}

		// Escaped labels are cached per display name, separately for outgoing and incoming
		// messages, so getString and escapeText run once per distinct name in each render.
		Map<String, String> translationCache = new HashMap<>();
		Map<String, String> translationCacheReceiver = new HashMap<>();
		for (UserMessage msg : this.messages) {
			builder.append("<div>");
			builder.append("<span class=\"blue\">");
			builder.append(DateFormats.dateTimeMedium.format(msg.serverTime));
			builder.append(" ");
			if (msg.status == MessageStatus.SEND_IN_PROGRESS
					|| msg.status == MessageStatus.SENT) {
				String receiver = msg.getDisplayName();
				String message = translationCacheReceiver.get(receiver);
				if (message == null) {
					message = escapeText(getString(R.string.lbl_message_from_you, msg.getDisplayName()));
					translationCacheReceiver.put(receiver, message);
				}
				builder.append(message);
			}
			else {
				String sender = msg.getDisplayName();
				String message = translationCache.get(sender);
				if (message == null) {
					message = escapeText(getString(R.string.lbl_message_from, msg.getDisplayName()));
					translationCache.put(sender, message);
				}
				builder.append(message);
			}
			builder.append("</span>");
			// The body comes from getEscapedMessage and is not passed through escapeText here.
			builder.append(msg.getEscapedMessage());
			builder.append("</div>");
		}
		builder.append("<a name=\"last\"/>");
		builder.append("</body></html>");
		this.webView.loadDataWithBaseURL(null, builder.toString(), "text/html", "utf-8", null);
	}

}
