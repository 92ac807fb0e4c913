/*
 * Calls JSONParser against the local stub server that the test case runs. One test reads an object
 * while a horizontal ProgressBar tracks the download; the other checks which exception type each
 * kind of failure throws.
 */
package com.dravoro.sportup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.widget.ProgressBar;

import com.dravoro.sportup.stub.SportUpServer;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class JSONParserTest extends SportUpTestCase {

	private static final String SERVER = "http://localhost:18080/";

	@Test
	public void readsTheObjectAndReportsTheProgress() throws Exception {
		JSONParser parser = new JSONParser();
		ProgressBar bar = new ProgressBar(RuntimeEnvironment.getApplication(), null,
				android.R.attr.progressBarStyleHorizontal);
		// The parser reports percentages from 0 to 100, so a max of 100 lets a completed download
		// read exactly 100.
		bar.setMax(100);
		parser.getProgress(bar);
		assertEquals("Résultats de la Corrida de Noël",
				parser.getJSONFromUrl(SERVER + "actu?NUM=2").getJSONObject("0").getString("TITRE"));
		// 100 means every byte counted by the answer's declared length was read.
		assertEquals(100, bar.getProgress());
	}

	@Test
	public void failsOnABodyThatIsNotJsonOnAnAnswerThatIsNot2xxAndOnNoServer() throws Exception {
		try {
			// An HTML body reaches the JSON parsing step and fails there.
			new JSONParser().getJSONFromUrl(SERVER + "logo.html");
			fail();
		} catch (JSONException expected) {
		}
		try {
			// An unknown path gets a non-2xx answer, which fails as a ClientProtocolException.
			new JSONParser().getJSONFromUrl(SERVER + "nothing");
			fail();
		} catch (ClientProtocolException expected) {
		}
		// With the server stopped the connection itself fails.
		SportUpServer.stop();
		try {
			new JSONParser().getJSONFromUrl(SERVER + "actus");
			fail();
		} catch (IOException expected) {
			// ClientProtocolException is also an IOException and would satisfy this catch too, so
			// the test checks that the failure is the plain kind.
			assertFalse(expected instanceof ClientProtocolException);
		}
	}
}
