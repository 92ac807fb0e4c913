/*
 * Shows the home screen: an optional tap target on phones, a logo page and an info page in two
 * WebViews, and a ViewSwitcher that waits to reveal the info panel. When the info page finishes
 * loading, getCheckPage fetches the same URL again on a background thread and sets the shared
 * volatile info flag if the body is not empty. A ticker on the UI thread's Handler checks that
 * flag on each whole second and, once it is set, switches the panel a single time and stops. The
 * same flag decides whether links tapped in the info page open in another app.
 */
package com.dravoro.sportup.accueil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.dravoro.sportup.R;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

@SuppressLint("SetJavaScriptEnabled")
public class DCAccueilFragment extends Fragment implements
		ViewSwitcher.ViewFactory {

	// Container Activity must implement this interface
	public interface AccueilSelectedListener {
		public void menuLineSelected();
	}

	/**
	 * Set in onAttach; on phones a tap on the home image calls menuLineSelected on it.
	 */
	AccueilSelectedListener mCallback;
	HttpGet pageGet;
	HttpClient client;
	ResponseHandler<String> handler;
	private WebView logoWeb;
	private WebView infoWeb;
	private ViewSwitcher infoSwitch;
	/**
	 * Written by the download thread and read on the UI thread by the ticker and the link handler,
	 * hence volatile; nothing in this class resets it to false.
	 */
	private volatile boolean info = false;
	private Handler mHandler;
	private Runnable mTicker;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mCallback = (AccueilSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement AccueilSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.accueil_view, null);
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);

		// On tablets the image gets no click listener, so the tap does nothing there.
		if (!isTablet) {
			ImageView sportup = (ImageView) view.findViewById(R.id.imageSport);
			sportup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCallback.menuLineSelected();
				}
			});
		}

		infoSwitch = (ViewSwitcher) view.findViewById(R.id.ViewSwitcherInfo);

		logoWeb = (WebView) view.findViewById(R.id.logo);
		logoWeb.getSettings().setJavaScriptEnabled(true);
		logoWeb.setBackgroundColor(Color.TRANSPARENT);
		// LOAD_CACHE_ELSE_NETWORK serves a cached copy even when it has expired and goes to the
		// network only when there is none.
		logoWeb.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		logoWeb.loadUrl(getString(R.string.IMAGEACCUEIL));

		infoWeb = (WebView) view.findViewById(R.id.actu);
		infoWeb.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The check runs only when the finished URL equals infoWeb's original URL, and it
				// runs again each time that page finishes loading.
				if (url.equals(infoWeb.getOriginalUrl())) {
					getCheckPage(url);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled = false;

				if (info) {
					if (url.startsWith("http://")) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						startActivity(browserIntent);
						handled = true;

					}

					if (url.startsWith("mailto:")) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						startActivity(browserIntent);
						handled = true;
					}
				}
				return handled;
			}
		});

		infoWeb.getSettings().setJavaScriptEnabled(true);
		infoWeb.setBackgroundColor(Color.TRANSPARENT);
		infoWeb.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		infoWeb.loadUrl(getString(R.string.INFOACCUEIL));

		mHandler = new Handler();
		mTicker = new Runnable() {
			public void run() {
				// Once info is true the panel switches and the runnable is not posted again, so
				// the switch happens one time only.
				if (info) {
					infoSwitch.showNext(); // Switch to the other view
				} else {
					// Replanifie l'appel du runnable à la seconde suivante
					long now = SystemClock.uptimeMillis();
					// Aligns to the next whole second: for now = 12345, 12345 % 1000 = 345, so
					// next = 12345 + 655 = 13000; for now = 13000 exactly, next = 14000, never a
					// zero delay.
					long next = now + (1000 - now % 1000);
					mHandler.postAtTime(mTicker, next);
				}
			}
		};

		// The first check runs right away on the UI thread; later checks come from postAtTime
		// until info turns true or onDestroyView removes the callback.
		mTicker.run();

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The ticker goes with its view; a new view starts its own.
		mHandler.removeCallbacks(mTicker);
	}

	@Override
	public View makeView() {
		return null;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private void getCheckPage(String url) {
		// Each call replaces the shared request, client and handler fields before starting a new
		// thread that uses them.
		pageGet = new HttpGet(url);
		client = new DefaultHttpClient();

		handler = new BasicResponseHandler() {
			@Override
			public String handleResponse(HttpResponse response)
					throws ClientProtocolException, IOException {

				HttpEntity entity = response.getEntity();

				// Reads the whole body; any non-empty body sets info, while a null entity or an
				// empty body leaves it false, and the ticker then keeps polling.
				if (entity != null)
					if (!EntityUtils.toString(entity).equals(""))
						info = true;
				// The value that execute returns is not used; the outcome travels only through the
				// info flag.
				return null;
			}
		};

		Thread pageThread = new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					client.execute(pageGet, handler);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		pageThread.start();
	}

}
