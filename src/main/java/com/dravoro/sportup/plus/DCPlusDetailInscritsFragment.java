/*
 * Holds the two action buttons for one event and reports each tap to the host activity, which must
 * implement InscritsSelectedListener. The number and link are read from the fragment's arguments
 * when the view is built. Each tap passes them on with a type tag, INSCRIRE or VERIF, so the host
 * can tell the buttons apart.
 */
package com.dravoro.sportup.plus;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.dravoro.sportup.R;

public class DCPlusDetailInscritsFragment extends Fragment {
	String mCurrentNum = new String();
	String mCurrentUrl = new String();
	InscritsSelectedListener mCallback;
	/**
	 * These tags are private, so the host has to compare against the literal strings to tell which
	 * button was tapped.
	 */
	private final static String TAG_INSCRIRE = "INSCRIRE";
	private final static String TAG_VERIF = "VERIF";
	public final static String ARG_NUM = "number";
	public final static String ARG_URL = "url";

	public interface InscritsSelectedListener { // Listener events
		public void inscritsLineSelected(String type, String url, String number);
	}

	// The container Activity must implement this interface so the frag can deliver event
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// Throws at attach time, naming the activity, if the host does not implement the
			// listener.
			mCallback = (InscritsSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement InscritsSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.inscrits, null);	
		
        // Read in onCreateView, so the arguments have to be set before the fragment is added; a
        // missing key gives null.
        mCurrentNum = getArguments().getString(ARG_NUM);
        mCurrentUrl = getArguments().getString(ARG_URL);
        
        ImageButton inscrire = (ImageButton)v.findViewById(R.id.buttonInscrire);
        inscrire.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	mCallback.inscritsLineSelected(TAG_INSCRIRE, mCurrentUrl, mCurrentNum);
            }	
        });
        
        ImageButton verif = (ImageButton)v.findViewById(R.id.buttonVerif);
        verif.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	mCallback.inscritsLineSelected(TAG_VERIF, mCurrentUrl, mCurrentNum);
            }	
        });

		return v;
	}

}
