/*
 * Abstract callbacks that a throughput run reports to; none has a body, so every subclass must
 * implement all four.
 */
package com.calrinix.omni;

/**
 * Receives the progress reports and the final results of a ThroughputHTTPTester run.
 */
public abstract class ResultListener {

	/**
	 * A report of value, elapsed nanoseconds and kind ("latency", "download" or "upload").
	 */
	public abstract void onResultsReady(String... progress);

	public abstract void onFailedLatencyTest();

	/**
	 * The test was skipped for the data limit; only the latency was measured.
	 */
	public abstract void onTestsFinishedThroughputSkipped();

	/**
	 * Ends a full run with the average and peak speeds for each direction and the usingLTE flag.
	 */
	public abstract void onTestsFinished(double averageUploadSpeed, double peakUploadSpeed,
			double averageDownloadSpeed, double peakDownloadSpeed, boolean usingLTE);
}
