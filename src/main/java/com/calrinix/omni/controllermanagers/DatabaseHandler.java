/*
 * Stores each signal scan as a row in a local SQLite table, with a flag for whether it has been
 * sent. The helper builds the table on first open and drops and rebuilds it when the version
 * changes, so stored rows are lost then. Writes open the shared connection under a class-wide lock
 * and pair acquireReference with close. The read methods return unsent rows older than two minutes
 * and take values by column index, so they depend on the column order set in onCreate.
 */
package com.calrinix.omni.controllermanagers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.calrinix.omni.model.SignalScanRecord;

import java.util.ArrayList;
import java.util.Date;

public class DatabaseHandler extends SQLiteOpenHelper {
	
	/**
	 * Raising this number makes onUpgrade run on existing installs, which drops the table and
	 * every stored row.
	 */
	private static final int DATABASE_VERSION = 4;
	private static final String DATABASE_NAME = "localStorageManager";
	private static final String TABLE_NAME_SIGNAL = "SignalTest";
	private static final String KEY_ID_SIGNAL = "id";
	private static final String KEY_RSSI_SIGNAL = "rssiValue";
	private static final String KEY_RSRQ_SIGNAL = "rsrqValue";
	private static final String KEY_RSRP_SIGNAL = "rsrpValue";
	private static final String KEY_CQI_SIGNAL = "cqiValue";
	private static final String KEY_SNR_SIGNAL = "snrValue";
	private static final String KEY_ECIO_SIGNAL = "ecioValue";
	private static final String KEY_ERRORRATE_SIGNAL = "errorRate";
	private static final String KEY_CID_SIGNAL = "cid";
	private static final String KEY_LAC_SIGNAL = "lac";
	private static final String KEY_MCC_SIGNAL = "mcc";
	private static final String KEY_MNC_SIGNAL = "mnc";
	private static final String KEY_NETWORKTYPE_SIGNAL = "networkType";
	private static final String KEY_CELLPADDING_SIGNAL = "cellPadding";
	private static final String KEY_ANDROIDVERSION_SIGNAL = "androidVersion";
	private static final String KEY_CARRIER_SIGNAL = "carrier";
	private static final String KEY_PHONETYPE_SIGNAL = "phonetype";
	private static final String KEY_LONG_SIGNAL = "longitude";
	private static final String KEY_LAT_SIGNAL = "latitude";
	/**
	 * The stored column named accuracy receives getAltitude and the one named altitude receives
	 * getAccuracy; the index-based reads below follow this same placement.
	 */
	private static final String KEY_ALT_SIGNAL = "accuracy";
	private static final String KEY_GPSACCURACY_SIGNAL = "altitude";
	private static final String KEY_TIMESTAMP_SIGNAL = "timestamp";
	private static final String KEY_SENT_SIGNAL = "sent";
	
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Each DatabaseManager has a handler of its own; opening under one lock keeps two of them from
	 * both running onCreate on a new database, where the second would fail.
	 */
	@Override
	public SQLiteDatabase getWritableDatabase() {
		synchronized (DatabaseHandler.class) {
			return super.getWritableDatabase();
		}
	}

	/**
	 * Takes the same class-wide lock as getWritableDatabase, so a read open cannot run onCreate
	 * alongside a write open.
	 */
	@Override
	public SQLiteDatabase getReadableDatabase() {
		synchronized (DatabaseHandler.class) {
			return super.getReadableDatabase();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("DatabaseHandler", "Entering onCreate");

		SignalScanRecord.class.getDeclaredFields();
		
		// INTEGER PRIMARY KEY makes id the SQLite rowid, so it is assigned on insert;
		// addSignalScanRecord never supplies it.
		String CREATE_SIGNAL_TABLE = "CREATE TABLE " + TABLE_NAME_SIGNAL + "("
				+ KEY_ID_SIGNAL + " INTEGER PRIMARY KEY";

		/*
		 * Insert all of our fields into the table definition
		 */
		CREATE_SIGNAL_TABLE += ", " + KEY_RSSI_SIGNAL + " TEXT";
		CREATE_SIGNAL_TABLE += ", " + KEY_RSRQ_SIGNAL + " TEXT";
		CREATE_SIGNAL_TABLE += ", " + KEY_RSRP_SIGNAL + " TEXT";
		CREATE_SIGNAL_TABLE += ", " + KEY_CQI_SIGNAL + " TEXT";
		CREATE_SIGNAL_TABLE += ", " + KEY_SNR_SIGNAL + " TEXT";
		CREATE_SIGNAL_TABLE += ", " + KEY_ECIO_SIGNAL + " TEXT";
		CREATE_SIGNAL_TABLE += ", " + KEY_ERRORRATE_SIGNAL + " TEXT";
		CREATE_SIGNAL_TABLE += ", " + KEY_CID_SIGNAL + " TEXT";
		CREATE_SIGNAL_TABLE += ", " + KEY_LAC_SIGNAL + " TEXT";
		CREATE_SIGNAL_TABLE += ", " + KEY_MCC_SIGNAL + " TEXT";
		CREATE_SIGNAL_TABLE += ", " + KEY_MNC_SIGNAL + " TEXT";
		CREATE_SIGNAL_TABLE += ", " + KEY_NETWORKTYPE_SIGNAL + " TEXT";
		CREATE_SIGNAL_TABLE += ", " + KEY_CELLPADDING_SIGNAL + " TEXT";
		CREATE_SIGNAL_TABLE += ", " + KEY_ANDROIDVERSION_SIGNAL + " TEXT";
		CREATE_SIGNAL_TABLE += ", " + KEY_CARRIER_SIGNAL + " TEXT";
		CREATE_SIGNAL_TABLE += ", " + KEY_PHONETYPE_SIGNAL + " TEXT";
		CREATE_SIGNAL_TABLE += ", " + KEY_LONG_SIGNAL + " TEXT";
		CREATE_SIGNAL_TABLE += ", " + KEY_LAT_SIGNAL + " TEXT";
		CREATE_SIGNAL_TABLE += ", " + KEY_ALT_SIGNAL + " TEXT";
		CREATE_SIGNAL_TABLE += ", " + KEY_GPSACCURACY_SIGNAL + " TEXT";
		CREATE_SIGNAL_TABLE += ", " + KEY_TIMESTAMP_SIGNAL + " TEXT";
		CREATE_SIGNAL_TABLE += ", " + KEY_SENT_SIGNAL + " TEXT";
		// With id at index 0, the columns above sit at cursor indices 1 to 22, for example
		// longitude 17, latitude 18, timestamp 21 and sent 22; adding or moving a column shifts
		// every index the read methods use.
		CREATE_SIGNAL_TABLE += ")";

		db.execSQL(CREATE_SIGNAL_TABLE);
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs for any old version, with no migration of rows.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_SIGNAL);
		
		/*	Create tables again	*/
		onCreate(db);
	}
	
	public void addSignalScanRecord(SignalScanRecord scan, boolean sent) {		
		//Open Database for writing (add)
		SQLiteDatabase db = this.getWritableDatabase();
		// The extra reference balances the close() below, as in setSignalScanRecordToSent.
		db.acquireReference();
		
		Log.d("DatabaseHandler","scan.rssi: "+scan.getRssiValue());
		
		ContentValues values = new ContentValues();
		/*
		 * Add each field to the insert statement
		 */
		values.put(KEY_RSSI_SIGNAL, scan.getRssiValue());
		values.put(KEY_RSRQ_SIGNAL, scan.getRsrqValue());
		values.put(KEY_RSRP_SIGNAL, scan.getRsrpValue());
		values.put(KEY_CQI_SIGNAL, scan.getCqiValue());
		values.put(KEY_SNR_SIGNAL, scan.getSnrValue());
		values.put(KEY_ECIO_SIGNAL, scan.getEcioValue());
		values.put(KEY_ERRORRATE_SIGNAL, scan.getErrorRate());
		values.put(KEY_CID_SIGNAL, scan.getCid());
		values.put(KEY_LAC_SIGNAL, scan.getLac());
		values.put(KEY_MCC_SIGNAL, scan.getMcc());
		values.put(KEY_MNC_SIGNAL, scan.getMnc());
		values.put(KEY_NETWORKTYPE_SIGNAL, scan.getNetworkType());
		values.put(KEY_CELLPADDING_SIGNAL, scan.getCellPadding());
		values.put(KEY_ANDROIDVERSION_SIGNAL, scan.getAndroidVersion());
		values.put(KEY_CARRIER_SIGNAL, scan.getCarrier());
		values.put(KEY_PHONETYPE_SIGNAL, scan.getPhonetype());
		values.put(KEY_LONG_SIGNAL, scan.getLongitude());
		values.put(KEY_LAT_SIGNAL, scan.getLatitude());
		values.put(KEY_ALT_SIGNAL, scan.getAltitude());
		values.put(KEY_GPSACCURACY_SIGNAL, scan.getAccuracy());
		values.put(KEY_TIMESTAMP_SIGNAL, scan.getTimestamp());
		// Stored from a boolean; the unsent filter counts a row as sent only when this column
		// reads back as 1.
		values.put(KEY_SENT_SIGNAL, sent);
	
		
		try{
			// SQLiteDatabase.insert reports a failed insert by returning -1 rather than throwing,
			// so a failure shows only in this log line.
			long rowId = db.insert(TABLE_NAME_SIGNAL, null, values);
			Log.d("DatabaseHandler","record added to db: "+rowId);
		}catch(IllegalStateException ex){
			ex.printStackTrace();
		}
		
		//Release this task's reference; the shared connection stays open for the others
		db.close();
	}

	
	/**
	 * The id must exist: the reads below assume moveToFirst landed on a row and take values by
	 * index from it.
	 */
	private SignalScanRecord getSignalScanRecord(int id){
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.query(TABLE_NAME_SIGNAL, null, KEY_ID_SIGNAL+"=?",
				new String[] { String.valueOf(id)}, null, null, null, null);
		
		SignalScanRecord record = null;
		
		if (cursor != null) {
			cursor.moveToFirst();
			
			// Touches column names 1 to 17, so the query must return at least 18 columns.
			Log.d("databaseHandler", "Cursor values: "+cursor.getCount()+cursor.getColumnCount()+cursor.getColumnNames()[1]+" : "+cursor.getColumnNames()[2]+" : "+cursor.getColumnNames()[3]+" : "+cursor.getColumnNames()[4]+" : "+cursor.getColumnNames()[5]+" : "+cursor.getColumnNames()[6]+" : "+cursor.getColumnNames()[7]+" : "+cursor.getColumnNames()[8]+" : "+cursor.getColumnNames()[9]+" : "+cursor.getColumnNames()[10]+" : "+cursor.getColumnNames()[11]+" : "+cursor.getColumnNames()[12]+" : "+cursor.getColumnNames()[13]+" : "+cursor.getColumnNames()[14]+" : "+cursor.getColumnNames()[15]+" : "+cursor.getColumnNames()[16]+" : "+cursor.getColumnNames()[17]);
		
		// Columns 1 to 13 are read as ints and 14 to 16 (androidVersion, carrier, phonetype) as
		// strings, with an empty string for the last constructor argument.
		record = new SignalScanRecord(cursor.getInt(1),cursor.getInt(2),cursor.getInt(3),cursor.getInt(4),cursor
				.getInt(5), cursor.getInt(6),cursor.getInt(7),cursor.getInt(8),cursor.getInt(9),cursor.getInt(10),cursor.getInt(11),cursor.getInt(12),cursor.getInt(13),cursor.getString(14),cursor.getString(15),cursor.getString(16), "");
		
		// Passes latitude (18), longitude (17), the float at index 20 and the double at index 19,
		// in that order.
		record.setGPSLocation(cursor.getDouble(18), cursor.getDouble(17), cursor.getFloat(20), cursor.getDouble(19));
		record.setTimestamp(cursor.getLong(21));
		cursor.close();
		
		}
		return record;
	}
	
	/**
	 * Matches on the text form of the timestamp, so every row sharing that timestamp is marked
	 * sent.
	 */
	public void setSignalScanRecordToSent(long timestamp){
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_SENT_SIGNAL, true);
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.acquireReference();
		// The sent column is set from a boolean here too, so it reads back as 1 in the unsent
		// filter.
		db.update(TABLE_NAME_SIGNAL, contentValues, KEY_TIMESTAMP_SIGNAL+"=?", new String[] {String.valueOf(timestamp)});
		db.close();
	}
	
	public SignalScanRecord[] getUnsentSignalScanRecords() {
		
		SignalScanRecord[] records = null;
		
		//Open the Database for reading (get)
		SQLiteDatabase db = this.getReadableDatabase();
		
		// When the connection is not open, nothing is queried and the method returns null; callers
		// must handle null as well as an empty array.
		if(db.isOpen()){
			
			// Reads the whole table; the sent and age filters are applied in Java below.
			Cursor cursor = db.query(TABLE_NAME_SIGNAL, null,
					null, null, null, null, null, null);
			
			if (cursor != null && db.isOpen()){
				
				// moveToFirst is called inside the log argument and is the only call that
				// positions the cursor on the first row; without it the loop would read from
				// before the first row.
				Log.d("DatabaseManager", "cursor.moveToFirst(): "+cursor.moveToFirst());
				Log.d("DatabaseManager", "cursor.getCount(): "+cursor.getCount());
			}
			//Initialize Signal Record Array arraylist
			ArrayList<SignalScanRecord> results = new ArrayList<SignalScanRecord>();
			
		    if (cursor != null && db.isOpen()) {
		        while (!cursor.isAfterLast()) {
		        	// Timestamps are compared with the current time in milliseconds since the
		        	// epoch.
		        	long deltatime = new Date().getTime() - cursor.getLong(21);
		            // A row qualifies only if it is unsent and more than 120000 ms old: stored at
		            // 10:00:00.000 and read at 10:01:30 gives 90000 and is skipped, while a read
		            // at 10:02:01 gives 121000 and is included.
		            if(cursor.getInt(22) != 1 && deltatime > 2*60*1000){//not sent
		            	SignalScanRecord scan =  new SignalScanRecord(cursor.getInt(1),cursor.getInt(2),cursor.getInt(3),cursor.getInt(4),cursor
		        				.getInt(5), cursor.getInt(6),cursor.getInt(7),cursor.getInt(8),cursor.getInt(9),cursor.getInt(10),cursor.getInt(11),cursor.getInt(12),cursor.getInt(13),cursor.getString(14),cursor.getString(15),cursor.getString(16), "");
		            	
		            	scan.setGPSLocation(cursor.getDouble(18), cursor.getDouble(17), cursor.getFloat(20), cursor.getDouble(19));
		        		scan.setTimestamp(cursor.getLong(21));
		        		
		            	results.add(scan);
		            }
		            // The cursor advances for every row, included or not, so the loop ends once it
		            // passes the last row.
		            cursor.moveToNext();
		        }
		        cursor.close();
		    }
	
		    // Gives an empty array, not null, when no row qualifies or the cursor was null.
		    records = results.toArray(new SignalScanRecord[results.size()]);
		    
		    Log.d("DatabaseManager", "GetSignalScanRecords: "+results.toString());
		}
		return records;
	}
}
