/*
 * Shows one web page inside a fragment. The page address comes from a string resource. The
 * fragment starts on the first child of a ViewSwitcher and flips to the WebView once a page
 * finishes loading, while a progress bar follows the load. Plain http and mailto links are handed
 * to other apps through ACTION_VIEW, and every other link loads inside the WebView. onAttach
 * checks that the host activity implements the listener interface, although that interface has no
 * methods.
 */
package com.dravoro.sportup.info;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import com.dravoro.sportup.R;

@SuppressLint("SetJavaScriptEnabled")
public class DCInfoDetailFragment extends Fragment {
	public final static String ARG_URL = "url";
	
	String mCurrentUrl = new String();
	protected ImageButton button;

	InfoDetailSelectedListener mCallback;

	// The container Activity must implement this interface so the frag can deliver messages
	public interface InfoDetailSelectedListener {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// The cast fails at attach time, and the rethrown exception names the activity, so a
			// host without the implements clause is easy to spot.
			mCallback = (InfoDetailSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement InfoDetailSelectedListener");
		}
	}
	
	private ViewSwitcher info;
	private ProgressBar progressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.info_detail_view, null);
        
		info = (ViewSwitcher)view.findViewById(R.id.ViewSwitcherInfo);
		progressBar = (ProgressBar)view.findViewById(R.id.progress);
		// WebChromeClient reports progress from 0 to 100, so with this max each value can be
		// passed on unchanged.
		progressBar.setMax(100);
		
    	// Load the web page
        WebView webview = (WebView)view.findViewById(R.id.web);
        webview.setWebViewClient(new WebViewClient(){
            // Runs after every finished load; the first one moves the switcher on to the page.
            public void onPageFinished(WebView wv, String url) {
    			// showNext cycles through the children, so without this check each later load
    			// would flip the page away again.
    			if (info.getCurrentView() != wv) info.showNext();
            }
            
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean retour = false;

    			if (url.startsWith("http://")) {
    				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    				startActivity(browserIntent);
    				
    				retour = true;
    			}
    			
    			if (url.startsWith("mailto:")) {
    				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    				startActivity(browserIntent);

    				retour = true;
				}
    			
                return retour;
            }
        });
        webview.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
         	   progressBar.setProgress(progress);
            }
        });
        webview.getSettings().setJavaScriptEnabled(true); 
        // Serves a cached copy whenever one exists, even a stale one, and goes to the network only
        // when nothing is cached.
        webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webview.getSettings().getLoadsImagesAutomatically();
        
        webview.loadUrl(getString(R.string.INFOGENEURL));
   
		return view;
	}




}
