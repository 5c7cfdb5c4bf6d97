/*
 * Checks how ThroughputHTTPTester turns progress reports into speed samples and final results,
 * calling onProgressUpdate and onPostExecute directly so no network is needed. Recorder turns each
 * listener callback into a string, so a whole run can be compared as one list. One test runs the
 * real background work against a URL that AppServer refuses, and checks the failure path.
 */
package com.calrinix.omni.controllermanagers;

import static com.calrinix.omni.TestPhone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrinix.omni.ResultListener;
import com.calrinix.omni.TestPhone;
import com.calrinix.omni.server.AppServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The speed test's sampling and results, fed the reports its background work publishes. */
@RunWith(RobolectricTestRunner.class)
public class ThroughputHTTPTesterTest {

	/** Writes down each call, with the results' average and peak speeds. */
	static class Recorder extends ResultListener {
		final List<String> calls = new ArrayList<>();

		@Override
		public void onResultsReady(String... progress) {
			// progress[2] is the kind of report, such as "download" or "latency".
			calls.add("report " + progress[2]);
		}

		@Override
		public void onFailedLatencyTest() {
			calls.add("failed latency");
		}

		@Override
		public void onTestsFinishedThroughputSkipped() {
			calls.add("skipped");
		}

		@Override
		public void onTestsFinished(double averageUpload, double peakUpload, double averageDownload,
				double peakDownload, boolean usingLTE) {
			calls.add(String.format(Locale.ROOT, "finished up %.1f/%.1f down %.1f/%.1f lte %b",
					averageUpload, peakUpload, averageDownload, peakDownload, usingLTE));
		}
	}

	@Test
	public void speedSamplesAreTakenPer250MsAndAveragedAndPeakedPerKind() {
		Recorder recorder = new Recorder();
		// The fourth argument true is what shows up as "lte true" in the finished call.
		ThroughputHTTPTester tester = new ThroughputHTTPTester(app(), null, recorder, true, false);
		// bytes, nanoseconds, kind; a sample is bytes per ms over more than 250 ms gathered
		tester.onProgressUpdate("100000", "200000000", "download");	// 200 ms: no sample yet
		tester.onProgressUpdate("200000", "100000000", "download");	// 300000 B / 300 ms: 1000
		tester.onProgressUpdate("750000", "250000000", "download");	// exactly 250 ms: no sample yet
		tester.onProgressUpdate("0", "250000000", "download");	// 750000 B / 500 ms: 1500
		tester.onProgressUpdate("400000", "250000000", "upload");	// no sample yet
		tester.onProgressUpdate("200000", "50000000", "upload");	// 600000 B / 300 ms: 2000
		// Download samples 1000 and 1500 give average 1250 and peak 1500; the single upload
		// sample, 2000, is both average and peak.
		tester.onPostExecute("Finished");

		// Six progress reports plus the finished call make seven.
		assertEquals(7, recorder.calls.size());
		assertEquals("report download", recorder.calls.get(0));
		assertEquals("finished up 2000.0/2000.0 down 1250.0/1500.0 lte true", recorder.calls.get(6));
	}

	/** A download that the file host refuses ends in the failure callback, not a finished test. */
	@Test
	public void failedDownloadIsReportedAsAFailure() throws Exception {
		AppServer.start();
		Recorder recorder = new Recorder();
		new ThroughputHTTPTester(app(), null, recorder, false, false).execute("http://throughput-files.example/missing");
		assertTrue(TestPhone.waitFor(20, () -> recorder.calls.toString().contains("finished")));
		// Expected order: the latency report, the failure callback, then a finish with every speed
		// zero.
		assertEquals("[report latency, failed latency, finished up 0.0/0.0 down 0.0/0.0 lte false]", recorder.calls.toString());
	}

	@Test
	public void skippedThroughputReportsTheSkipThenZeros() {
		Recorder recorder = new Recorder();
		ThroughputHTTPTester tester = new ThroughputHTTPTester(app(), null, recorder, false, true);
		// A latency report of 12 over zero nanoseconds; only the "report latency" call appears
		// from it.
		tester.onProgressUpdate("12", "0", "latency");
		tester.onPostExecute("throughputskipped");

		// The skip callback comes before the finish, and the finish carries zeros because no
		// sample was taken.
		assertEquals("[report latency, skipped, finished up 0.0/0.0 down 0.0/0.0 lte false]", recorder.calls.toString());
	}
}
