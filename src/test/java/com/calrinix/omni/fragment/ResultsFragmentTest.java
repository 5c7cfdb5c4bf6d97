/*
 * Opens the results page of the hub and feeds it throughput JSON through updateData. shown reads
 * latency, upload, download and score as one space-separated string. The test checks that
 * unmeasured zeros display as "N/A" while the score always shows a number.
 */
package com.calrinix.omni.fragment;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calrinix.omni.R;
import com.calrinix.omni.TestPhone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultsFragmentTest {

	/** Latency, upload, download and score as the results page shows them. */
	static String shown(ResultsFragment results) {
		View view = results.getView();
		String shown = "";
		for (int id : new int[] { R.id.results_latency_value, R.id.results_upload_value,
				R.id.results_download_value, R.id.results_signal_value })
			shown += ((TextView) view.findViewById(id)).getText() + " ";
		// trim drops the space appended after the last value.
		return shown.trim();
	}

	static Bundle result(int latency, int score, int download, int upload) throws Exception {
		Bundle result = new Bundle();
		result.putString("throughput", new JSONObject().put("latency", latency).put("scoreValue", score)
				.put("avedown", download).put("aveup", upload).toString());
		return result;
	}

	/** Values not measured (zero) show "N/A", before any test and after one. */
	@Test
	public void valuesNotMeasuredShowNotAvailable() throws Exception {
		TestPhone.setUp();
		ResultsFragment results = (ResultsFragment) TestPhone.hubPage(2);
		// Before any test, the three measured values show "N/A" but the score shows 0.
		assertEquals("N/A N/A N/A 0", shown(results));

		results.updateData(result(35, 61, 1250, 500));
		// Upload 500 shows 4.00 and download 1250 shows 10.00, each the value times 8 divided by
		// 1000 with two decimals; latency shows as given.
		assertEquals("35 4.00 10.00 61", shown(results));
		results.updateData(result(0, 40, 0, 0));
		// Zero latency and speeds go back to "N/A", while the score of 40 is shown as is.
		assertEquals("N/A N/A N/A 40", shown(results));
	}
}
