/*
 * Stores contacts, contact photos, call logs and chat messages in one SQLite file, reached through
 * a lazily created shared instance. open() must run first: it builds the nested helper, whose
 * getWritableDatabase opens or creates the file in the directory named by FileUtils and creates or
 * upgrades the tables by stored version; every data method then uses the handle it returns.
 * Personal text (contact name, company, number, email, address, display name, call-log numbers,
 * chat accounts and message bodies) is written through CryptoUtil's encrypt-and-Base64 call and,
 * where read back, decoded through its decode-and-decrypt call. Pinyin fields, paths, URLs, flags
 * and times are stored as given. Lookups by number or account encode the argument first and
 * compare encoded text, and chat reads rebuild ChatMessage objects either per conversation page or
 * as the newest message per peer.
 */
package org.lanremex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactDataBase {

	/**
	 * Set on the first getInstance call; an object made with the public constructor is a different
	 * instance and needs its own open().
	 */
	private static ContactDataBase instance;
	/**
	 * Default page size used by the three-argument getChatMessageHistory: with 10, each call
	 * returns at most ten messages.
	 */
	public static final int MSG_LOADED_NUMBERS_ONCE = 10;

	/**
	 * Static, so every constructor call replaces the context that any instance's later open()
	 * passes to its helper.
	 */
	private static Context mContext = null;

	/**
	 * Null until open() succeeds; every data method dereferences it, so calling one before open()
	 * throws NullPointerException.
	 */
	private SQLiteDatabase mSQLiteDatabase = null;
	private DatabaseHelper mDatabaseHelper = null;
	// For chat
	/**
	 * Column name for automatically generated unique id value
	 */
	public static final String KEY_MESSAGE_ID = "lanremex_messsage_id";
	public static final String KEY_LOCALCONTACT = "localContact";
	/**
	 * The local and remote account columns hold encoded text, so a query must encode an account
	 * before comparing against them.
	 */
	public static final String KEY_REMOTECONTACT = "remoteContact";
	public static final String KEY_TYPE = "msgType";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_PATH = "localPath";
	public static final String KEY_URL = "url";
	public static final String KEY_SEND = "sendSucceed";
	public static final String KEY_READ = "ifRead";
	/**
	 * Written from a long by saveMessage, updateTime and updateTimeAndStatus, but read back with
	 * getString, so ChatMessage receives the time as text.
	 */
	public static final String KEY_TIME = "time";

	/**
	 * Written into the file by getWritableDatabase; a file whose stored version differs goes
	 * through onCreate when that version is 0, otherwise through onUpgrade.
	 */
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "lanremex.db";
	private static final String TABLE_CONTACT = "lanremex_contact";
	private static final String TABLE_PHOTO = "lanremex_photo";
	private static final String TABLE_CALLLOG = "lanremex_calllog";
	private static final String TABLE_MESSAGE = "lanremex_message";

	// Column name for contact
	private static final String KEY_CONTACT_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_COMPANY = "company";
	private static final String KEY_NUMBER = "number";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_ADDRESS = "address";
	private static final String KEY_DISPLAYNAME = "displayname";
	/**
	 * The four pinyin columns and the per-word column are stored exactly as passed in, unlike the
	 * encoded name and number columns.
	 */
	private static final String KEY_PINYIN = "pinyin";
	private static final String KEY_PINYIN_NUM = "pinyin_num";
	private static final String KEY_PINYIN_INITIAL = "pinyin_initial";
	private static final String KEY_PINYIN_INITIAL_NUM = "pinyin_initial_num";
	private static final String KEY_PINYIN_NUMBER_PER_WORD = "pinyin_number_per_word";
	/**
	 * 1 marks a favorite and 0 does not; insertContact starts each row at 0 and only the favorite
	 * methods change it.
	 */
	private static final String KEY_FAVORITE_STATE = "favorite_state";

	// Column name for photo
	private static final String KEY_PHOTO_ID = "id";
	/**
	 * A plain INTEGER with no constraint: one contact can own several photo rows, and
	 * deleteContact does not touch this table, so deletePhoto has to be called separately.
	 */
	private static final String KEY_PHOTO_CONTACT_ID = "contact_id";
	private static final String KEY_PHOTO_IMAGE = "img";

	// Column name for call log
	private static final String KEY_CALLLOG_ID = "id";
	private static final String KEY_LOCAL_NUM = "local_number";
	private static final String KEY_REMOTE_NUM = "remote_number";
	/**
	 * getAllCallLog reads 0 as incoming and any other value as outgoing.
	 */
	private static final String KEY_DIRECTION = "direction";
	private static final String KEY_START_TIME = "start_time";
	private static final String KEY_DURATION = "duration";
	/**
	 * getAllCallLog reads 1 as a missed call and any other value as a successful one.
	 */
	private static final String KEY_IS_MISSED_INCOMING_CALL = "is_missed_incoming_call";

	// Table create statement
	private static final String TB_CONTACT_CREATE = "CREATE TABLE "
			+ TABLE_CONTACT + " (" + KEY_CONTACT_ID + " INTEGER PRIMARY KEY,"
			+ KEY_NAME + " TEXT," + KEY_COMPANY + " TEXT," + KEY_NUMBER
			+ " TEXT," + KEY_EMAIL + " TEXT," + KEY_ADDRESS + " TEXT,"
			+ KEY_DISPLAYNAME + " TEXT," + KEY_PINYIN + " TEXT,"
			+ KEY_PINYIN_NUM + " TEXT," + KEY_PINYIN_INITIAL + " TEXT,"
			+ KEY_PINYIN_INITIAL_NUM + " TEXT," + KEY_PINYIN_NUMBER_PER_WORD
			+ " TEXT," + KEY_FAVORITE_STATE + " INTEGER" + ")";

	private static final String TB_PHOTO_CREATE = "CREATE TABLE "
			+ TABLE_PHOTO + " (" + KEY_PHOTO_ID + " INTEGER PRIMARY KEY,"
			+ KEY_PHOTO_CONTACT_ID + " INTEGER," + KEY_PHOTO_IMAGE + " BLOB"
			+ ")";

	private static final String TB_CALLLOG_CREATE = "CREATE TABLE "
			+ TABLE_CALLLOG + " (" + KEY_CALLLOG_ID + " INTEGER PRIMARY KEY,"
			+ KEY_LOCAL_NUM + " TEXT," + KEY_REMOTE_NUM + " TEXT,"
			+ KEY_DIRECTION + " INTEGER," + KEY_START_TIME + " INTEGER,"
			+ KEY_DURATION + " INTEGER," + KEY_IS_MISSED_INCOMING_CALL
			+ " INTEGER" + ")";

	/**
	 * AUTOINCREMENT ids start at 1, so a successful insert yields a positive id, which saveMessage
	 * narrows to int.
	 */
	private static final String TB_MESSAGE_CREATE = "CREATE TABLE "
			+ TABLE_MESSAGE + " (" + KEY_MESSAGE_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_LOCALCONTACT
			+ " TEXT NOT NULL, " + KEY_REMOTECONTACT + " TEXT NOT NULL, "
			+ KEY_TYPE + " INTEGER," + KEY_MESSAGE + " TEXT," + KEY_PATH
			+ " TEXT, " + KEY_URL + " TEXT," + KEY_SEND + " INTEGER," + KEY_READ
			+ " INTEGER," + KEY_TIME + " NUMERIC" + ")";

	/**
	 * DatabaseHelper class for the contact, photo, call log and message tables
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Handle cached by getWritableDatabase: reused while it is open and writable, closed and
		 * replaced after a successful reopen.
		 */
		private SQLiteDatabase mDatabase = null;
		/**
		 * True only while getWritableDatabase is opening the file, so a nested call from onCreate,
		 * onUpgrade or onOpen throws instead of opening the file a second time.
		 */
		private boolean mIsInitializing = false;

		// Constructor for database helper
		DatabaseHelper(Context context) {
			// Hands the name and version to the base class, though getWritableDatabase below opens
			// the file itself at the path from getDatabasePath.
			super(context, DB_NAME, null, DB_VERSION);
		}

		// Method called during creation of database
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Reached only through getWritableDatabase inside its transaction, when the stored
			// version is 0, meaning the file has no schema yet; the four tables are created in
			// this order.
			db.execSQL(TB_CONTACT_CREATE);
			db.execSQL(TB_PHOTO_CREATE);
			db.execSQL(TB_CALLLOG_CREATE);
			db.execSQL(TB_MESSAGE_CREATE);
		}

		// Method called during upgrade of database from one version to another
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS table_name");
			onCreate(db);
		}

		// Opens the database file in the app's own database directory
		@Override
		public synchronized SQLiteDatabase getWritableDatabase() {
			// Fast path: an open, writable cached handle is returned without touching the file
			// again.
			if (mDatabase != null && mDatabase.isOpen()
					&& !mDatabase.isReadOnly()) {
				return mDatabase; // The database is already open for business
			}

			if (mIsInitializing) {
				throw new IllegalStateException(
						"getWritableDatabase called recursively");
			}

			boolean success = false;
			SQLiteDatabase db = null;
			try {
				// Raised before any schema work so that a recursive call is caught by the check
				// above.
				mIsInitializing = true;

				if (DB_NAME == null) {
					db = SQLiteDatabase.create(null);
				} else {
					// Opens or creates the file in the directory from getDatabasePath rather than
					// the base helper's default location.
					db = SQLiteDatabase.openOrCreateDatabase(
							getDatabasePath(DB_NAME).getPath(), null);
				}

				// SQLite's user_version, 0 for a new file. Creation or upgrade and the write of
				// DB_VERSION share one transaction, so a failure leaves the stored version
				// unchanged and the next open repeats the work.
				int version = db.getVersion();
				if (version != DB_VERSION) {
					db.beginTransaction();
					try {
						if (version == 0) {
							onCreate(db);
						} else {
							onUpgrade(db, version, DB_VERSION);
						}
						db.setVersion(DB_VERSION);
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}
				// Base-class hook, run after the schema is current and before the handle is cached
				// and returned.
				onOpen(db);
				success = true;
				return db;
			} finally {
				// Cleared in finally so an exception does not leave the helper reporting recursion
				// on every later call.
				mIsInitializing = false;
				if (success) {
					// On success the previously cached handle is closed and replaced; an exception
					// from that close is swallowed so the new handle is still stored.
					if (mDatabase != null) {
						try {
							mDatabase.close();
						} catch (Exception e) {
						}
					}
					mDatabase = db;
				} else {
					// On failure only the half-opened handle is closed; the cache keeps whatever
					// it held before.
					if (db != null)
						db.close();
				}
			}
		}

		private File getDatabasePath(String name) {
			// Creates the directory tree when it is missing before building the file path inside
			// it.
			String path = FileUtils.getDatabaseDirectoryPath();
			File directory = new File(path);
			if (!directory.exists())
				directory.mkdirs();
			return new File(directory, name);
		}

	}

	// Constructor for datasource
	public ContactDataBase(Context context) {
		// Only stores the context; no database work happens until open().
		mContext = context;
	}

	public static ContactDataBase getInstance() {
		if (instance == null) {
			// The first call builds the instance with the service from LanremexService.instance()
			// as context; it is not opened here, so open() must run before any data method.
			instance = new ContactDataBase(LanremexService.instance());
		}
		return instance;
	}

	/**
	 * Opens database for use
	 * 
	 * @throws SQLException
	 *             If the database cannot be opened for writing
	 */
	public void open() throws SQLException {
		// Builds a helper from the shared static context and takes its writable handle, creating
		// or upgrading the schema on first open; an SQLException propagates to the caller.
		mDatabaseHelper = new DatabaseHelper(mContext);
		mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
	}

	///// Public API /////
	/**
	 * Closes database connection
	 */
	public void close() {
		// Closes through the helper; throws NullPointerException if open() never ran.
		mDatabaseHelper.close();
	}

	// Delete all the records on all tables
	private void delete() {
		// Empties all four tables while keeping their schema.
		mSQLiteDatabase.delete(TABLE_CALLLOG, null, null);
		mSQLiteDatabase.delete(TABLE_CONTACT, null, null);
		mSQLiteDatabase.delete(TABLE_MESSAGE, null, null);
		mSQLiteDatabase.delete(TABLE_PHOTO, null, null);
	}

	// Contact
	public long insertContact(String name, String company, String number,
			String email, String address, String displayname, String pinyin,
			String pinyin_num, String pinyin_initial,
			String pinyin_initial_num, String pinyin_number_per_word) {

		// A null value for any of the six encoded arguments throws NullPointerException at
		// getBytes before anything is written.
		ContentValues cv = new ContentValues();

        String encodeName = CryptoUtil.EncryptAndBase64EncoderToString(name.getBytes());
        String encodeCompany = CryptoUtil.EncryptAndBase64EncoderToString(company.getBytes());
        String encodeNumber = CryptoUtil.EncryptAndBase64EncoderToString(number.getBytes());
        String encodeEmail = CryptoUtil.EncryptAndBase64EncoderToString(email.getBytes());
        String encodeAddress = CryptoUtil.EncryptAndBase64EncoderToString(address.getBytes());
        String encodeDisplayName = CryptoUtil.EncryptAndBase64EncoderToString(displayname.getBytes());

		cv.put(KEY_NAME, encodeName);
		cv.put(KEY_COMPANY, encodeCompany);
		cv.put(KEY_NUMBER, encodeNumber);
		cv.put(KEY_EMAIL, encodeEmail);
		cv.put(KEY_ADDRESS, encodeAddress);
		cv.put(KEY_DISPLAYNAME, encodeDisplayName);
		cv.put(KEY_PINYIN, pinyin);
		cv.put(KEY_PINYIN_NUM, pinyin_num);
		cv.put(KEY_PINYIN_INITIAL, pinyin_initial);
		cv.put(KEY_PINYIN_INITIAL_NUM, pinyin_initial_num);
		cv.put(KEY_PINYIN_NUMBER_PER_WORD, pinyin_number_per_word);
		// New contacts always start as non-favorites.
		cv.put(KEY_FAVORITE_STATE, 0);

		// Returns the new row id, or -1 if the insert fails; the name column is named as the one
		// to fill with NULL should the values ever be empty.
		return mSQLiteDatabase.insert(TABLE_CONTACT, KEY_NAME, cv);
	}

	public boolean updateContact(long contactID, String name, String company,
			String number, String email, String address, String displayname,
			String pinyin, String pinyin_num, String pinyin_initial,
			String pinyin_initial_num, String pinyin_number_per_word) {
		// Rewrites every text column for that id but leaves favorite_state alone; the six personal
		// fields are encoded exactly as in insertContact.
		ContentValues cv = new ContentValues();

        String encodeName = CryptoUtil.EncryptAndBase64EncoderToString(name.getBytes());
        String encodeCompany = CryptoUtil.EncryptAndBase64EncoderToString(company.getBytes());
        String encodeNumber = CryptoUtil.EncryptAndBase64EncoderToString(number.getBytes());
        String encodeEmail = CryptoUtil.EncryptAndBase64EncoderToString(email.getBytes());
        String encodeAddress = CryptoUtil.EncryptAndBase64EncoderToString(address.getBytes());
        String encodeDisplayName = CryptoUtil.EncryptAndBase64EncoderToString(displayname.getBytes());

		cv.put(KEY_NAME, encodeName);
		cv.put(KEY_COMPANY, encodeCompany);
		cv.put(KEY_NUMBER, encodeNumber);
		cv.put(KEY_EMAIL, encodeEmail);
		cv.put(KEY_ADDRESS, encodeAddress);
		cv.put(KEY_DISPLAYNAME, encodeDisplayName);
		cv.put(KEY_PINYIN, pinyin);
		cv.put(KEY_PINYIN_NUM, pinyin_num);
		cv.put(KEY_PINYIN_INITIAL, pinyin_initial);
		cv.put(KEY_PINYIN_INITIAL_NUM, pinyin_initial_num);
		cv.put(KEY_PINYIN_NUMBER_PER_WORD, pinyin_number_per_word);
		// True only when at least one row matched the id.
		return mSQLiteDatabase.update(TABLE_CONTACT, cv, KEY_CONTACT_ID + "="
				+ contactID, null) > 0;
	}

	public boolean deleteContact(long contactID) {
		return mSQLiteDatabase.delete(TABLE_CONTACT, KEY_CONTACT_ID + "="
				+ contactID, null) > 0;
	}

	public boolean deleteContacts(String contactIds) {
		// contactIds is placed verbatim inside the IN list, so it must be comma-separated ids,
		// e.g. "3,7" gives id IN (3,7); true if any row was removed.
		return mSQLiteDatabase.delete(TABLE_CONTACT, KEY_CONTACT_ID + " IN ("
				+ contactIds + ")", null) > 0;
	}

	public boolean deleteAllContacts() {
		// Removes contact rows only; photos, call logs and messages stay.
		return mSQLiteDatabase.delete(TABLE_CONTACT, null, null) > 0;
	}

	// contact photo
	public long insertPhoto(int contactID, byte[] img) {
		ContentValues cv = new ContentValues();
		// Adds a new row on every call even when the contact already has a photo; updatePhoto
		// replaces an existing image instead.
		cv.put(KEY_PHOTO_CONTACT_ID, contactID);
		cv.put(KEY_PHOTO_IMAGE, img);
		return mSQLiteDatabase.insert(TABLE_PHOTO, KEY_PHOTO_CONTACT_ID, cv);
	}

	public boolean updatePhoto(int contactID, byte[] img) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_PHOTO_IMAGE, img);
		// Replaces the image on every row for that contact id; returns false when the contact has
		// no photo row yet, in which case insertPhoto is needed.
		return mSQLiteDatabase.update(TABLE_PHOTO, cv, KEY_PHOTO_CONTACT_ID
				+ "=" + contactID, null) > 0;
	}

	public boolean deletePhoto(int contactID) {
		return mSQLiteDatabase.delete(TABLE_PHOTO, KEY_PHOTO_CONTACT_ID + "="
				+ contactID, null) > 0;
	}

	public boolean deletePhotos(String contactIds) {
		// Matches photo rows by contact id, not by photo id, using the same comma-separated form
		// as deleteContacts.
		return mSQLiteDatabase.delete(TABLE_PHOTO, KEY_PHOTO_CONTACT_ID
				+ " IN (" + contactIds + ")", null) > 0;
	}

	public byte[] getPhotoByContactId(int contactId) {
		byte[] imgb = null;
		Cursor cur = null;
		try {
			cur = mSQLiteDatabase.query(TABLE_PHOTO, null, KEY_PHOTO_CONTACT_ID
					+ "=" + contactId, null, null, null, null);
			// No matching row yields null.
			if (cur == null || 0 == cur.getCount()) {
				return imgb;
			}
			// With several rows for the contact, the blob of the first one returned is used.
			cur.moveToFirst();
			imgb = cur.getBlob(cur.getColumnIndex(KEY_PHOTO_IMAGE));
			return imgb;
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}

	public Map<Integer, byte[]> getAllContactPhoto() {
		Map<Integer, byte[]> mapPhoto = null;
		Cursor cur = null;
		try {
			cur = mSQLiteDatabase.query(TABLE_PHOTO, null, null, null, null,
					null, null);
			// Returns null, not an empty map, when the table has no rows.
			if (cur == null || 0 == cur.getCount()) {
				return mapPhoto;
			}
			mapPhoto = new HashMap<Integer, byte[]>();
			while (cur.moveToNext()) {
				int contactid = cur.getInt(cur.getColumnIndex(KEY_PHOTO_CONTACT_ID));
				byte[] imgb = cur.getBlob(cur.getColumnIndex(KEY_PHOTO_IMAGE));
				// If a contact has several photo rows, the one read later overwrites the earlier
				// entry.
				mapPhoto.put(contactid, imgb);
			}
			return mapPhoto;

		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}

	// favorite contact
	public void addFavoriteContact(int contactID) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_FAVORITE_STATE, 1);
		// The count of updated rows is discarded, so an unknown id is ignored without any signal.
		mSQLiteDatabase.update(TABLE_CONTACT, cv, KEY_CONTACT_ID + " = "
				+ contactID, null);
	}

	public void addFavoriteContacts(String contactIds) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_FAVORITE_STATE, 1);
		// Marks every listed contact as favorite in one update; contactIds uses the
		// comma-separated form of deleteContacts.
		mSQLiteDatabase.update(TABLE_CONTACT, cv, KEY_CONTACT_ID + " IN ("
				+ contactIds + ")", null);
	}

	public void deleteFavoriteContact(int contactID) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_FAVORITE_STATE, 0);
		// Clears the favorite flag for one id; as with addFavoriteContact, an unknown id is
		// silently ignored.
		mSQLiteDatabase.update(TABLE_CONTACT, cv, KEY_CONTACT_ID + " = "
				+ contactID, null);
	}

	public void deleteFavoriteContacts(String contactIds) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_FAVORITE_STATE, 0);
		mSQLiteDatabase.update(TABLE_CONTACT, cv, KEY_CONTACT_ID + " IN ("
				+ contactIds + ")", null);
	}

	// call log
	public void insertCallLog(String remoteNum, int direction,
			long startTimeInMill, int duration, int isMissedIncomingCall) {
        // The local number is taken from the stored username rather than passed in, and is encoded
        // like the remote number.
        String localNum = PreferencesUtil.getUsername();
        localNum = CryptoUtil.EncryptAndBase64EncoderToString(localNum.getBytes());
		String encodeRemoteNumber = CryptoUtil.EncryptAndBase64EncoderToString(remoteNum.getBytes());

		ContentValues cv = new ContentValues();
		cv.put(KEY_LOCAL_NUM, localNum);
		cv.put(KEY_REMOTE_NUM, encodeRemoteNumber);
		cv.put(KEY_DIRECTION, direction);
		// Stored as given; getAllCallLog sorts on this column to list the newest call first.
		cv.put(KEY_START_TIME, startTimeInMill);
		cv.put(KEY_DURATION, duration);
		cv.put(KEY_IS_MISSED_INCOMING_CALL, isMissedIncomingCall);
		// The insert result is discarded, so the caller is not told whether the row was written.
		mSQLiteDatabase.insert(TABLE_CALLLOG, KEY_REMOTE_NUM, cv);
	}

	public List<MyLanremexCallLog> getAllCallLog() {
		// Stays null when the table is empty, so callers get null rather than an empty list.
		List<MyLanremexCallLog> logs = null;
		Cursor cursor = null;

		try {
			cursor = mSQLiteDatabase.query(TABLE_CALLLOG, null, null, null,
					null, null, KEY_START_TIME + " DESC");
			if (cursor == null || 0 == cursor.getCount()) {
				return logs;
			}
			logs = new ArrayList<MyLanremexCallLog>();
			LanremexCallDirection direction;
			LanremexCallLogStatus status;
			// The row loop runs inside a transaction that is marked successful and ended after the
			// last row.
			mSQLiteDatabase.beginTransaction();
			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex(KEY_CALLLOG_ID));
				String remoteNum = cursor.getString(cursor.getColumnIndex(KEY_REMOTE_NUM));
				int directionInt = cursor.getInt(cursor.getColumnIndex(KEY_DIRECTION));
				// Example: a stored direction of 0 gives INCOMING, while 1, 2 or any other value
				// gives OUTGOING.
				if (directionInt == 0) {
					direction = LanremexCallDirection.INCOMING;
				} else {
					direction = LanremexCallDirection.OUTGOING;
				}
				long startTimeInMill = cursor.getLong(cursor.getColumnIndex(KEY_START_TIME));
				int duration = cursor.getInt(cursor.getColumnIndex(KEY_DURATION));
                int isMissedIncomingCall = cursor.getInt(cursor.getColumnIndex(KEY_IS_MISSED_INCOMING_CALL));
				if (isMissedIncomingCall == 1) {
					status = LanremexCallLogStatus.MISSED;
				} else {
					status = LanremexCallLogStatus.SUCCESS;
				}
                // Only the remote number is decoded; the stored local number is never read back.
                remoteNum = CryptoUtil.Base64DecoderAndDecryptToString(remoteNum.getBytes());
				MyLanremexCallLog log = new MyLanremexCallLog(id, remoteNum,
						direction, startTimeInMill, duration, status);
				logs.add(log);
			}
			mSQLiteDatabase.setTransactionSuccessful();
			mSQLiteDatabase.endTransaction();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return logs;
	}

	public void deleteCallLogs(String callLogIds) {
		// Null or empty input deletes nothing; otherwise the ids go into the IN list, e.g. "4,5"
		// removes the logs with ids 4 and 5.
		if (callLogIds != null && !callLogIds.isEmpty()) {
			String sql = "DELETE FROM " + TABLE_CALLLOG + " WHERE " + KEY_CALLLOG_ID
							+ " IN (" + callLogIds + ")";
			mSQLiteDatabase.execSQL(sql);
		}
	}

	// Get contact info by number
	public Contact getContactByNumber(String number) {
		Cursor cursor = null;
		try {
			// The number is encoded and compared as encoded text, so a row matches only when
			// encoding this number yields exactly the stored value.
			String num = CryptoUtil.EncryptAndBase64EncoderToString(number.getBytes());
			String sql = "SELECT * FROM " + TABLE_CONTACT + " WHERE "
					+ KEY_NUMBER + " = " + "'" + num + "'";
			cursor = mSQLiteDatabase.rawQuery(sql, null);
			if (cursor == null || 0 == cursor.getCount()) {
				return null;
			}
			// When several contacts share a number, the first row returned wins.
			cursor.moveToFirst();
			int id = cursor
					.getInt(cursor.getColumnIndex(KEY_CONTACT_ID));
			String name = cursor.getString(cursor.getColumnIndex(KEY_NAME));
			String company = cursor.getString(cursor
					.getColumnIndex(KEY_COMPANY));
			String email = cursor.getString(cursor.getColumnIndex(KEY_EMAIL));
			String address = cursor
					.getString(cursor.getColumnIndex(KEY_ADDRESS));
			int favorite_state = cursor.getInt(cursor
					.getColumnIndex(KEY_FAVORITE_STATE));
			String displayname = cursor.getString(cursor
					.getColumnIndex(KEY_DISPLAYNAME));
			String pinyin_initial = cursor.getString(cursor
					.getColumnIndex(KEY_PINYIN_INITIAL));
			String pinyin_initial_num = cursor.getString(cursor
					.getColumnIndex(KEY_PINYIN_INITIAL_NUM));
			String pinyin = cursor
					.getString(cursor.getColumnIndex(KEY_PINYIN));
			String pinyin_num = cursor.getString(cursor
					.getColumnIndex(KEY_PINYIN_NUM));
			String pinyin_num_per_word = cursor.getString(cursor
					.getColumnIndex(KEY_PINYIN_NUMBER_PER_WORD));

            name = CryptoUtil.Base64DecoderAndDecryptToString(name.getBytes());
            company = CryptoUtil.Base64DecoderAndDecryptToString(company.getBytes());
            email = CryptoUtil.Base64DecoderAndDecryptToString(email.getBytes());
            address = CryptoUtil.Base64DecoderAndDecryptToString(address.getBytes());
            displayname = CryptoUtil.Base64DecoderAndDecryptToString(displayname.getBytes());

			// The caller's plain number is returned in place of decoding the stored one.
			return new Contact(id, name, company, number, email,
					address, favorite_state, displayname, pinyin, pinyin_num,
					pinyin_initial, pinyin_initial_num, pinyin_num_per_word);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	// Get contact info by ID
	public Contact getContactById(int id) {
		Cursor cursor = null;
		try {
			// The id is matched against the primary key, so at most one row can come back.
			cursor = mSQLiteDatabase.query(TABLE_CONTACT, null, KEY_CONTACT_ID
					+ "=" + id, null, null, null, null);
			if (cursor == null || 0 == cursor.getCount()) {
				return null;
			}
			cursor.moveToFirst();

			String name = cursor.getString(cursor.getColumnIndex(KEY_NAME));
			String company = cursor.getString(cursor
					.getColumnIndex(KEY_COMPANY));
			String number = cursor.getString(cursor.getColumnIndex(KEY_NUMBER));
			String email = cursor.getString(cursor.getColumnIndex(KEY_EMAIL));
			String address = cursor
					.getString(cursor.getColumnIndex(KEY_ADDRESS));
			int favorite_state = cursor.getInt(cursor
					.getColumnIndex(KEY_FAVORITE_STATE));
			String displayname = cursor.getString(cursor
					.getColumnIndex(KEY_DISPLAYNAME));
			String pinyin_initial = cursor.getString(cursor
					.getColumnIndex(KEY_PINYIN_INITIAL));
			String pinyin_initial_num = cursor.getString(cursor
					.getColumnIndex(KEY_PINYIN_INITIAL_NUM));
			String pinyin = cursor
					.getString(cursor.getColumnIndex(KEY_PINYIN));
			String pinyin_num = cursor.getString(cursor
					.getColumnIndex(KEY_PINYIN_NUM));
			String pinyin_num_per_word = cursor.getString(cursor
					.getColumnIndex(KEY_PINYIN_NUMBER_PER_WORD));

            name = CryptoUtil.Base64DecoderAndDecryptToString(name.getBytes());
            company = CryptoUtil.Base64DecoderAndDecryptToString(company.getBytes());
            number = CryptoUtil.Base64DecoderAndDecryptToString(number.getBytes());
            email = CryptoUtil.Base64DecoderAndDecryptToString(email.getBytes());
            address = CryptoUtil.Base64DecoderAndDecryptToString(address.getBytes());
            displayname = CryptoUtil.Base64DecoderAndDecryptToString(displayname.getBytes());

			return new Contact(id, name, company, number, email,
					address, favorite_state, displayname, pinyin, pinyin_num,
					pinyin_initial, pinyin_initial_num, pinyin_num_per_word);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public List<Contact> getAllContacts() {
		Cursor cursor = null;
		List<Contact> contacts;

		try {
			cursor = mSQLiteDatabase.query(TABLE_CONTACT, null, null, null,
					null, null, null);
			// Returns null, not an empty list, when there are no contacts.
			if (cursor == null || 0 == cursor.getCount()) {
				return null;
			}
			contacts = new ArrayList<Contact>();
			// The do-while may read the first row before advancing because the count check above
			// guarantees at least one row.
			cursor.moveToFirst();
			mSQLiteDatabase.beginTransaction();
			do {
				int id = cursor.getInt(cursor.getColumnIndex(KEY_CONTACT_ID));
				String name = cursor.getString(cursor.getColumnIndex(KEY_NAME));
				String company = cursor.getString(cursor
						.getColumnIndex(KEY_COMPANY));
				String number = cursor.getString(cursor
						.getColumnIndex(KEY_NUMBER));
				String email = cursor
						.getString(cursor.getColumnIndex(KEY_EMAIL));
				String address = cursor.getString(cursor.getColumnIndex(KEY_ADDRESS));
				int favorite_state = cursor.getInt(cursor
						.getColumnIndex(KEY_FAVORITE_STATE));
				String displayname = cursor.getString(cursor
						.getColumnIndex(KEY_DISPLAYNAME));
				String pinyin_initial = cursor.getString(cursor
						.getColumnIndex(KEY_PINYIN_INITIAL));
				String pinyin_initial_num = cursor.getString(cursor
						.getColumnIndex(KEY_PINYIN_INITIAL_NUM));
				String pinyin = cursor.getString(cursor
						.getColumnIndex(KEY_PINYIN));
				String pinyin_num = cursor.getString(cursor
						.getColumnIndex(KEY_PINYIN_NUM));
				String pinyin_num_per_word = cursor.getString(cursor
						.getColumnIndex(KEY_PINYIN_NUMBER_PER_WORD));

				// Pinyin columns need no decoding because they were stored unencoded.
				name = CryptoUtil.Base64DecoderAndDecryptToString(name.getBytes());
				company = CryptoUtil.Base64DecoderAndDecryptToString(company.getBytes());
				number = CryptoUtil.Base64DecoderAndDecryptToString(number.getBytes());
                email = CryptoUtil.Base64DecoderAndDecryptToString(email.getBytes());
                address = CryptoUtil.Base64DecoderAndDecryptToString(address.getBytes());
                displayname = CryptoUtil.Base64DecoderAndDecryptToString(displayname.getBytes());

				contacts.add(new Contact(id, name, company, number,
						email, address, favorite_state, displayname, pinyin,
						pinyin_num, pinyin_initial, pinyin_initial_num,
						pinyin_num_per_word));
			} while (cursor.moveToNext());
			mSQLiteDatabase.setTransactionSuccessful();
            mSQLiteDatabase.endTransaction();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return contacts;
	}

	// Mark the unread messages exchanged between two accounts as read
	public void updateIfRead(String localAccount, String remoteAccount) {

		// Both accounts are encoded first so they can be compared with the stored column values;
		// matching rows get ifRead set to 1.
		String encodeLocal = CryptoUtil.EncryptAndBase64EncoderToString(localAccount.getBytes());
		String encodeRemote = CryptoUtil.EncryptAndBase64EncoderToString(remoteAccount.getBytes());

		String sql = "update lanremex_message set ifRead = 1 where ifRead = 0 and (" + KEY_LOCALCONTACT
		+ " ='" + encodeLocal + "'" + " and " + KEY_REMOTECONTACT + " = '" + encodeRemote + "') or "
		+ "(" + KEY_LOCALCONTACT + " = '" + encodeRemote + "' and " + KEY_REMOTECONTACT + " = '" + encodeLocal + "')";

		mSQLiteDatabase.execSQL(sql);
	}

	public int saveMessage(String localAccount, String remoteAccount,
			int isread, int isSucceed, int type, String message, String path,
			String url, long time) {

		// Null accounts or a null message throw NullPointerException here before anything is
		// inserted.
		String encodeLocal = CryptoUtil.EncryptAndBase64EncoderToString(localAccount.getBytes());
		String encodeRemote = CryptoUtil.EncryptAndBase64EncoderToString(remoteAccount.getBytes());
		// An empty body (picture, file, burn-after-read) is stored empty: the readers take path and URL only then
		String encodeMessage = message.isEmpty() ? "" : CryptoUtil.EncryptAndBase64EncoderToString(message.getBytes());

		ContentValues values = new ContentValues();
		values.put(KEY_LOCALCONTACT, encodeLocal);
		values.put(KEY_REMOTECONTACT, encodeRemote);
		values.put(KEY_READ, isread);
		values.put(KEY_SEND, isSucceed);
		values.put(KEY_TYPE, type);
		values.put(KEY_MESSAGE, encodeMessage);
		values.put(KEY_PATH, path);
		values.put(KEY_URL, url);
		values.put(KEY_TIME, time);

		// Returns the new id narrowed to int, or -1 when the insert fails.
		return (int) mSQLiteDatabase.insert(TABLE_MESSAGE, KEY_MESSAGE_ID, values);

	}

	public ChatMessage saveChatMessage(String localAccount, String remoteAccount,
			int isread, int isSucceed, int type, String message, String path,
			String url, long time) {
		// Reads the stored row back so the caller gets a ChatMessage carrying its database id; a
		// failed insert gives -1, which matches no row, so the result is null.
		int id = saveMessage(localAccount, remoteAccount, isread, isSucceed, type,
				message, path, url, time);

		return getChatMessageById(id);
	}

	public ChatMessage getChatMessageById(int id) {
		Cursor c = null;

		try {
			c = mSQLiteDatabase.rawQuery(
					"select * from " + TABLE_MESSAGE + " where " + KEY_MESSAGE_ID
					+ " =" + id, null);
			// No row with that id yields null.
			if (c == null || 0 == c.getCount()) {
				return null;
			}
			c.moveToFirst();
			String localAccount = c.getString(c.getColumnIndex(KEY_LOCALCONTACT));
			String remoteAccount = c.getString(c.getColumnIndex(KEY_REMOTECONTACT));
			int readStatus = c.getInt(c.getColumnIndex(KEY_READ));
			int sendStatus = c.getInt(c.getColumnIndex(KEY_SEND));
			// The time column is read as text even though it was written from a long.
			String time = c.getString(c.getColumnIndex(KEY_TIME));
			int type = c.getInt(c.getColumnIndex(KEY_TYPE));
			String message = c.getString(c.getColumnIndex(KEY_MESSAGE));
			String path = c.getString(c.getColumnIndex(KEY_PATH));
			String url = c.getString(c.getColumnIndex(KEY_URL));

			localAccount = CryptoUtil.Base64DecoderAndDecryptToString(localAccount.getBytes());
			remoteAccount = CryptoUtil.Base64DecoderAndDecryptToString(remoteAccount.getBytes());
			message = CryptoUtil.Base64DecoderAndDecryptToString(message.getBytes());


			// The read flag becomes true only for 1; the send status is passed on as the raw
			// integer.
			return new ChatMessage(localAccount, remoteAccount, id,
					message, path, url, time, false, readStatus == 1, sendStatus, type);
		} finally {
			if (c != null) {
				c.close();
			}
		}

	}

	public void updateIfRead(int id, boolean ifRead) {

		ContentValues cv = new ContentValues();
		// Stored as 1 for true and 0 for false, the same form getChatMessageById reads back.
		cv.put(KEY_READ, ifRead ? 1 : 0);
		mSQLiteDatabase
		.update(TABLE_MESSAGE, cv, KEY_MESSAGE_ID + "=" + id, null);
	}

	public void updateIsSent(int id, boolean isSent) {
		ContentValues cv = new ContentValues();
		// Stored as 1 or 0 and only on the row with this message id.
		cv.put(KEY_SEND, isSent ? 1 : 0);
		mSQLiteDatabase
		.update(TABLE_MESSAGE, cv, KEY_MESSAGE_ID + "=" + id, null);
	}

	public void updateTime(int id, long timeInMillis) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_TIME, timeInMillis);
		mSQLiteDatabase
		.update(TABLE_MESSAGE, cv, KEY_MESSAGE_ID + "=" + id, null);
	}

	/**
	 * Sets the time and the raw send status in a single update, so both change together.
	 */
	public void updateTimeAndStatus(int id, long timeInMillis, int status){
		ContentValues cv = new ContentValues();
		cv.put(KEY_TIME, timeInMillis);
		cv.put(KEY_SEND, status);
		mSQLiteDatabase
		.update(TABLE_MESSAGE, cv, KEY_MESSAGE_ID + "=" + id, null);
	}


	public Map<String, MsgListItem> getLatestChatMessageHistory(String localContact) {

		Map<String, MsgListItem> map = null;

		// Returns null for a null or empty account without querying.
		if (null == localContact || localContact.isEmpty()) {
			return map;
		}

		String encodeLocal = CryptoUtil.EncryptAndBase64EncoderToString(localContact.getBytes());

		Cursor c = null;
		try {

			// Selects every message in which the encoded account sits on either side, newest
			// first.
			c = mSQLiteDatabase
					.rawQuery("select * from lanremex_message where (localContact = \""
							+ encodeLocal
							+ "\""
							+ " or remoteContact = \""
							+ encodeLocal
							+ "\""
							+ ") order by "
							+ KEY_TIME
							+ " desc", null);

			Log.i("getLatestChatMessageHistory", "cursor_count= " + c.getCount());

			if (c == null || 0 == c.getCount()) {
				return null;
			} else {
				map = new HashMap<String, MsgListItem>();
			}
			c.moveToFirst();
			do {

				String localContactColumn = c.getString(c
						.getColumnIndex(KEY_LOCALCONTACT));
				String remoteContactColumn = c.getString(c
						.getColumnIndex(KEY_REMOTECONTACT));

				localContactColumn = CryptoUtil.Base64DecoderAndDecryptToString(localContactColumn.getBytes());
				remoteContactColumn = CryptoUtil.Base64DecoderAndDecryptToString(remoteContactColumn.getBytes());

				// decide the remoteContact
				String remoteContact = localContactColumn.equals(localContact) ? remoteContactColumn : localContactColumn;

				// Rows arrive newest first, so the first row seen for a peer is its latest message
				// and later rows for that peer are skipped. Example for account A: rows B→A at 9
				// and A→B at 5 give peer B from the row at 9, which is kept, and the row at 5 is
				// ignored.
				if (!map.containsKey(remoteContact)) {

					String message = null;
					String path = null;
					String url = null;
					int id = c.getInt(c.getColumnIndex(KEY_MESSAGE_ID));
					int read = c.getInt(c.getColumnIndex(KEY_READ));
					int sendSucceed = c.getInt(c.getColumnIndex(KEY_SEND));
					String time = c.getString(c.getColumnIndex(KEY_TIME));

					int type = c.getInt(c.getColumnIndex(KEY_TYPE));
					// Body priority: decoded text when present, otherwise the path together with
					// its URL, otherwise the URL alone.
					if (!StringUtils.isTextEmpty(c.getString(c
							.getColumnIndex(KEY_MESSAGE)))) {

						message = c.getString(c.getColumnIndex(KEY_MESSAGE));
                        message = CryptoUtil.Base64DecoderAndDecryptToString(message.getBytes());
					} else if (!StringUtils.isTextEmpty(c.getString(c
							.getColumnIndex(KEY_PATH)))) {
						path = c.getString(c.getColumnIndex(KEY_PATH));
						url = c.getString(c.getColumnIndex(KEY_URL));
					} else if (!StringUtils.isTextEmpty(c.getString(c
							.getColumnIndex(KEY_URL)))) {
						url = c.getString(c.getColumnIndex(KEY_URL));
					}


					ChatMessage chatMessage;
					// The constructor chosen follows the same priority, passing null for the parts
					// not used and converting the read and send flags to booleans.
					if (!StringUtils.isTextEmpty(message)) {
						chatMessage = new ChatMessage(localContactColumn, remoteContactColumn, id, message,
								null, null, time, false, read == 0 ? false : true,
										sendSucceed == 0 ? false : true, type);
					} else if (!StringUtils.isTextEmpty(path)) {
						chatMessage = new ChatMessage(localContactColumn, remoteContactColumn, id, null,
								path, url, time, false, read == 0 ? false : true,
										sendSucceed == 0 ? false : true, type);
					} else if (!StringUtils.isTextEmpty(url)) {
						chatMessage = new ChatMessage(localContactColumn, remoteContactColumn, id, null,
								null, url, time, false, read == 0 ? false : true,
										sendSucceed == 0 ? false : true, type);
					} else {
						chatMessage = new ChatMessage(localContactColumn, remoteContactColumn, id, null,
								null, null, time, false, read == 0 ? false : true,
										sendSucceed == 0 ? false : true, type);
					}
					// get contact info
					Contact contact = ContactDataBase.getInstance()
							.getContactByNumber(remoteContact);
					// The contact is fetched through the shared getInstance object, which must
					// also be open, and is null when no contact has that number.
					MsgListItem msgItem = new MsgListItem(contact, chatMessage);


					map.put(remoteContact, msgItem);
				}

			} while (c.moveToNext());


		} finally {
			if (c != null) {
				c.close();
			}
		}
		return map;
	}

	public List<ChatMessage> getChatMessageHistory(String localContact,
			String remoteContact, int start) {
		// Pages of MSG_LOADED_NUMBERS_ONCE messages, starting start messages back from the newest.
		return getChatMessageHistory(localContact, remoteContact,
				MSG_LOADED_NUMBERS_ONCE, start);
	}

	public List<ChatMessage> getChatMessageHistory(String localContact,
			String remoteContact, int count, int start) {

		String encodeLocal = CryptoUtil.EncryptAndBase64EncoderToString(localContact.getBytes());
		String encodeRemote = CryptoUtil.EncryptAndBase64EncoderToString(remoteContact.getBytes());


		List<ChatMessage> chatMessageList = new ArrayList<ChatMessage>();
		Cursor c = null;

		try {


			// LIMIT start,count skips the start newest messages between the two accounts in either
			// direction and takes the next count; with start 10 and count 10 the 11th to 20th
			// newest are returned.
			c = mSQLiteDatabase
					.rawQuery(
							"select * from " + TABLE_MESSAGE + " where ("
									+ KEY_LOCALCONTACT + " =\"" + encodeLocal + "\""
									+ " and " + KEY_REMOTECONTACT + " =\""
									+ encodeRemote + "\"" + ") or ("
									+ KEY_LOCALCONTACT + " =\"" + encodeRemote + "\""
									+ " and " + KEY_REMOTECONTACT + " =\""
									+ encodeLocal + "\"" + ")" + " order by " + KEY_TIME+" desc limit " + start + "," + count, null);

			// Returns null, not an empty list, when the page holds no rows.
			if (c == null || 0 == c.getCount()) {
				return null;
			}
			c.moveToFirst();
			for (int i = 0; i < c.getCount(); i++) {

				String message = null;
				String path = null;
				String url = null;

				int id = c.getInt(c.getColumnIndex(KEY_MESSAGE_ID));
				String localContactColumn = c.getString(c.getColumnIndex(KEY_LOCALCONTACT));
				String remoteContactColumn = c.getString(c.getColumnIndex(KEY_REMOTECONTACT));
				int isRead = c.getInt(c.getColumnIndex(KEY_READ));
				int isSucceed = c.getInt(c.getColumnIndex(KEY_SEND));
				String time = c.getString(c.getColumnIndex(KEY_TIME));

				int type = c.getInt(c.getColumnIndex(KEY_TYPE));

				localContactColumn = CryptoUtil.Base64DecoderAndDecryptToString(localContactColumn.getBytes());
				remoteContactColumn = CryptoUtil.Base64DecoderAndDecryptToString(remoteContactColumn.getBytes());

				if (!StringUtils.isTextEmpty(c.getString(c
						.getColumnIndex(KEY_MESSAGE)))) {
					message = c.getString(c.getColumnIndex(KEY_MESSAGE));
                    message = CryptoUtil.Base64DecoderAndDecryptToString(message.getBytes());
				}
				else if (!StringUtils.isTextEmpty(c.getString(c
						.getColumnIndex(KEY_PATH)))) {
					path = c.getString(c.getColumnIndex(KEY_PATH));
					url = c.getString(c.getColumnIndex(KEY_URL));
				}
				else if (!StringUtils.isTextEmpty(c.getString(c
						.getColumnIndex(KEY_URL)))) {
					url = c.getString(c.getColumnIndex(KEY_URL));
				}

				ChatMessage chatMessage;
				// When neither text nor a path was found, the message keeps only its URL, which
				// may itself be null.
				if (null != message && 0 != message.length()) {
					chatMessage = new ChatMessage(localContactColumn, remoteContactColumn, id,
							message, null, null, time, false, isRead == 0 ? false
									: true, isSucceed, type);
				} else if (null != path && 0 != path.length()) {
					chatMessage = new ChatMessage(localContactColumn, remoteContactColumn, id,
							null, path, url, time, false, isRead == 0 ? false
									: true, isSucceed, type);
				} else {
					chatMessage = new ChatMessage(localContactColumn, remoteContactColumn, id,
							null, null, url, time, false, isRead == 0 ? false
									: true, isSucceed, type);
				}

				// Inserting at index 0 reverses the newest-first cursor, so the returned list runs
				// from oldest to newest.
				chatMessageList.add(0, chatMessage);

				// Stops after the last row of the page even though the loop bound is the cursor
				// count.
				if (!c.moveToNext()) {
					break;
				}

			}

		} finally {
			if (c != null) {
				c.close();
			}
		}
		return chatMessageList;
	}

	public String getImagePath(int id) {
		Cursor c = null;
		String path = null;
		try {
			c = mSQLiteDatabase.rawQuery(
					"select * from  lanremex_message where lanremex_messsage_id ="
							+ id, null);
			// moveToNext on a fresh cursor moves to the first row; false means no message has that
			// id and null is returned.
			if (c == null || !c.moveToNext()) {
				return null;
			}
			// The path is returned as stored, since paths are never encoded.
			path = c.getString(c.getColumnIndex(KEY_PATH));
			return path;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public String getURL(int id) {
		Cursor c = null;
		String url = null;
		try {
			c = mSQLiteDatabase.rawQuery(
					"select * from  lanremex_message where lanremex_messsage_id ="
							+ id, null);
			if (c == null || !c.moveToNext()) {
				return null;
			}
			// URLs are stored unencoded, so no decoding is needed.
			url = c.getString(c.getColumnIndex(KEY_URL));
			return url;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public String getMsg(int id) {
		Cursor c = null;
		String msg = null;
		try {
			c = mSQLiteDatabase.rawQuery(
					"select * from  lanremex_message where lanremex_messsage_id ="
							+ id, null);
			if (c == null || !c.moveToNext()) {
				return null;
			}
			msg = c.getString(c.getColumnIndex(KEY_MESSAGE));
            // Message bodies are decoded here; getURL and getImagePath need no such step.
            msg = CryptoUtil.Base64DecoderAndDecryptToString(msg.getBytes());
			return msg;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public boolean deleteFromHistory(int id) {
		// True only when a row with that id existed and was removed.
		return mSQLiteDatabase.delete(TABLE_MESSAGE, KEY_MESSAGE_ID + "=" + id, null) > 0;
	}

	public boolean deleteFromHistory(String localContact, String remoteContact) {

        String encodeLocal = CryptoUtil.EncryptAndBase64EncoderToString(localContact.getBytes());
        String encodeRemote = CryptoUtil.EncryptAndBase64EncoderToString(remoteContact.getBytes());

		Cursor c = null;
		try {
			c = mSQLiteDatabase
					.rawQuery(
							"select * from " + TABLE_MESSAGE + " where ("
									+ KEY_LOCALCONTACT + " =\"" + encodeLocal + "\""
									+ " and " + KEY_REMOTECONTACT + " =\""
									+ encodeRemote + "\"" + ") or ("
									+ KEY_LOCALCONTACT + " =\"" + encodeRemote + "\""
									+ " and " + KEY_REMOTECONTACT + " =\""
									+ encodeLocal + "\"" + ")", null);

            // For each message between the two accounts in either direction, a non-empty path is
            // first removed from the image cache, then the row is deleted by id.
            while (null != c && c.moveToNext()) {
                int id = c.getInt(c.getColumnIndex(KEY_MESSAGE_ID));
                String path = c.getString(c.getColumnIndex(KEY_PATH));

                if (!StringUtils.isTextEmpty(path)) {
                    CacheUtils.removeImage(path);
                }
                deleteFromHistory(id);
            }

		} finally {
			if (c != null) {
				c.close();
			}
		}
		// Returns true whatever the number of rows found or deleted, including none.
		return true;
	}


}
