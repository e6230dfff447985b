/*
 * Stores chat messages in one SQLite table keyed by an autoincrement _id and grouped by session
 * name, keeping each message as its JSON text plus an insertion time in seconds. Reads fetch the
 * newest rows in descending _id order and reverse them so callers get oldest first. Each returned
 * message gets its row _id written into "messageId", and update and delete later find the row by
 * that same field. onUpgrade does nothing, so a version change leaves the schema as first created.
 */
package com.bririrex.chat;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bririrex.data.JsonUtils;

public class ChatDatabaseHelper extends SQLiteOpenHelper {

	public ChatDatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	public ChatDatabaseHelper(Context context, String name, int version){
		this(context, name, null, version);
	}


	/**
	 * insertMessage fills only session_name, content and ts; the row id reaches callers through
	 * the "messageId" key added on read.
	 */
	static final String CREATE_TABLE = "CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, session_name VARCHAR, content TEXT, ts BIGINT, message_id BIGINT);";
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public void insertMessage(String sessionName, Object json){
		SQLiteDatabase db = getReadableDatabase();
		// ts is whole seconds since the epoch.
		db.execSQL("insert into messages(session_name,content,ts) values(?,?,?);",new Object[]{sessionName,json.toString(),System.currentTimeMillis()/1000});
	}
	
	public Object getMessages(String sessionName){
		SQLiteDatabase db = getReadableDatabase();
		// Takes only the 20 newest rows of the session; the loop further down puts them back in
		// oldest-first order.
		Cursor cursor = db.rawQuery("select * from messages where session_name=? order by _id desc limit 20",new String[]{sessionName});
		Object msgs = JsonUtils.New(true);
		while (cursor.moveToNext()){
			Object msg = JsonUtils.Parse(cursor.getString(cursor.getColumnIndex("content")));
			// Stamps the row id into the message so updateMessage and deleteMessage can find the
			// row later.
			JsonUtils.setLong(msg, "messageId", cursor.getLong(cursor.getColumnIndex("_id")));
			JsonUtils.add(msg, msgs);
		}
		//reverse
		Object tmp = JsonUtils.New(true);
		int length = JsonUtils.length(msgs);
		for (int i=0;i<length;i++){
			JsonUtils.add(JsonUtils.getObject(msgs, length-1-i), tmp);
		}
		cursor.close();
		return tmp;
	}
	
	/**
	 * get up to length messages with _id less than startId, oldest first
	 */
	public Object getMessages(String sessionName,int startId, int length){
		SQLiteDatabase db = getReadableDatabase();
		// Example: startId 100 and length 20 return up to 20 of this session's rows with _id below
		// 100, oldest first, so passing the first messageId of the loaded page fetches the page
		// before it.
		Cursor cursor = db.rawQuery("select * from messages where session_name=? and _id<? order by _id desc limit ?",new String[]{sessionName,""+startId,""+length});
		Object msgs = JsonUtils.New(true);
		while (cursor.moveToNext()){
			Object msg = JsonUtils.Parse(cursor.getString(cursor.getColumnIndex("content")));
			JsonUtils.setLong(msg, "messageId", cursor.getInt(cursor.getColumnIndex("_id")));
			JsonUtils.add(msg, msgs);
		}
		cursor.close();//close the cursor, important
		//reverse
		Object tmp = JsonUtils.New(true);
		int len = JsonUtils.length(msgs);
		for (int i=0;i<len;i++){
			JsonUtils.add(JsonUtils.getObject(msgs, len-1-i), tmp);
		}
		
		return tmp;
	}
	
	public int getMessageTotalCount(String sessionName){
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select count(*) from messages where session_name=?", new String[]{sessionName});
		try {
			if (cursor.moveToFirst()){
				return cursor.getInt(0);
			}
			// Zero is returned when the count query gives no row.
			return 0;
		} finally {
			cursor.close();
		}
	}
	
	public void updateMessage(Object msg){
		SQLiteDatabase db = getReadableDatabase();
		// content is replaced by msg's string form, which now also holds its messageId key; a
		// message without messageId matches _id 0, which SQLite autoincrement never assigns, so no
		// row changes.
		db.execSQL("update messages set content=? where _id=?", new Object[]{msg,JsonUtils.getInteger(msg, "messageId", 0)});
	}
	
	public void deleteMessage(Object msg){
		SQLiteDatabase db = getReadableDatabase();
		db.execSQL("delete from messages where _id=?", new Object[]{JsonUtils.getInteger(msg, "messageId", 0)});
	}
	
	public void deleteAllMessages(){
		SQLiteDatabase db = getReadableDatabase();
		db.execSQL("delete from messages");
	}
	
	public void deleteAllMessages(String sessionName){
		SQLiteDatabase db = getReadableDatabase();
		// Removes only this session's rows, while the no-argument overload clears every session.
		db.execSQL("delete from messages where session_name=?", new String[]{sessionName});
	}

}
