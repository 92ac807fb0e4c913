/*
 * Shows the page whose address arrives in the launching intent under ARG_URL in a WebView, with
 * JavaScript on and cached copies preferred. A progress dialog stays up from creation until a page
 * finishes loading or the activity is destroyed. onCreate does all setup in order: read the
 * address, build the layout and action bar, wire the page-finished callback, show the dialog, then
 * load. The action bar home item and the back key both go through onBackPressed, which closes the
 * activity with a slide animation.
 */
package com.dravoro.sportup.resultat;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dravoro.sportup.R;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

@SuppressLint("SetJavaScriptEnabled")
public class DCResultatDetailPdf extends SherlockActivity{
	private ProgressDialog progressDialog;
	String mCurrentUrl= new String();
	public static final String ARG_URL = "url";

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		// Read with getSerializableExtra and cast, so a String put under ARG_URL works; with no
		// extra this is null.
		mCurrentUrl=(String) getIntent().getSerializableExtra(ARG_URL);
        setContentView(R.layout.web_view);
		setTitle(R.string.Resultat_menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        progressDialog = new ProgressDialog(this);


       WebView webview = (WebView) findViewById(R.id.webview);
        webview.setWebViewClient(new WebViewClient() {
        	@Override
        	public void onPageFinished(WebView view, String url) {
        		
        		progressDialog.dismiss();
        	}
        });

        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setInverseBackgroundForced(true);
       	progressDialog.show();  
        webview.getSettings().setJavaScriptEnabled(true);
        // Uses a cached copy whenever one exists, even an expired one, and goes to the network
        // only otherwise.
        webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webview.loadUrl(mCurrentUrl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A page still loading leaves the dialog shown: it goes with the activity.
        progressDialog.dismiss();
    }
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Returned as the handled flag: it stays true for home, otherwise it is whatever the
		// superclass reports.
		Boolean err=true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		
		default:
			err = super.onOptionsItemSelected(item);
			break;
		}
		return err;
	}
    
    @Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_off, R.anim.slide_right);
	}

}
