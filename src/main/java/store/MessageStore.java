package store;

import app.util2.MessageDatabase;

import com.telriria.trackingservice.dto.UserMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat messages of each other user, oldest first. They are kept in memory and, while chat
 * protocols are kept (MessageDatabase.instance is open), also in the message database, from which
 * older ones are read a page of 50 at a time.
 */
public class MessageStore {

	private static final int PAGE_SIZE = 50;

	private final Map<Long, List<UserMessage>> messagesByUser = new HashMap<Long, List<UserMessage>>();
	/** How many of a user's newest database rows are already in memory. */
	private final Map<Long, Integer> loadedCountByUser = new HashMap<Long, Integer>();
	private final Map<Long, Boolean> hasMoreByUser = new HashMap<Long, Boolean>();

	/**
	 * The first call for a user reads the newest page; with loadMore, the next older page is put in
	 * front. Returns a copy.
	 */
	public synchronized List<UserMessage> getMessages(long userId, boolean loadMore) {
		List<UserMessage> messages = messagesByUser.get(userId);
		if (messages == null) {
			messages = new ArrayList<UserMessage>();
			messagesByUser.put(userId, messages);
			loadedCountByUser.put(userId, 0);
			loadPage(userId, messages);
		} else if (loadMore) {
			loadPage(userId, messages);
		}
		return new ArrayList<UserMessage>(messages);
	}

	public synchronized boolean hasMoreMessages(long userId) {
		Boolean hasMore = hasMoreByUser.get(userId);
		return hasMore != null && hasMore;
	}

	/**
	 * A message already in the store (the same object) is not added again.
	 */
	public synchronized void saveMessage(long userId, UserMessage message) {
		List<UserMessage> messages = messagesByUser.get(userId);
		if (messages == null) {
			getMessages(userId, false);
			messages = messagesByUser.get(userId);
		}
		for (UserMessage m : messages) {
			if (m == message) {
				return;
			}
		}
		messages.add(message);
		MessageDatabase db = MessageDatabase.instance;
		if (db != null) {
			db.saveMessage(message);
			loadedCountByUser.put(userId, loadedCountByUser.get(userId) + 1);
		}
	}

	public synchronized void deleteMessages(long userId) {
		messagesByUser.put(userId, new ArrayList<UserMessage>());
		loadedCountByUser.put(userId, 0);
		hasMoreByUser.put(userId, false);
		MessageDatabase db = MessageDatabase.instance;
		if (db != null) {
			db.deleteOldMessages(userId, 0);
		}
	}

	/**
	 * Reads one row more than a page to learn whether still older rows exist.
	 */
	private void loadPage(long userId, List<UserMessage> messages) {
		MessageDatabase db = MessageDatabase.instance;
		if (db == null) {
			hasMoreByUser.put(userId, false);
			return;
		}
		int loaded = loadedCountByUser.get(userId);
		List<UserMessage> page = db.loadMessages(userId, PAGE_SIZE + 1, loaded);
		boolean hasMore = page.size() > PAGE_SIZE;
		if (hasMore) {
			page = page.subList(1, page.size());
		}
		messages.addAll(0, page);
		loadedCountByUser.put(userId, loaded + page.size());
		hasMoreByUser.put(userId, hasMore);
	}
}
