/*
 * Fragment form of the same page viewer: the address comes from the fragment arguments under
 * ARG_URL and loads in a WebView with JavaScript on and cached copies preferred. onCreate reads
 * the address and shows the progress dialog, then onCreateView builds the WebView and starts the
 * load; the system calls onCreate first, so the address is already set by then. The dialog closes
 * when a page finishes or the view is destroyed.
 */
package com.dravoro.sportup.resultat;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dravoro.sportup.R;

@SuppressLint("SetJavaScriptEnabled")
public class DCResultatDetailPdfFragment extends Fragment{
	private ProgressDialog progressDialog;
	String mCurrentUrl= new String();
	public static final String ARG_URL = "url";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.web_view, null);
		
       WebView webview = (WebView) view.findViewById(R.id.webview);
        webview.setWebViewClient(new WebViewClient() {
        	@Override
        	public void onPageFinished(WebView view, String url) {
        		
        		progressDialog.dismiss();
        	}
        });

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webview.loadUrl(mCurrentUrl);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A page still loading leaves the dialog shown: it goes with the view.
		progressDialog.dismiss();
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, so the fragment has to be created with an
        // arguments bundle; a missing key gives a null address.
        mCurrentUrl=getArguments().getString(ARG_URL);
        progressDialog = new ProgressDialog(getActivity());

        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setInverseBackgroundForced(true);
       	// The dialog is shown before the view exists. A finished page load, or the end of the
       	// view, dismisses it.
       	progressDialog.show();  

    }
   

}
