/*
 * Stores chat messages in a single SQLite table named message. One shared instance is opened or
 * closed by refreshInstance according to AppConfig.keepChatProtocols. messageCount is an in-memory
 * row count that the constructor, saveMessage and deleteOldMessages keep in step. overLimit is set
 * once that count exceeds 2000 and is cleared only by deleteOldMessages. Each method opens its own
 * database handle and closes it in finally.
 */
package app.util2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.config.AppConfig;
import com.telriria.trackingservice.dto.UserMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageDatabase extends SQLiteOpenHelper {

	public long messageCount;
	private final int maxMessageCount = 2000;
	public static MessageDatabase instance;
	private boolean overLimit;
	
	/**
	 * countMessages opens the database here, so onCreate runs inside this constructor on first
	 * use.
	 */
	private MessageDatabase(Context context) {
		super(context,"chat_messages", null, 1);
		overLimit = false;
		messageCount = countMessages();
		overLimit = overLimit | messageCount > maxMessageCount;
	}
	
	public static void refreshInstance() {
		if (AppConfig.keepChatProtocols) {
			openInstance();
		} else {
			closeInstance();
		}
	}
	
	/**
	 * A null date is stored as 0, and loadMessages reads it back as Date(0), not null. status must
	 * be non-null because getCode is called on it.
	 */
	public static ContentValues toContentValues(UserMessage userMessage) {
		ContentValues values = new ContentValues();
		values.put("MESSAGE", userMessage.message);
		values.put("USERNAME", userMessage.username);
		values.put("USER_ID", userMessage.userId);
		values.put("CLIENT_TIME", userMessage.clientTime != null ? userMessage.clientTime.getTime() : 0);
		values.put("SERVER_TIME", userMessage.serverTime != null ? userMessage.serverTime.getTime() : 0);
		values.put("NICK_NAME", userMessage.nickname);
		values.put("CLIENT_ID", userMessage.clientId);
		values.put("STATUS", userMessage.status.getCode());
		return values;
	}
	
	/**
	 * Any existing instance is closed first, so every call leaves a freshly built helper.
	 */
	public static void openInstance() {
		if (instance != null) {
			instance.close();
			instance = null;
		}
		instance = new MessageDatabase(AppConfig.appContext);
	}
	
	public static void closeInstance() {
		if (instance != null) {
			instance.close();
			instance = null;
		}
	}
	
	/**
	 * With keepMax of zero or less, every row for the user is deleted. Otherwise the subquery
	 * finds the ID of the row just past the newest keepMax rows, and that row and all older ones
	 * are removed. Example: IDs 1 to 10 with keepMax 3 gives OFFSET 3, which yields ID 7, so IDs
	 * 8, 9 and 10 remain. If the user has keepMax rows or fewer, the subquery yields NULL and
	 * nothing matches.
	 */
	public boolean deleteOldMessages(long userId, int keepMax) {
		SQLiteDatabase db = null;
		try {
			String deleteQuery = "DELETE FROM message WHERE USER_ID=" + userId;
			if (keepMax > 0) {
				deleteQuery += " AND ID <= ( SELECT ID FROM message WHERE USER_ID=" + userId + " ORDER BY ID DESC LIMIT 1 OFFSET "+keepMax+" )";
			}
			db = getWritableDatabase();
			db.execSQL(deleteQuery);			
			messageCount = DatabaseUtils.queryNumEntries(db,"message");		
			// vacuum rewrites the database file so the space from deleted rows is reclaimed.
			db.execSQL("vacuum");
			overLimit = false;
			return true;
		} catch (Exception e) {
			ErrorLogger.logException("Exception", e);
			return false;
		} finally {
			if (db != null) {
				db.close();
				db = null;
			}
		}		
	}
	
	/**
	 * fromReverseIndex becomes the LIMIT and untilReverseIndex the OFFSET, both counted from the
	 * newest message. Example: 20 and 10 skip the 10 newest rows, take the next 20, and return
	 * them oldest first. On an exception, the rows collected so far are returned.
	 */
	public List loadMessages(long userId, int fromReverseIndex, int untilReverseIndex) {
		List result = new ArrayList();
		Cursor dbResult = null;
		SQLiteDatabase db = null;
		try {
			db = getReadableDatabase();
			String query = "select * from (select * from message where USER_ID="+userId+" order by " + "ID" + " DESC "
			+ (fromReverseIndex > 0 ? " limit " + fromReverseIndex : "")
			+ (untilReverseIndex > 0 ? " offset " + untilReverseIndex : "")
			+ ") order by " + "ID" + " ASC;";
			dbResult = db.rawQuery(query, null);
			int colIndexId = dbResult.getColumnIndex("ID");
			int colIndexMessage = dbResult.getColumnIndex("MESSAGE");
			int colIndexUsername = dbResult.getColumnIndex("USERNAME");
			int colIndexUserId= dbResult.getColumnIndex("USER_ID");
			int colIndexClientTime = dbResult.getColumnIndex("CLIENT_TIME");
			int colIndexServerTime = dbResult.getColumnIndex("SERVER_TIME");
			int colIndexNickName = dbResult.getColumnIndex("NICK_NAME");
			int colIndexClientId= dbResult.getColumnIndex("CLIENT_ID");
			int colIndexStatus= dbResult.getColumnIndex("STATUS");
			
			// The cursor starts before the first row, so each move(1) advances one row until it
			// passes the last.
			while (dbResult.move(1)) {
				UserMessage message = new UserMessage();
				message.id = dbResult.getLong(colIndexId);
				message.message = dbResult.getString(colIndexMessage);
				message.username = dbResult.getString(colIndexUsername);
				message.userId = dbResult.getLong(colIndexUserId);
				message.clientTime = new Date(dbResult.getLong(colIndexClientTime));
				message.serverTime = new Date(dbResult.getLong(colIndexServerTime));
				message.nickname = dbResult.getString(colIndexNickName);
				message.clientId = dbResult.getString(colIndexClientId);
				// RECEIVED is passed to fromCode as the fallback status.
				message.status = UserMessage.MessageStatus.fromCode(dbResult.getInt(colIndexStatus), UserMessage.MessageStatus.RECEIVED);
				result.add(message);
			}
		} catch (Exception e) {
			ErrorLogger.logException("Exception", e);
		} finally {
			if (dbResult != null) {
				dbResult.close();
				dbResult = null;
			}
			if (db != null) {
				db.close();
				db = null;
			}
		}
		return result;
	}
	
	public long countMessages() {
		long result = 0;
		// getReadableDatabase is outside the try, so a failure to open propagates. A failed count
		// query returns 0.
		SQLiteDatabase db = getReadableDatabase();
		try {
			result = DatabaseUtils.queryNumEntries(db,"message");
			return result;
		} catch (Exception e) {
			ErrorLogger.logException("Exception", e);
			return result;
		} finally {
			if (db != null) {
				db.close();
				db = null;
			}
		}
	}
	
	public void saveMessage(final UserMessage message) {
		boolean success = false;
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			// Past 5050 entries, keep only this user's newest 5000 messages
			if (messageCount + 1 > 5050) {
				String deleteQuery = "DELETE FROM message WHERE USER_ID=" + message.userId + " AND ID <= ( SELECT ID FROM message WHERE USER_ID=" + message.userId + " ORDER BY ID DESC LIMIT 1 OFFSET 5000 )";
				db.execSQL(deleteQuery);
				// Recounting here means the increment in finally starts from the true total.
				messageCount = DatabaseUtils.queryNumEntries(db,"message");					
			}
			long resultId = db.insert("message", null, toContentValues(message));
			// insert returns -1 on failure, so only a positive row ID counts as success. That ID
			// is then written back into the message.
			success = resultId > 0;
			if (success) {
				message.id = resultId;
			}
		} catch (Throwable e) {
			ErrorLogger.logException("Exception", e);
		} finally {
			if (db != null) {
				db.close();
				db = null;
				// This sits inside the db check, so if opening the database threw, neither the
				// count nor overLimit changes.
				messageCount = messageCount + (success ? 1 : 0);
				overLimit = overLimit | messageCount > maxMessageCount;
			}
		}		
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL(
					"CREATE TABLE message ("
					+ "ID INTEGER PRIMARY KEY, " + "MESSAGE STRING, "
					+ "USERNAME STRING, "
					+ "USER_ID INTEGER, "
					+ "CLIENT_TIME TIME, "
					+ "SERVER_TIME TIME, "
					+ "NICK_NAME STRING, "
					+ "CLIENT_ID STRING, "
					+ "STATUS INTEGER"
					+ ")"
			);
			// This unique index on (USER_ID, ID) serves the per-user, ID-ordered selects and
			// deletes.
			db.execSQL(
					"create unique index IX_TP_USER_ID_SERVER_TIME on message ("
					+ "USER_ID,ID)"
			);
		} catch (Exception e) {
			ErrorLogger.logException(
					"Exception UserMessageDatabaseHelper.onCreate", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
	}
}
