package com.dravoro.sportup;

import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a JSON object from the web service, reporting the download's progress to the bar given
 * by getProgress.
 */
public class JSONParser {

	private ProgressBar progressBar;

	/**
	 * Keeps the bar that the next downloads report to, from 0 to 100.
	 */
	public void getProgress(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	/**
	 * Returns the body of the answer, read as UTF-8, as a JSONObject. Throws JSONException when
	 * the body is not a JSON object, ClientProtocolException when the answer is not 2xx and
	 * IOException when the server can't be reached.
	 */
	public JSONObject getJSONFromUrl(String url) throws JSONException,
			ClientProtocolException, IOException {
		HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
		StatusLine status = response.getStatusLine();
		if (status.getStatusCode() < 200 || status.getStatusCode() > 299) {
			throw new HttpResponseException(status.getStatusCode(),
					status.getReasonPhrase());
		}

		HttpEntity entity = response.getEntity();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (entity != null) {
			long length = entity.getContentLength();
			InputStream in = entity.getContent();
			try {
				byte[] buffer = new byte[4096];
				long read = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					body.write(buffer, 0, n);
					read += n;
					if (progressBar != null && length > 0) {
						progressBar.setProgress((int) (read * 100 / length));
					}
				}
			} finally {
				in.close();
			}
		}
		return new JSONObject(body.toString("UTF-8"));
	}
}
