package com.calrinix.omni.controllermanagers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.calrinix.omni.model.SignalScanRecord;
import com.calrinix.omni.utils.ScanningRejectedExecutionHandeler;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs database work on its own pool and sends unsent scans in batches of at most five, one fetch
 * cycle at a time.
 */
@SuppressLint("NewApi")
public class DatabaseManager {
	private final String TAG = "DatabaseManager";
	
	private final Context context;
	private DatabaseHandler dbh;
	private NetManager nm;
	private ThreadPoolExecutor mExecutor;
	
	/**
	 * Gate for the fetch-and-send cycle: set when a fetch starts, cleared by a finished insert (not
	 * while a fetch runs) or a null fetch result.
	 */
	private boolean hasSentUnsentToServer = false;
	private boolean isFetching = false;
	
	
	public DatabaseManager(Context context) {
		if (context == null) throw new IllegalArgumentException("context == null");
		
		this.context = context;
		this.dbh = new DatabaseHandler(context);
		this.nm = new NetManager();
		
		//Create a one queue central executor
		BlockingQueue<Runnable> worksQueue;		  // Queue of Runnable for ThreadPoolExecutor
		RejectedExecutionHandler executionHandler;
	    final int CORE_POOL_SIZE = 8;
	    final int KEEP_ALIVE_SECONDS = 3;

	    // Instantiates the queue of Runnable
	    worksQueue = new ArrayBlockingQueue<Runnable>(CORE_POOL_SIZE + 4);

	    executionHandler = new ScanningRejectedExecutionHandeler();
	    
	    mExecutor = new ThreadPoolExecutor(
	            CORE_POOL_SIZE, CORE_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
	            worksQueue,executionHandler);
	    // Lets even the core threads exit after 3 idle seconds, so the pool holds no threads
	    // between bursts.
	    mExecutor.allowCoreThreadTimeOut(true);
	    
	    //trigger database initialization in background
		AsyncTask<Object, Void, Integer> mCacheDatabase = new CacheDatabase();
		// executeOnExecutor exists only from Honeycomb; older devices fall back to AsyncTask's own
		// executor.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mCacheDatabase.executeOnExecutor(mExecutor, new Object());
		} else {
			mCacheDatabase.execute(new Object());
		}

	}
	
	private class CacheDatabase extends AsyncTask<Object, Void, Integer> {

		@Override
		protected void onPostExecute(Integer result) {
			//nothing to do here
		}

		/**
		 * Opening once off the main thread runs onCreate or onUpgrade ahead of the first real read
		 * or write. The database stays open: the fetch that may run beside this uses the same
		 * connection.
		 */
		@Override
		protected Integer doInBackground(Object... params) {
			dbh.getWritableDatabase();
			return 1;
		}
		
	}

	public void addSignalScanToDB(SignalScanRecord scan){
		
		//Don't wait for a current iteration to complete, do our insert concurrently with others
		
	    AsyncTask<SignalScanRecord, Void, Integer> mAddSignalScanRecordToDatabase = new AddSignalScanRecordToDatabase();
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mAddSignalScanRecordToDatabase.executeOnExecutor(mExecutor, scan);
		} else {
			mAddSignalScanRecordToDatabase.execute(scan);
		}
	    
	}
	
	private class AddSignalScanRecordToDatabase extends AsyncTask<SignalScanRecord, Void, Integer> {

		@Override
		protected Integer doInBackground(SignalScanRecord... params) {
			dbh.addSignalScanRecord(params[0],false);
			return 1;
		}
		@Override
		protected void onPostExecute(Integer result) {
			// A new record may be unsent, so the next call may fetch again; a running fetch keeps it shut.
			if (!isFetching)
				hasSentUnsentToServer = false;
		}
		
	}
	
	public void getAndSendUnsentSignalScansFromDB(){	
		// Skips the call while a cycle is in progress or after one found records; only the resets
		// reopen it.
		if(!hasSentUnsentToServer){
			hasSentUnsentToServer = true;
			isFetching = true;
			AsyncTask<Boolean, Void, Integer> mGetSignalScanRecords = new GetSignalScanRecords();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mGetSignalScanRecords.executeOnExecutor(mExecutor, (Boolean) null);
			} else {
				mGetSignalScanRecords.execute((Boolean) null);
			}
		}
	}
	
	public void setSignalScanRecordToSent(long timestamp){	  
		AsyncTask<Long, Void, Integer> mSetSignalScanRecordsToSent = new SetSignalScanRecordsToSent();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mSetSignalScanRecordsToSent.executeOnExecutor(mExecutor, timestamp);
		} else {
			mSetSignalScanRecordsToSent.execute(timestamp);
		}
	}
	
	private class SetSignalScanRecordsToSent extends AsyncTask<Long, Void, Integer>{

		@Override
		protected Integer doInBackground(Long... params) {
			dbh.setSignalScanRecordToSent(params[0]);
			return 1;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Tries the next batch; this goes ahead only if the flag was cleared in the meantime.
			getAndSendUnsentSignalScansFromDB();
		}
	}
	
	private class GetSignalScanRecords extends AsyncTask<Boolean, Void, Integer> {

		private SignalScanRecord[] signalrecords;
		
		@Override
		protected void onPostExecute(Integer result) {
			int recordsToSend = 5;
			isFetching = false;
			
			// An empty array keeps the flag set, so fetching stops until a new scan is inserted.
			if(signalrecords == null){
				hasSentUnsentToServer = false;
			}else{
				// At most five per cycle; with 12 unsent records, 5 go now and the rest wait for a
				// later cycle.
				if(signalrecords.length < recordsToSend) recordsToSend = signalrecords.length;
				
				for(int i = 0; i < recordsToSend ; i++){
										
					nm.dispatchSignalTestRecord(signalrecords[i], context, true);
				}
			}
		
		}

		@Override
		protected Integer doInBackground(Boolean... params) {
			signalrecords = dbh.getUnsentSignalScanRecords();
			
			return 1;
		}
		
	}
	
	
}
