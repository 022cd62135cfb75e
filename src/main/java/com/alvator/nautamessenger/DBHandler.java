/*
 * Keeps the app's contacts and chat messages in one SQLite database through a single shared helper
 * obtained with getSingleton. It uses two tables: one row per contact, looked up by its C_DATA
 * value, and one row per chat message, linked to a contact by the same C_DATA text. Contact sync
 * state lives in the SYNCED column as -1, 1 or NULL, and ContactSyncStatus turns each named state
 * into that value or into a WHERE expression. Chat rows carry flags for sent or read and for
 * transfer completion, which the setters change by row ID. getChatsList builds the conversation
 * list by joining a contact's name with its latest message.
 */
package com.alvator.nautamessenger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class DBHandler extends SQLiteOpenHelper		{

	/**
	 * Installs below this version go through onUpgrade, whose steps are gated on old versions
	 * below 4 and below 6.
	 */
	private static final int DATABASE_VERSION = 6; // Database Version
	/**
	 * Created lazily by getSingleton and reused for every later call.
	 */
	private static DBHandler singleton;
	private final static String COMA_SEP=",";
	
	//---- TABLA DE CONTACTOS TELEFONICOS -----
	static final class ContactsTable{
		/**
		 * Names of the contacts table and its columns; C_DATA is the value the lookups match on,
		 * and the chats table stores the same text to link messages to a contact.
		 */
		private static final String CONTACTS_TABLE_NAME="CONTACTS_TABLE_NAME";
		
		private static final String FIELD_CONTACT_NAME="NAME";
		private static final String FIELD_CONTACT_ID="C_ID";
		private static final String FIELD_CONTACT_SERVER_ID="S_ID";
		private static final String FIELD_CONTACT_DATA="C_DATA";
		private static final String FIELD_CONTACT_TIMESTAMP="DOWNLOADED";
		/**
		 * Holds the sync state: -1 synced, 1 waiting, NULL not yet handled, as
		 * ContactSyncStatus.getValue maps them.
		 */
		private static final String FIELD_CONTACT_SYNCED="SYNCED";
		private static final String FIELD_CONTACT_MAIL="MAIL";
		
		private static final String CONTACTS_TABLE_DROP_QUERY="DROP TABLE " + CONTACTS_TABLE_NAME + ";";
		/**
		 * No column is declared a key, so several rows may share the same C_DATA; single-value
		 * lookups by C_DATA read the first match.
		 */
		private static final String CONTACTS_TABLE_CREATE_QUERY= "CREATE TABLE "+CONTACTS_TABLE_NAME+" ("+
				FIELD_CONTACT_ID+" INTEGER"+COMA_SEP+
				FIELD_CONTACT_SERVER_ID+" INTEGER"+COMA_SEP+
				FIELD_CONTACT_NAME+" TEXT"+COMA_SEP+
				FIELD_CONTACT_DATA+" TEXT"+COMA_SEP+
				FIELD_CONTACT_MAIL+" TEXT"+COMA_SEP+
				FIELD_CONTACT_SYNCED+" INTEGER"+COMA_SEP+
				FIELD_CONTACT_TIMESTAMP+" INTEGER"+");";
		/**
		 * Used only by onUpgrade for installs older than version 4, whose contacts table lacks the
		 * MAIL column.
		 */
		private static final String CONTACTS_TABLE_ADD_COLUMN_QUERY="ALTER TABLE "+CONTACTS_TABLE_NAME+" ADD COLUMN "+FIELD_CONTACT_MAIL+" TEXT;";
	}
	
	/**
	 * Named sync states for contact rows: each one maps either to a value to write into SYNCED or
	 * to a WHERE expression that selects rows in that state.
	 */
	public enum ContactSyncStatus {
		SYNC_STATUS_ALL,
		SYNC_STATUS_SYNCED,
		SYNC_STATUS_UNSYNCED,
		SYNC_STATUS_WAITING,
		SYNC_STATUS_NOT_SYNCED;
		
		/**
		 * Returns a bare WHERE expression without parentheses. Under SQL's NULL rules the ALL
		 * case, SYNCED LIKE '%', matches only rows whose SYNCED is not NULL. NOT_SYNCED is the one
		 * case that matches both NULL and values other than -1, and UNSYNCED matches NULL alone.
		 */
		public String getWhereExprValue(){
			switch (this) {
			case SYNC_STATUS_NOT_SYNCED:
				return ContactsTable.FIELD_CONTACT_SYNCED+" !=-1 OR "+ContactsTable.FIELD_CONTACT_SYNCED+" IS NULL";
			case SYNC_STATUS_SYNCED:
				return ContactsTable.FIELD_CONTACT_SYNCED+" =-1";
			case SYNC_STATUS_WAITING:
				return ContactsTable.FIELD_CONTACT_SYNCED+"=1";
			case SYNC_STATUS_ALL:
				return ContactsTable.FIELD_CONTACT_SYNCED+" LIKE '%'";
			case SYNC_STATUS_UNSYNCED:
				return ContactsTable.FIELD_CONTACT_SYNCED+" IS NULL";
			}
			return null;
		}
		
		/**
		 * Returns the number to store for a state: -1 for SYNCED, 1 for WAITING, and null for the
		 * three states that describe a set of rows rather than one value; setContactsSyncStatus
		 * rejects those.
		 */
		public Integer getValue(){
			switch (this) {
			case SYNC_STATUS_UNSYNCED:
				break;
			case SYNC_STATUS_SYNCED:
				return -1;
			case SYNC_STATUS_WAITING:
				return 1;
			case SYNC_STATUS_ALL:
				break;
			case SYNC_STATUS_NOT_SYNCED:
				break;
			}
			return null;
		}
	}
	
	//---- TABLA DE CHATS ---
	static final class ChatsTable{
		/**
		 * Names of the chat table and its columns; C_DATA links each message to a contact row, and
		 * the column named TEXT holds the entry type.
		 */
		private static final String CHATS_TABLE_NAME="CHATS_TABLE_NAME";
		
		private static final String FIELD_CHAT_ID="ID";
		private static final String FIELD_CHAT_BODY="BODY";
		private static final String FIELD_CHAT_CONTACT_DATA="C_DATA";
		private static final String FIELD_CHAT_TYPE="TEXT";
		private static final String FIELD_CHAT_MINE="MINE";
		/**
		 * Left NULL by InsertChatEntry unless a received message is stored as already read;
		 * changed later through SetSentOrReadedChatEntry and setReadedMessages.
		 */
		private static final String FIELD_CHAT_SENDED_OR_READED="SENDED_OR_READED";
		/**
		 * 0 on insert, 1 once the transfer completes, NULL after SetInvalidEntry.
		 */
		private static final String FIELD_CHAT_UP_OR_DOWNLOADED="COMPLETED";
		private static final String FIELD_CHAT_ATTACHMENT_PART_ID="PART_ID";
		private static final String FIELD_CHAT_TIMESTAMP="TIMESTAMP";
		private static final String FIELD_CHAT_FILE_SIZE="FILE_SIZE";
		private static final String FIELD_CHAT_MAIL_ID="MAIL_ID";
		
		/**
		 * Used by onUpgrade to keep old chat rows aside while the table is recreated with the
		 * current schema.
		 */
		private static final String CHATS_TABLE_RENAME_QUERY ="ALTER TABLE "+CHATS_TABLE_NAME+" RENAME TO "+CHATS_TABLE_NAME+"_OLD;";
		private static final String CHATS_TABLE_DROP_OLD_QUERY="DROP TABLE "+CHATS_TABLE_NAME+"_OLD;";
		private static final String CHATS_TABLE_DROP_QUERY="DROP TABLE "+CHATS_TABLE_NAME+";";
		/**
		 * onUpgrade maps old columns 0 to 10 onto these names in this same order, so that mapping
		 * and this column list have to be read together.
		 */
		private static final String CHATS_TABLE_CREATE_QUERY= "CREATE TABLE "+CHATS_TABLE_NAME+" ("+
				FIELD_CHAT_ID+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL DEFAULT 0"+COMA_SEP+ //entry_id
				FIELD_CHAT_CONTACT_DATA+" TEXT"+COMA_SEP+
				FIELD_CHAT_TIMESTAMP+" TIMESTAMP"+COMA_SEP+
				FIELD_CHAT_TYPE+" TEXT"+COMA_SEP+ //text or attach
				FIELD_CHAT_MINE+" INTEGER"+COMA_SEP+ //is my message
				FIELD_CHAT_SENDED_OR_READED+" INTEGER"+COMA_SEP+
				FIELD_CHAT_UP_OR_DOWNLOADED+" INTEGER"+COMA_SEP+ //0 o null para no baja 1 para bajado
				FIELD_CHAT_MAIL_ID+" INTEGER"+COMA_SEP+
				FIELD_CHAT_ATTACHMENT_PART_ID+" TEXT"+COMA_SEP+
				FIELD_CHAT_FILE_SIZE+" TEXT"+COMA_SEP+
				FIELD_CHAT_BODY+" TEXT"+");";
	}
	

	/**
	 * Wraps the application context, not the caller's, so the one helper can outlive any activity
	 * that asked for it.
	 */
	public static DBHandler getSingleton(Context context) {
		if (singleton==null){
			singleton = new DBHandler(context.getApplicationContext());
		}
		return singleton;
	}
	/**
	 * Private so that getSingleton is the only way to build the helper; the database name and
	 * DATABASE_VERSION are fixed here.
	 */
	private DBHandler(Context context)	{
		super(context, "NAUTAMESSENGER", null, DATABASE_VERSION);
	}
	
	/**
	 * Removes every row from both tables but keeps their schema, so the helper stays usable right
	 * after.
	 */
	public void clear(){
		SQLiteDatabase db = this.getWritableDatabase();
        db.delete(ChatsTable.CHATS_TABLE_NAME,null,null); 
        db.delete(ContactsTable.CONTACTS_TABLE_NAME,null,null);
	}

	/**
	 * Runs only when the database does not exist yet, creating both tables at the current schema;
	 * existing databases go through onUpgrade instead.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)		{
		// creating table	
		db.execSQL(ContactsTable.CONTACTS_TABLE_CREATE_QUERY);
		db.execSQL(ChatsTable.CHATS_TABLE_CREATE_QUERY);
	}


	/**
	 * Applies schema changes step by step according to the installed version: below 4 the chat
	 * table is rebuilt and the contacts table gains MAIL, and below 6 sync state is reset.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// The chat table is renamed, recreated, filled from the old copy and the copy dropped; IDs
		// are copied too, so existing entry IDs keep pointing at the same messages.
		if (oldVersion<4){
			db.execSQL(ChatsTable.CHATS_TABLE_RENAME_QUERY);
			db.execSQL(ChatsTable.CHATS_TABLE_CREATE_QUERY);
			// Values are read as strings by position and written under the new names; SQLite
			// converts them back according to each column's declared type.
			Cursor c=db.rawQuery("SELECT * FROM "+ChatsTable.CHATS_TABLE_NAME+"_OLD",null);
			if(c!=null && c.getCount()>0){
				if (c.moveToFirst()){
					do{
						ContentValues values = new ContentValues();
						
						values.put(ChatsTable.FIELD_CHAT_ID, c.getString(0));
						values.put(ChatsTable.FIELD_CHAT_CONTACT_DATA, c.getString(1));
						values.put(ChatsTable.FIELD_CHAT_TIMESTAMP, c.getString(2));
						values.put(ChatsTable.FIELD_CHAT_TYPE, c.getString(3));
						values.put(ChatsTable.FIELD_CHAT_MINE, c.getString(4));
						values.put(ChatsTable.FIELD_CHAT_SENDED_OR_READED, c.getString(5));
						values.put(ChatsTable.FIELD_CHAT_UP_OR_DOWNLOADED, c.getString(6));
						values.put(ChatsTable.FIELD_CHAT_MAIL_ID, c.getString(7));
						values.put(ChatsTable.FIELD_CHAT_ATTACHMENT_PART_ID, c.getString(8));
						values.put(ChatsTable.FIELD_CHAT_FILE_SIZE, c.getString(9));
						values.put(ChatsTable.FIELD_CHAT_BODY, c.getString(10));
						
						db.insert(ChatsTable.CHATS_TABLE_NAME, null, values);
					}while(c.moveToNext());
				}
			}
			if (c!=null)
				c.close();
			db.execSQL(ChatsTable.CHATS_TABLE_DROP_OLD_QUERY);
		}
		if (oldVersion<6){
			ContentValues values = new ContentValues();
			// Clearing SYNCED on every contact puts all of them in the UNSYNCED and NOT_SYNCED
			// states again.
			values.putNull(ContactsTable.FIELD_CONTACT_SYNCED);
			db.update(ContactsTable.CONTACTS_TABLE_NAME,values,null,null);
			// Only pre-4 schemas lack MAIL; ALTER TABLE ADD COLUMN on a table that already has the
			// column raises an error.
			if (oldVersion<4){
				db.execSQL(ContactsTable.CONTACTS_TABLE_ADD_COLUMN_QUERY);
			}
		}
	}

	/**
	 * Stores a message with its sent or read flag unset; see the nine-argument overload.
	 */
	public ChatRoomEntry InsertChatEntry(String DATA,String timestamp,String type,boolean MINE,String BODY,Long fsize, Long messageid, String partid)	{
		return InsertChatEntry(DATA,timestamp,type,MINE,BODY,fsize,false, messageid, partid);
	}

	/**
	 * Inserts one chat row and returns a ChatRoomEntry mirroring it, with entry_id set to the new
	 * row ID, or -1 if the insert failed. COMPLETED always starts at 0. Example: MINE false with
	 * SendedOrReaded true gives SENDED_OR_READED 1 and sentOrRead true, while MINE true leaves the
	 * column NULL and sentOrRead null whatever SendedOrReaded is.
	 */
	public ChatRoomEntry InsertChatEntry(String DATA, String timestamp, String type, boolean MINE, String BODY, Long fsize, boolean SendedOrReaded, Long messageid, String partid)
	{
		ChatRoomEntry entry = new ChatRoomEntry();
		entry.mine=MINE;
		entry.body=BODY;
		entry.timestamp=timestamp;
		entry.type=type;
		entry.upOrDownloaded=false;//not downloaded by user yet
		entry.fileSize=fsize;
		// Null IDs are left out, so both the entry field and the MAIL_ID or PART_ID column keep
		// their defaults.
		if (messageid!=null)
			entry.messageId=messageid;
		if (partid!=null)
			entry.partid=partid;
		
		
		// 1. get reference to writable DB
		SQLiteDatabase db = this.getWritableDatabase();

		// 2. create ContentValues to add key "column"/value
		boolean status=MINE;
		ContentValues values = new ContentValues();
		if (!MINE){
			status=SendedOrReaded;
			if (status){ //If sended or readed
				entry.sentOrRead=true;
				values.put(ChatsTable.FIELD_CHAT_SENDED_OR_READED, 1);
			}
				
		}else{
			entry.sentOrRead=null; //null-no status to show on mine
		}
		values.put(ChatsTable.FIELD_CHAT_CONTACT_DATA, DATA);
		values.put(ChatsTable.FIELD_CHAT_BODY, BODY);
		values.put(ChatsTable.FIELD_CHAT_TIMESTAMP, timestamp);
		values.put(ChatsTable.FIELD_CHAT_MINE, MINE?1:0);
		values.put(ChatsTable.FIELD_CHAT_UP_OR_DOWNLOADED, 0);
		values.put(ChatsTable.FIELD_CHAT_TYPE, type);
		values.put(ChatsTable.FIELD_CHAT_FILE_SIZE, fsize);
		if (messageid!=null)
			values.put(ChatsTable.FIELD_CHAT_MAIL_ID,messageid);
		if (partid!=null)
			values.put(ChatsTable.FIELD_CHAT_ATTACHMENT_PART_ID,partid);
		
		// 3. insert
		entry.entry_id=db.insert(ChatsTable.CHATS_TABLE_NAME, null, values); // key/value -> keys = column names/ values = column values
		return entry;
	}
	
	/**
	 * Deletes the single message with this row ID and returns how many rows went, 0 when none
	 * matched.
	 */
	public int deleteChatEntry(String id){
		SQLiteDatabase db = this.getWritableDatabase();
	    return db.delete(ChatsTable.CHATS_TABLE_NAME,ChatsTable.FIELD_CHAT_ID+"=?",new String[]{id});
	}
	/**
	 * Deletes a whole conversation: every message whose C_DATA matches. Contact rows are
	 * untouched.
	 */
	public int deleteChatListEntry(String data){
		SQLiteDatabase db = this.getWritableDatabase();
	    return db.delete(ChatsTable.CHATS_TABLE_NAME,ChatsTable.FIELD_CHAT_CONTACT_DATA+"=?",new String[]{data});
	}
	
	/**
	 * Removes every contact row with this C_DATA, since the table allows duplicates, and returns
	 * the count.
	 */
	public int deleteContact(String data){
		SQLiteDatabase db = this.getWritableDatabase();
	    int result=db.delete(ContactsTable.CONTACTS_TABLE_NAME,ContactsTable.FIELD_CONTACT_DATA+"=?",new String[]{data});
		return result;
	}
	
	/**
	 * Writes NULL, 1 or 0 into SENDED_OR_READED for one row as status is null, true or false; the
	 * readers in this class treat only 1 as sent or read.
	 */
	public void SetSentOrReadedChatEntry(long entry_id,Boolean status)	{
		// 1. get reference to writable DB
		SQLiteDatabase db = this.getWritableDatabase();

		// 2. create ContentValues to add key "column"/value
		ContentValues values = new ContentValues();
		
		if (status==null){
			values.putNull(ChatsTable.FIELD_CHAT_SENDED_OR_READED);
		}else{
			values.put(ChatsTable.FIELD_CHAT_SENDED_OR_READED, status?1:0);
		}
		
		db.update(ChatsTable.CHATS_TABLE_NAME,values,ChatsTable.FIELD_CHAT_ID+" =?",new String[]{String.valueOf(entry_id)});
	}
	
	/**
	 * Sets the transfer flag of one row and, when a flag is given, also replaces BODY with
	 * filename; passing null only clears the flag and keeps BODY. Returns the number of rows
	 * changed.
	 */
	public long SetDownloadedOrUploadedChatEntry(long entry_id,Boolean downloadedoruploaded,String filename)	{
		// 1. get reference to writable DB
		SQLiteDatabase db = this.getWritableDatabase();

		// 2. create ContentValues to add key "column"/value
		ContentValues values = new ContentValues();
		
		if (downloadedoruploaded==null){
			values.putNull(ChatsTable.FIELD_CHAT_UP_OR_DOWNLOADED);
		}else{
			values.put(ChatsTable.FIELD_CHAT_UP_OR_DOWNLOADED, downloadedoruploaded?1:0);
			values.put(ChatsTable.FIELD_CHAT_BODY, filename);
		}
		
		return db.update(ChatsTable.CHATS_TABLE_NAME,values,ChatsTable.FIELD_CHAT_ID+" =?",new String[]{String.valueOf(entry_id)});
	}
	
	/**
	 * Sets one row's transfer state to NULL, apart from 0 and 1, without touching BODY; returns
	 * the number of rows changed.
	 */
	public long SetInvalidEntry(long entry_id)	{
		// 1. get reference to writable DB
		SQLiteDatabase db = this.getWritableDatabase();

		// 2. create ContentValues to add key "column"/value
		ContentValues values = new ContentValues();
		
		values.putNull(ChatsTable.FIELD_CHAT_UP_OR_DOWNLOADED);
		
		return db.update(ChatsTable.CHATS_TABLE_NAME,values,ChatsTable.FIELD_CHAT_ID+" =?",new String[]{String.valueOf(entry_id)});
	}
	
	/**
	 * Loads every message for one contact. The empty column array makes the query return all
	 * columns, and no order is requested, so rows come in SQLite's own order. An empty list comes
	 * back when the contact has no messages.
	 */
	public List<ChatRoomEntry> getChatEntryes(String C_DATA)	{
		List<ChatRoomEntry> entryes = new ArrayList<ChatRoomEntry>();
		Cursor c = this.getReadableDatabase().query(ChatsTable.CHATS_TABLE_NAME, // a. table
												   new String[]{}, // b. column names
												   ChatsTable.FIELD_CHAT_CONTACT_DATA+" = ?", // c. selections 
												   new String[] { String.valueOf(C_DATA) }, // d. selections args
												   null, // e. group by
												   null, // f. having
												   null); 
		
		if (c.getCount()<1){
			c.close();
			return entryes;	
		}
		
		c.moveToFirst();
		do { 
			  ChatRoomEntry entry=new ChatRoomEntry();
			  
			  entry.body=c.getString(c.getColumnIndex(ChatsTable.FIELD_CHAT_BODY));
			  entry.timestamp=c.getString(c.getColumnIndex(ChatsTable.FIELD_CHAT_TIMESTAMP));
			  entry.partid=c.getString(c.getColumnIndex(ChatsTable.FIELD_CHAT_ATTACHMENT_PART_ID));
			  entry.mine=c.getInt(c.getColumnIndex(ChatsTable.FIELD_CHAT_MINE))==1?true:false;
			  // NULL is kept as null rather than false, matching InsertChatEntry, which leaves the
			  // column NULL for the user's own messages.
			  if (c.isNull(c.getColumnIndex(ChatsTable.FIELD_CHAT_SENDED_OR_READED))){
				  entry.sentOrRead=null;
			  }else{
				  entry.sentOrRead=c.getInt(c.getColumnIndex(ChatsTable.FIELD_CHAT_SENDED_OR_READED))==1?true:false;
			  }
			  entry.entry_id=c.getInt(c.getColumnIndex(ChatsTable.FIELD_CHAT_ID));
			  entry.messageId=c.getLong(c.getColumnIndex(ChatsTable.FIELD_CHAT_MAIL_ID));
			  entry.fileSize=c.getLong(c.getColumnIndex(ChatsTable.FIELD_CHAT_FILE_SIZE));
			  entry.type=c.getString(c.getColumnIndex(ChatsTable.FIELD_CHAT_TYPE));
			  entry.upOrDownloaded=c.getInt(c.getColumnIndex(ChatsTable.FIELD_CHAT_UP_OR_DOWNLOADED))==1?true:false;
			  
			   entryes.add(entry);
		}while (c.moveToNext());
		c.close();
		
		return entryes;
	}
	
	
	//--------------------------------------------------------------------------------------------------------
	
	public long InsertContact(String C_ID,String c_name,String c_data)	{
		// Adds a contact row without checking for an existing C_DATA, so repeated calls create
		// duplicates; C_ID is omitted when null. Returns the new row ID or -1 on failure.
		ContentValues values = new ContentValues();
		if (C_ID!=null)
			values.put(ContactsTable.FIELD_CONTACT_ID, C_ID);
		values.put(ContactsTable.FIELD_CONTACT_NAME, c_name);
		values.put(ContactsTable.FIELD_CONTACT_DATA, c_data);
		
		SQLiteDatabase db = this.getWritableDatabase();
		long  res=db.insert(ContactsTable.CONTACTS_TABLE_NAME, null, values);
		return res;	
	}
	
	/**
	 * Marks contacts with this C_DATA as having an account by setting S_ID to "1" and storing the
	 * name. Rows that already have an S_ID are skipped, so a second call returns 0.
	 */
	public int SetContactHasAccount(String c_data,String c_name)	{
		ContentValues values = new ContentValues();
		values.put(ContactsTable.FIELD_CONTACT_SERVER_ID, "1");
		values.put(ContactsTable.FIELD_CONTACT_NAME, c_name);
		
		SQLiteDatabase db = this.getWritableDatabase();
		return db.update(ContactsTable.CONTACTS_TABLE_NAME, values, ContactsTable.FIELD_CONTACT_DATA+" =? and "+ContactsTable.FIELD_CONTACT_SERVER_ID+" IS NULL",new String[]{c_data});
	}
	
	/**
	 * Same marking without a name change, and also sets SYNCED to -1, the synced value; again only
	 * rows whose S_ID is NULL change.
	 */
	public int SetContactHasAccount(String c_data)	{
		ContentValues values = new ContentValues();
		values.put(ContactsTable.FIELD_CONTACT_SERVER_ID, "1");
		values.put(ContactsTable.FIELD_CONTACT_SYNCED,"-1");
		SQLiteDatabase db = this.getWritableDatabase();
		return db.update(ContactsTable.CONTACTS_TABLE_NAME, values, ContactsTable.FIELD_CONTACT_DATA+" =? and "+ContactsTable.FIELD_CONTACT_SERVER_ID+" IS NULL",new String[]{c_data});
	}
	
	/**
	 * Stores the mail on every row with this C_DATA and returns how many changed.
	 */
	public int SetContactMail(String C_DATA,String mail)	{
		ContentValues values = new ContentValues();
		values.put(ContactsTable.FIELD_CONTACT_MAIL,mail);
		
		return this.getWritableDatabase().update(ContactsTable.CONTACTS_TABLE_NAME, values, ContactsTable.FIELD_CONTACT_DATA+"=?",new String[]{C_DATA});
	}
	
	/**
	 * Returns the MAIL of the first matching row, which may be null if none was set; when no
	 * contact matches it returns C_DATA itself.
	 */
	public String getContactMail(String C_DATA)	{
		Cursor c = this.getReadableDatabase().query(ContactsTable.CONTACTS_TABLE_NAME, // a. table
				   new String[]{ContactsTable.FIELD_CONTACT_MAIL}, // b. column names
				   ContactsTable.FIELD_CONTACT_DATA+" = ?", // c. selections 
				   new String[] { String.valueOf(C_DATA) }, // d. selections args
				   null, // e. group by
				   null, // f. having
				   null);
		
		if (c.getCount()<1){
			c.close();
			return C_DATA;	
		}
		
		c.moveToFirst();
		String c_name=c.getString(c.getColumnIndex(ContactsTable.FIELD_CONTACT_MAIL));
		c.close();
		
		return c_name;
	}
	
	/**
	 * Accepts only SYNCED or WAITING, writing -1 or 1 into every row with this C_DATA; any other
	 * state throws. Returns true when at least one row changed.
	 */
	public boolean SetContactSyncStatus(String cdata,ContactSyncStatus status) throws Exception{
		Integer syncstamp=null;
		if (status==ContactSyncStatus.SYNC_STATUS_SYNCED){
			syncstamp=-1;
		}else if (status==ContactSyncStatus.SYNC_STATUS_WAITING) {
			syncstamp=1;
		}else {
			throw new Exception("Intento de modificar estado de un contacto sincronizado");
		}
		ContentValues values = new ContentValues();
		values.put(ContactsTable.FIELD_CONTACT_SYNCED, syncstamp);
		long res=this.getWritableDatabase().update(ContactsTable.CONTACTS_TABLE_NAME, values, ContactsTable.FIELD_CONTACT_DATA+" =?",new String[]{cdata});
		return res>0;
	}
	
	/**
	 * Lists all contacts, those with an S_ID first and then by name. The has_account alias is 1
	 * when S_ID is NULL, so ascending order puts rows with an S_ID, valued 0, ahead. DISTINCT
	 * applies to the whole selected row, so only fully identical rows collapse.
	 */
	public List<ContactData> GetContacts()	{
		List<ContactData> rds = new ArrayList<ContactData>();
		Cursor c = this.getReadableDatabase().rawQuery("SELECT DISTINCT("+ContactsTable.FIELD_CONTACT_DATA+"),"+ContactsTable.FIELD_CONTACT_ID
				+COMA_SEP+ContactsTable.FIELD_CONTACT_SERVER_ID
				+COMA_SEP+ContactsTable.FIELD_CONTACT_NAME
				+COMA_SEP+ContactsTable.FIELD_CONTACT_DATA
				+COMA_SEP+ContactsTable.FIELD_CONTACT_SYNCED
				+COMA_SEP+ContactsTable.FIELD_CONTACT_MAIL
				+COMA_SEP+ContactsTable.FIELD_CONTACT_TIMESTAMP
				+COMA_SEP+"("+ContactsTable.FIELD_CONTACT_SERVER_ID+" IS NULL) AS has_account"
				+" FROM "+ContactsTable.CONTACTS_TABLE_NAME
                + " order by has_account ASC, "+ContactsTable.FIELD_CONTACT_NAME+" ASC",null);
		
		if (c.getCount()<1){
			c.close();
			return rds;	
		}
		
		c.moveToFirst();
		do { 
			String local_id=c.getString(c.getColumnIndex(ContactsTable.FIELD_CONTACT_ID));
			String data=c.getString(c.getColumnIndex(ContactsTable.FIELD_CONTACT_DATA));
			String contact_name=c.getString(c.getColumnIndex(ContactsTable.FIELD_CONTACT_NAME));
			ContactData rd = new ContactData(local_id, data, contact_name);
			rd.timestamp=c.getString(c.getColumnIndex(ContactsTable.FIELD_CONTACT_TIMESTAMP));
			rd.synced=c.getInt(c.getColumnIndex(ContactsTable.FIELD_CONTACT_SYNCED));
			rd.server_id=c.getString(c.getColumnIndex(ContactsTable.FIELD_CONTACT_SERVER_ID));
			rd.mail=c.getString(c.getColumnIndex(ContactsTable.FIELD_CONTACT_MAIL));
			// The object's has_account follows S_ID directly, the opposite sense of the SQL alias
			// with the same name.
			if (rd.server_id!=null)
				rd.has_account=true;
			
			rds.add(rd);
		}while (c.moveToNext());
		
		c.close();
		return rds;	
	}
	

	/**
	 * Moves every contact in oldstatus to newstatus; example: (WAITING, SYNCED) turns SYNCED=1
	 * into -1. newstatus must be SYNCED or WAITING, or an exception is thrown before any update.
	 * With ALL as oldstatus, rows whose SYNCED is NULL do not match the LIKE expression and stay
	 * unchanged.
	 */
	public void setContactsSyncStatus(ContactSyncStatus oldstatus,ContactSyncStatus newstatus) throws Exception{
		String whereclause=oldstatus.getWhereExprValue();
		Integer newvalue=newstatus.getValue();
		if (newvalue==null){
			throw new Exception("El nuevo estado no es aplicable por no tener un valor especifico");
		}
		ContentValues values = new ContentValues();
		values.put(ContactsTable.FIELD_CONTACT_SYNCED, newvalue);
		this.getWritableDatabase().update(ContactsTable.CONTACTS_TABLE_NAME, values, whereclause,null);
	}
	
	/**
	 * Shortcut for every contact, using SYNC_STATUS_ALL.
	 */
	public TreeSet<ContactSimpleData> getLocalContactsSimpleDataforSync()	{
		return getLocalContactsSimpleDataforSync(ContactSyncStatus.SYNC_STATUS_ALL);
	}
	
	/**
	 * Returns the C_DATA and SYNCED values of contacts in the given state as a set. The comparator
	 * orders and de-duplicates by the hash code of contact_data, so rows with equal C_DATA keep
	 * only the first one read, and iteration follows hash order, not names.
	 */
	public TreeSet<ContactSimpleData> getLocalContactsSimpleDataforSync(ContactSyncStatus status)	{
		TreeSet<ContactSimpleData> rds = new TreeSet<ContactSimpleData>(new Comparator<ContactSimpleData>() {

			@Override
			public int compare(ContactSimpleData lhs, ContactSimpleData rhs) {
				return Integer.compare(lhs.contact_data.hashCode(), rhs.contact_data.hashCode());
			}
		});
		Cursor c=null;
		// Every enum constant has a case; ALL reads the table without a WHERE clause, so here it
		// also includes rows whose SYNCED is NULL.
		switch (status) {
		case SYNC_STATUS_ALL:
			c=this.getReadableDatabase().rawQuery("SELECT "+ContactsTable.FIELD_CONTACT_DATA+COMA_SEP+ContactsTable.FIELD_CONTACT_SYNCED
					+" FROM "+ContactsTable.CONTACTS_TABLE_NAME,null);
			break;
		case SYNC_STATUS_NOT_SYNCED:
			c=this.getReadableDatabase().rawQuery("SELECT "+ContactsTable.FIELD_CONTACT_DATA+COMA_SEP+ContactsTable.FIELD_CONTACT_SYNCED
					+" FROM "+ContactsTable.CONTACTS_TABLE_NAME+" WHERE "+status.getWhereExprValue() ,null);
			break;
		case SYNC_STATUS_SYNCED:
			c=this.getReadableDatabase().rawQuery("SELECT "+ContactsTable.FIELD_CONTACT_DATA+COMA_SEP+ContactsTable.FIELD_CONTACT_SYNCED
					+" FROM "+ContactsTable.CONTACTS_TABLE_NAME+" WHERE "+status.getWhereExprValue() ,null);
			break;
		case SYNC_STATUS_UNSYNCED:
			c=this.getReadableDatabase().rawQuery("SELECT "+ContactsTable.FIELD_CONTACT_DATA+COMA_SEP+ContactsTable.FIELD_CONTACT_SYNCED
					+" FROM "+ContactsTable.CONTACTS_TABLE_NAME+" WHERE "+status.getWhereExprValue() ,null);
			break;
		case SYNC_STATUS_WAITING:
			c=this.getReadableDatabase().rawQuery("SELECT "+ContactsTable.FIELD_CONTACT_DATA+COMA_SEP+ContactsTable.FIELD_CONTACT_SYNCED
					+" FROM "+ContactsTable.CONTACTS_TABLE_NAME+" WHERE "+status.getWhereExprValue() ,null);
			break;

		default:
			break;
		}
		
		if (c.getCount()<1){
			c.close();
			return rds;	
		}
		
		c.moveToFirst();
		do { 
			String data=c.getString(c.getColumnIndex(ContactsTable.FIELD_CONTACT_DATA));
			// Rows with NULL C_DATA are skipped.
			if (data!=null){
				ContactSimpleData rd = new ContactSimpleData(data);
				rd.synced=c.getInt(c.getColumnIndex(ContactsTable.FIELD_CONTACT_SYNCED));
				rds.add(rd);
			}
		}while (c.moveToNext());
		
		c.close();
		return rds;	
	}
	
	
	
	
	//***************************************************************************************
	
	public List<ChatListEntry> getChatsList()	{
		
		// Builds one entry per contact that has messages: its display name, the body and date of
		// its latest message, and whether that message is unread. The list ends up sorted by that
		// date, newest first.
		List<ChatListEntry> entryes = new ArrayList<ChatListEntry>();
		// Only distinct C_DATA values are needed here; each contact's details come from separate
		// lookups below.
		Cursor c = this.getReadableDatabase().rawQuery("SELECT DISTINCT "+ChatsTable.FIELD_CHAT_CONTACT_DATA+
				" FROM "+ChatsTable.CHATS_TABLE_NAME+
				" ORDER BY "+ChatsTable.FIELD_CHAT_TIMESTAMP,null);
		
		
		if (c.getCount()<1){
			c.close();
			return entryes;	
		}
		
		c.moveToFirst();
		int i=0;
		
		do{ 
			ChatListEntry entry=new ChatListEntry();
			entry.c_data=c.getString(c.getColumnIndex(ChatsTable.FIELD_CHAT_CONTACT_DATA));
			entry.c_name=this.getContactName(entry.c_data);
			
			LastMessageData data = getLastMessage(entry.c_data);
			entry.last_message=data.message;
			
			// New means received and not marked as read; the user's own messages never count as
			// new.
			entry.new_message=!(data.mine || data.readed);
			
			try{
				//Insert a space before the trailing AM/PM marker so the format can parse it
				data.date = data.date.substring(0,data.date.length()-2)+" "+data.date.substring(data.date.length()-2);
				// Example: a stored "25/3/21 4:05PM" becomes "25/3/21 4:05 PM" and parses with
				// this pattern; a value that fails to parse falls back to the current time, so it
				// sorts as newest.
				entry.date=new SimpleDateFormat("dd/M/yy h:m a",Locale.US).parse(data.date);
				
			}catch (ParseException e){
				entry.date=new Date();
				e.printStackTrace();
			}
			// New conversations are placed at the front in the order met; the sort below is
			// stable, so this placement only decides the order among entries with equal dates.
			if (entry.new_message){
				entryes.add(i,entry);
				i++;
			}else{
				entryes.add(entry);
			}
		}while (c.moveToNext());
		c.close();
			
		// Comparing o2 to o1 gives descending order, newest date first.
		Collections.sort(entryes, new Comparator<ChatListEntry>() {

			@Override
			public int compare(ChatListEntry o1, ChatListEntry o2) {
				return o2.date.compareTo(o1.date);
			}
		});
		return entryes;
	}
	
	/**
	 * Returns the NAME of the first contact row with this C_DATA, or C_DATA itself when no contact
	 * matches.
	 */
	public String getContactName(String C_DATA){
		Cursor c = this.getReadableDatabase().query(ContactsTable.CONTACTS_TABLE_NAME, // a. table
				   new String[]{ContactsTable.FIELD_CONTACT_NAME}, // b. column names
				   ContactsTable.FIELD_CONTACT_DATA+" = ?", // c. selections 
				   new String[] { String.valueOf(C_DATA) }, // d. selections args
				   null, // e. group by
				   null, // f. having
				   null);
		
		if (c.getCount()<1){
			c.close();
			return C_DATA;	
		}
		
		c.moveToFirst();
		String c_name=c.getString(c.getColumnIndex(ContactsTable.FIELD_CONTACT_NAME));
		c.close();
		
		return c_name;
		
	}
	
	/**
	 * Returns the first matching C_ID as an int, or -1 when no contact has this C_DATA.
	 */
	public int getContactId(String C_data){
		Cursor c = this.getReadableDatabase().query(ContactsTable.CONTACTS_TABLE_NAME, // a. table
				   new String[]{ContactsTable.FIELD_CONTACT_ID}, // b. column names
				   ContactsTable.FIELD_CONTACT_DATA+" = ?", // c. selections 
				   new String[] { String.valueOf(C_data) }, // d. selections args
				   null, // e. group by
				   null, // f. having
				   null);
		
		if (c.getCount()<1){
			c.close();
			return -1;	
		}
		
		c.moveToFirst();
		int c_name=c.getInt(c.getColumnIndex(ContactsTable.FIELD_CONTACT_ID));
		c.close();
		
		return c_name;
	}
	
	/**
	 * Returns a ContactData built from the first matching row's C_ID and NAME plus the given
	 * C_DATA, or null when no contact matches.
	 */
	public ContactData getContactData(String C_data){
		Cursor c = this.getReadableDatabase().query(ContactsTable.CONTACTS_TABLE_NAME, // a. table
				   new String[]{ContactsTable.FIELD_CONTACT_ID,ContactsTable.FIELD_CONTACT_NAME}, // b. column names
				   ContactsTable.FIELD_CONTACT_DATA+" = ?", // c. selections 
				   new String[] { String.valueOf(C_data) }, // d. selections args
				   null, // e. group by
				   null, // f. having
				   null);
		
		if (c.getCount()<1){
			c.close();
			return null;	
		}
		
		c.moveToFirst();
		String cid=c.getString(c.getColumnIndex(ContactsTable.FIELD_CONTACT_ID));
		String cname=c.getString(c.getColumnIndex(ContactsTable.FIELD_CONTACT_NAME));
		c.close();
		
		return new ContactData(cid,C_data,cname);
		
	}
	
	/**
	 * Holds the latest message of one conversation; when none exists the strings stay null and the
	 * flags false.
	 */
	class LastMessageData {
		String message,date;
		boolean readed,mine;
	}
	
	/**
	 * Picks the row with the highest ID; since IDs come from AUTOINCREMENT, that is the most
	 * recently inserted message for this contact, not necessarily the one with the latest
	 * TIMESTAMP.
	 */
	private LastMessageData getLastMessage(String C_DATA){
		LastMessageData lmdata=new LastMessageData();
		Cursor c=this.getReadableDatabase().rawQuery("SELECT * FROM "+ChatsTable.CHATS_TABLE_NAME+" WHERE "+ChatsTable.FIELD_CHAT_CONTACT_DATA+"=?  ORDER BY "+ChatsTable.FIELD_CHAT_ID+" DESC LIMIT 1",new String[]{C_DATA});
		
		if (c.getCount()<1){
			c.close();
			return lmdata;	
		}
		
		if (c.moveToFirst()){
			lmdata.message=c.getString(c.getColumnIndex(ChatsTable.FIELD_CHAT_BODY));
			lmdata.date=c.getString(c.getColumnIndex(ChatsTable.FIELD_CHAT_TIMESTAMP));
			lmdata.mine=c.getInt(c.getColumnIndex(ChatsTable.FIELD_CHAT_MINE))==1;
			// readed is true only when the column reads as 1.
			lmdata.readed=c.getInt(c.getColumnIndex(ChatsTable.FIELD_CHAT_SENDED_OR_READED))==1;
		}
		c.close();
		
		return lmdata;
		
	}

	/**
	 * Marks every received message of one conversation as read by setting SENDED_OR_READED to 1
	 * where MINE is not 1. Rows with MINE NULL would not match, since a NULL comparison is never
	 * true; InsertChatEntry always writes 0 or 1.
	 */
	public void setReadedMessages(String c_data) {
		ContentValues values = new ContentValues();
		values.put(ChatsTable.FIELD_CHAT_SENDED_OR_READED, 1);
		this.getReadableDatabase().update(ChatsTable.CHATS_TABLE_NAME,values,ChatsTable.FIELD_CHAT_MINE+"!=? AND "+ChatsTable.FIELD_CHAT_CONTACT_DATA+"=?",new String[]{"1",c_data});
	}
	

}
