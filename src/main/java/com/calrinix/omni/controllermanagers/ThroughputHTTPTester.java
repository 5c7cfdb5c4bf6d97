/*
 * Measures network quality in three phases on a background thread: latency from pinging
 * google.com, download speed from streaming the URL passed to execute, and upload speed from
 * posting up to 1 MiB of the downloaded bytes as a multipart form over a raw socket on port 80.
 * doInBackground reports each phase through publishProgress as string triples of amount,
 * nanoseconds and phase name. onProgressUpdate forwards every triple to the ResultListener and
 * folds the byte and time pairs into speed samples through the shared totalbytes and deltatime
 * accumulators. onPostExecute averages those samples, reports them, then drops the context and
 * listener.
 */
package com.calrinix.omni.controllermanagers;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.calrinix.omni.ResultListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ThroughputHTTPTester extends AsyncTask<String, String, String> {
	
	
	private final static String TAG = "ThroughputHTTPTestDownload";
	private static final String newLine = "\r\n";

	/**
	 * Separates the multipart parts; the same value is announced in the Content-Type header and
	 * used by writeContent and the closing delimiter.
	 */
	private final static String boundary = "-----------------------******";
	/**
	 * Upper bound on each chunk written to the socket during upload.
	 */
	private final static int maxBufferSize = 1024 * 4; //4k bytes size
	
	private Context context;
	/**
	 * Receives progress updates and the final results
	 * */
	ResultListener resultslistener;

	
	/**
	 * Format template: the first %s takes the host name and the second the total body length
	 * computed as streamLength.
	 */
	private final static String header = "POST / HTTP/1.1\n" +
			"Host: %s\n" +
			"User-Agent: Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.10) Gecko/20071115 Firefox/2.0.0.10\n" +
			"Accept: text/xml,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5\n" +
			"Accept-Language: en-us,en;q=0.5\n" +
			"Accept-Encoding: gzip,deflate\n" +
			"Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\n" +
			"Keep-Alive: 300\n" +
			"Connection: keep-alive\n" +
			"Content-Type: multipart/form-data; boundary="+boundary+"\n" +
			"Content-Length: %s\n\n";
	
	/**
	 * totalbytes and deltatime accumulate across progress updates on the UI thread until more than
	 * 250 ms has gathered; they are not cleared between the download and upload phases, so
	 * leftover download totals feed the first upload sample.
	 */
	private long totalbytes = 0;
	private double deltatime = 0;
	/**
	 * Speed samples in kilobytes per second, averaged in onPostExecute.
	 */
	Vector<Double> downloadspeeds = new Vector<Double>();
	Vector<Double> uploadspeeds = new Vector<Double>();
	private boolean skipThroughput;
	/**
	 * Capacity of the download buffer; the memorize thresholds are fractions of it.
	 */
	private int byteArraySize;
	private boolean isLTE;
	
	
	
	/**
	 * Throws IllegalArgumentException for a null context; the listener and flags are stored as
	 * given.
	 */
	public ThroughputHTTPTester(Context context, Location loc,
			ResultListener resultslistener, boolean usingLTE, boolean skipThroughput) {
		super();
		
		if (context == null)
			throw new IllegalArgumentException("context == null");
		
		this.context = context;
		this.resultslistener = resultslistener;
		this.skipThroughput = skipThroughput;
		this.isLTE = usingLTE;
		this.byteArraySize = 4 * 1000 * 1000; //4 megabytes

		Log.d(TAG,"ThroughputHTTPTest()");
		
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	/**
	 * Runs a shell command, optionally through su, and returns its output
	 * */
	public static String executeCmd(String cmd, boolean sudo){
        // Reads the process's standard output to EOF, appending "\n" per line; any exception
        // yields an empty string. With sudo the command runs as su -c cmd.
        try {
 
            Process p;
            if(!sudo)
                p= Runtime.getRuntime().exec(cmd);
            else{
                p= Runtime.getRuntime().exec(new String[]{"su","-c",cmd});
            }
 
           BufferedReader reader = new BufferedReader(
                    new InputStreamReader(p.getInputStream()));

            String line = "";
            String output = "";
			while ((line = reader.readLine())!= null) {
				output = output + line + "\n";
			}

            p.destroy();
            return output;
        } catch (Exception e) {
			e.printStackTrace();
        }
       return "";
    }
	
	@Override
	protected String doInBackground(String... f_url) {
		
	
		
		
		Log.d(TAG, "doInBackground()");
		
		
		// Twenty pings 10 ms apart; output shorter than 150 characters reruns with five pings one
		// second apart.
		String pingresults = executeCmd("ping -c 20 -i 0.01 google.com", false);
		Log.d(TAG, pingresults);
		
		if(pingresults.length() < 150) {
			pingresults = executeCmd("ping -c 5 -i 1 google.com", false);
			Log.d(TAG, pingresults);
		}
		
		
		int startindex = 0;
		int endindex = 0;
		Vector<Double> pingspeeds = new Vector<Double>(); 
		
		while(true) {

			// Scans forward from one past the last match; the value is the text between "time="
			// and the following "ms", e.g. "time=12.3 ms" gives "12.3 ", which Double.valueOf
			// accepts with its trailing space.
			startindex = pingresults.indexOf("time=", startindex + 1);
			endindex = pingresults.indexOf("ms", startindex);
			
			if((startindex > (pingresults.length()-5)) || (startindex == -1))
				break;
			
			Double pingspeed = Double.valueOf( pingresults.substring(startindex+5, endindex) );
			pingspeeds.add(pingspeed);
			Log.d(TAG, "ping: " + pingspeed);
			
			
		}

		int lengthofvector = pingspeeds.size();
		
		double average = 0;
		double peak = 0;
		//the first two samples are skipped
		for(int i=2; i<lengthofvector; i++) {
			// Each of the samples from index 2 on is divided by n-2, so with 20 samples the mean
			// covers 18; with two or fewer samples the loop never runs and average stays 0.
			average += (pingspeeds.elementAt(i) / (lengthofvector - 2));
			
			if (pingspeeds.elementAt(i) > peak)
				peak = pingspeeds.elementAt(i);
		}
		

		// Latency is reported truncated to whole milliseconds; onProgressUpdate skips "latency"
		// entries when building speed samples.
		publishProgress(new String[]{""+(int)average, "0" , "latency"});

      
		
		
		// Stops after latency; onPostExecute then reports the skip and still calls onTestsFinished
		// with zero speeds.
		if(skipThroughput)
			return "throughputskipped";
		
		
		URLConnection conection;
		InputStream input;
		byte[] memorybuffer = null;
        
		ByteArrayOutputStream outbytes = new ByteArrayOutputStream(byteArraySize);//in-memory buffer for the downloaded data
		boolean memoryFilled = false;
		
		outbytes.reset();
		
		
		try {
            
       	 	URL url = new URL(f_url[0]);
			conection = url.openConnection();
			conection.connect();
			
			
			
			// getting file length
			int lenghtOfFile = conection.getContentLength();
			Log.d(TAG, "download file legth: "+lenghtOfFile);

			
    		// input stream to read file - with 256k buffer
    		input = new BufferedInputStream(url.openStream(), 256 * 1024); 

        	Log.d(TAG, "doInBackground, filepath: " +Environment.getExternalStorageDirectory() + "/downloadedfile.bin");
    		
    		
			// Reads in 32 KB chunks; each chunk is also appended to outbytes so part of the
			// download can be reused as upload payload.
			int dataBufferSize = 1024 * 32;
    		byte data[] = new byte[dataBufferSize];

    		long total = 0;
    		int totalBytes = 0;
    		int count = 0;

    		double nanotime;
    		
    		double lasttime = System.nanoTime();
    		

    		// The first chunk is read before the loop so the loop condition can test count.
    		count = input.read(data,0, dataBufferSize);
    		if (count > 0)
    			outbytes.write(data, 0, count);
			

    		int fileSizeToMemorize;
    		while ((count > 0)) 
    		{
    			total += count;
    			totalBytes += count;
    			
				//time difference is in nanoseconds
				nanotime = System.nanoTime() - lasttime;
				//a zero time difference is skipped to avoid dividing by zero
				if(nanotime > 0) {
					lasttime = System.nanoTime();
					// Sends bytes received since the last report and the elapsed nanoseconds;
					// total is cleared only when a report is sent, so bytes carry over otherwise.
					publishProgress(""+total,""+nanotime,"download");
					total = 0;
				}
  			
				// Example: on Wi-Fi the first threshold is 4,000,000/20 = 200,000 bytes; after the
				// first copy, or on LTE, it is 2,000,000 bytes.
				if(!isLTE && !memoryFilled) {//for Wi-Fi the first buffer is filled only to 1/20th of the byte size
					fileSizeToMemorize = byteArraySize/20;
				} else {//otherwise the buffer is filled to half the byte size
					fileSizeToMemorize = byteArraySize/2;
				}
    			
				
    			
    			// Once the threshold is reached the buffer is reset, so outbytes stays near the
    			// threshold plus one chunk however long the download runs.
    			if(totalBytes >= fileSizeToMemorize) {
        			//the first filled buffer is copied and kept as the upload payload
    				if(!memoryFilled) {
						
						
						memorybuffer = new byte[totalBytes];
						// Only the first full buffer is kept; later fills are discarded by the
						// reset below.
						memorybuffer = outbytes.toByteArray();

    					memoryFilled = true;
    				}
    				     				
    				
    				outbytes.reset();
            		totalBytes = 0;
    			}

    			count = input.read(data,0, dataBufferSize);
    			if (count > 0)
    				outbytes.write(data, 0, count);
    		}

            input.close();
            
         } catch (RuntimeException e) {
             Log.e("Error: ", e.getMessage()); 
             // a download that fails takes the task's failure path, with no upload after it
             return "failedLatency";
 		} catch (Exception e) {
             Log.e("Error: ", e.getMessage());  
             return "failedLatency";
 		}
		
		  
		
		final int PORT = 80;
		// When no buffer was kept, memorybuffer takes whatever is still in outbytes, which may be
		// less than the threshold.
		int contentLenth = outbytes.size();
		
		//if no buffer was kept during the download, the remaining data is used
		if(!memoryFilled)
			memorybuffer = outbytes.toByteArray();
		try {
			outbytes.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// ByteArrayInputStream limits the length to the array, so the payload is min(1,048,576,
		// memorybuffer.length) bytes.
		ByteArrayInputStream instream = new ByteArrayInputStream(memorybuffer, 0, 1024*1024);
		// the body carries what instream holds, not what is left in outbytes
		contentLenth = instream.available();
		
		
		final String filename = "1m.bin";
		// Each entry becomes its own form-data part; HashMap gives them no fixed order.
		Map<String, String> params = new HashMap<String, String>();
		params.put("Content-Type" , "application/octet-stream");
		params.put("Filename" , filename);
		
		params.put("key" ,  "upload-bucket/upload/" +  filename);
		params.put("acl" , "public-read");
		params.put("success_action_status" , "201");


		OutputStream writer = null;
		BufferedReader reader = null;
		Socket socket = null;
		try {
			Log.d(TAG, "Progress: 0");
			String fileheader = writeContent(params, filename, "application/octet-stream");
			String bendingboundaryandlastheader = newLine + "--" + boundary + "--" + newLine;
			// Content-Length counts the part headers, the payload and the closing delimiter; all
			// are ASCII, so String length equals byte count.
			long streamLength = fileheader.length() + bendingboundaryandlastheader.length() + contentLenth;
		  
		  	String url = "http://upload-bucket.example";
		    
		  	// Socket needs a bare host name, so the scheme prefix is removed.
		  	if(url.startsWith("http://")) {
		    	url = url.substring("http://".length());
		    }
		    
		    socket = new Socket(url, PORT);
		    socket.setKeepAlive(true);
		    
		    writer = socket.getOutputStream();
		    reader = new BufferedReader(new InputStreamReader(socket.getInputStream()), 4096);

		
		    // Request headers go first, then the form-part headers, then the raw payload, then the
		    // closing boundary.
		    writer.write(String.format(header,url,Long.toString(streamLength)).getBytes());
		    
		    writer.write(fileheader.getBytes());
		    
		    int bytesAvailable = instream.available();

			int bufferSize = Math.min(bytesAvailable, maxBufferSize);
			byte[] buffer = new byte[bufferSize];
		
			int bytesRead = instream.read(buffer, 0, bufferSize);
			long totalBytesWritten = bytesRead;
			
			Log.d(TAG,"Progress: " + 0);
			double lasttime = System.nanoTime();
			double uploadbegintime = System.nanoTime();
			
			double nanosecondsPassedFromLastTimeMeasurement;
			// Each pass reports bytes and elapsed time since the last report, writes the current
			// chunk, then reads the next; read returns -1 at the end, which ends the loop.
			while (bytesRead > 0) {

				nanosecondsPassedFromLastTimeMeasurement = System.nanoTime() - lasttime;
				if(nanosecondsPassedFromLastTimeMeasurement > 0) {
					lasttime = System.nanoTime();
					publishProgress(""+totalBytesWritten,""+nanosecondsPassedFromLastTimeMeasurement,"upload");
					totalBytesWritten = 0;
				}
		    	
		    	writer.write(buffer, 0, bufferSize);

				bytesAvailable = instream.available();

				bufferSize = Math.min(bytesAvailable, maxBufferSize);

				bytesRead = instream.read(buffer, 0, bufferSize);

				totalBytesWritten += bytesRead;
		    }
		 
		    instream.close();
		    
		    // The closing boundary ends with "--" to mark the last part.
		    writer.write(bendingboundaryandlastheader.getBytes());
		    Log.d(TAG, bendingboundaryandlastheader);
		    
		    writer.flush();
		}
		catch (RuntimeException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
		    e.printStackTrace();
		}
		finally {
			if (writer != null)
				try {
					writer.close();
				} catch (Exception e) {
				}
			if (reader != null)
				try {
					reader.close();
				} catch (Exception e) {
				}
			if (socket != null)
				try {
					socket.close();
				} catch (Exception e) {
				}
		}
		System.gc();
        Runtime.getRuntime().gc();
        
         
        return "Finished";

	}
	
	
	
	
	/**
	 * Forwards progress and accumulates download and upload speed samples
	 * */
	@Override
	protected void onProgressUpdate(String... txt)
	{
		resultslistener.onResultsReady(txt);

		// Only download and upload triples carry byte counts; latency triples are passed to the
		// listener and go no further.
		if(txt.length != 0 && !txt[2].contains("latency")){

			long totalbytes_asynch = Long.parseLong(txt[0]);
			double deltatime_asynch = Double.parseDouble(txt[1]);

			totalbytes = totalbytes + totalbytes_asynch;
			deltatime = deltatime + deltatime_asynch;

			//a speed sample is taken once more than 250 ms have accumulated
			if(deltatime > 250000000) {
				// Bytes per nanosecond times 1,000,000 gives kilobytes per second: 1,000,000 bytes
				// over 500,000,000 ns gives 2000.
				double speed = (1000000L * totalbytes / deltatime);

				if(txt[2].contains("upload"))
					uploadspeeds.add(speed); 
				if(txt[2].contains("download"))
					downloadspeeds.add(speed);

				totalbytes = 0;
				deltatime = 0;
			}
		}
	}
		
	/**
	 * After completing background task
	 * **/
	@Override
	protected void onPostExecute(String file_url) {
		
		// A failed or skipped run still falls through to compute averages and call
		// onTestsFinished.
		if(("failedLatency").equalsIgnoreCase(file_url)) {
			resultslistener.onFailedLatencyTest();
		}

		if(("throughputskipped").equalsIgnoreCase(file_url)) {
			resultslistener.onTestsFinishedThroughputSkipped();
		}
	
		
		
		int lengthofvector = downloadspeeds.size();
		
		double averagedownloadSpeed = 0;
		double peakdonwnload = 0;
		for(int i=0; i<lengthofvector; i++) {
			// Each sample is divided by the count before summing, giving the mean; empty vectors
			// yield 0 average and 0 peak.
			averagedownloadSpeed += (downloadspeeds.elementAt(i) / lengthofvector);
			
			if (downloadspeeds.elementAt(i) > peakdonwnload) {
				peakdonwnload = downloadspeeds.elementAt(i);
			}
		}
		
		
		
		
		double averageuploadSpeed = 0;
		double peakupload = 0;
		lengthofvector = uploadspeeds.size();
		for(int i=0; i<lengthofvector; i++) {
			averageuploadSpeed += (uploadspeeds.elementAt(i) / lengthofvector);
			
			if (uploadspeeds.elementAt(i) > peakupload) {
				peakupload = uploadspeeds.elementAt(i);
			}
		}
		
		Log.d(TAG, "uploadspeed: " + averageuploadSpeed + " peak: " + peakupload);
		Log.d(TAG, "downloadspeed: " + averagedownloadSpeed + " peak: " + peakdonwnload);
		
			
		resultslistener.onTestsFinished(averageuploadSpeed, peakupload, averagedownloadSpeed, peakdonwnload, isLTE);
			
		
			
		
		// Cleared so the finished task holds no reference to the caller's context or listener.
		context = null;
		resultslistener = null;
	}
 
	/**
	 * Builds one form-data part per parameter and then the header of the file part, ending with a
	 * blank line so raw payload bytes can follow directly.
	 */
	private static String writeContent(Map<String, String> params, String fileName, String contentType) {
		StringBuffer buf = new StringBuffer();
		Set<String> keys = params.keySet();
		for (String key : keys) {
			String val = params.get(key);
			buf.append("--").append(boundary).append(newLine);
			buf.append("Content-Disposition: form-data; name=\"").append(key).append("\"").append(newLine).append(newLine)
					.append(val).append(newLine);
		}
		buf.append("--").append(boundary).append(newLine);
		// The file part is always named "file"; its content type comes from the caller.
		buf.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(fileName).append("\"").append(newLine);
		buf.append("Content-Type: ").append(contentType).append(newLine).append(newLine);
		return buf.toString();
	}
 
}
