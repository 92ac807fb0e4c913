/*
 * Detail screen for one event. It shows the course and event title passed in the launching Intent,
 * opens the registration link in another app, and starts DCPlusDetailVerifRecherche for the check.
 * It also starts a full-screen ad activity on returns to this screen, guarded by adsValue and two
 * stored preferences. onStop clears the flag, and the check screen's result may set it again
 * before onResume reads it.
 */
package com.dravoro.sportup.plus;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dravoro.sportup.DCAdsActivity;
import com.dravoro.sportup.R;
import com.actionbarsherlock.app.SherlockActivity;
import com.dravoro.sportup.util.PreferencesUtils;
import com.actionbarsherlock.view.MenuItem;

public class DCPlusDetailInscrits extends SherlockActivity {

	/**
	 * Set from the launching Intent in onCreate and read by the button handlers.
	 */
	String mCurrentNum = new String();
	String mCurrentUrl = new String();
	/**
	 * Extra keys for reading the launching Intent. ARG_NUMBER and ARG_COURSE are also passed on to
	 * the check screen.
	 */
	public final static String ARG_COURSE = "course";
	public final static String ARG_EVENEMENT = "evenement";
	public final static String ARG_NUMBER = "number";
	public final static String ARG_URL = "url";
	
	/**
	 * Starts true, so the ad check fails on the first onResume. onStop sets it false, so later
	 * returns may show the ad; onActivityResult, which runs before onResume, may set it back.
	 */
	private boolean adsValue = true;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Each extra is read as a Serializable and cast, so it has to have been put as a String; a
        // missing extra gives null.
        mCurrentNum = (String)getIntent().getSerializableExtra(ARG_NUMBER);
        mCurrentUrl = (String)getIntent().getSerializableExtra(ARG_URL);

        setTitle((String)getIntent().getSerializableExtra(ARG_EVENEMENT));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

        setContentView(R.layout.plus_inscrits);
        
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
        
        TextView courseView = (TextView)findViewById(R.id.course);
        courseView.setText((String)getIntent().getSerializableExtra(ARG_COURSE));
        
        ImageButton inscrire = (ImageButton)findViewById(R.id.buttonInscrire);
        inscrire.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		// Parses the url extra; ACTION_VIEW lets the system pick the app that opens it.
        		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mCurrentUrl));
                startActivity(browserIntent);
            }	
        });
        
        ImageButton verif = (ImageButton)findViewById(R.id.buttonVerif);
        verif.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                
                Intent intent = new Intent(DCPlusDetailInscrits.this, DCPlusDetailVerifRecherche.class);
                intent.putExtra(ARG_NUMBER, mCurrentNum);
                intent.putExtra(ARG_COURSE, (String)getIntent().getSerializableExtra(ARG_COURSE));
                // Request code 1 is the one onActivityResult matches.
                startActivityForResult(intent, 1);
        		// Runs right after the start, so the slide-in animation applies to the new screen.
        		overridePendingTransition(R.anim.slide_left, R.anim.slide_off);
            }	
        });
    }
    
    @Override
	public void onResume() {
    	super.onResume();

        // Affichage de la publicité si non désactivée
		if (!adsValue && !PreferencesUtils.getBoolean(this, R.string.service_key, false)
				&& !PreferencesUtils.getString(this, R.string.image_key, "").equals("")) {
            // Reached only when adsValue is false, service_key is false or unset, and a non-empty
            // image_key is stored. The stored image is passed on as the image extra.
            Intent intent = new Intent(this, DCAdsActivity.class); 
            intent.putExtra("image", PreferencesUtils.getString(this, R.string.image_key, "")); 
        	startActivity(intent);
		}
	}
    
    @Override
    public void onStop() {
    	super.onStop();
    	adsValue = false;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retour;

		switch (item.getItemId()) {

		case android.R.id.home:
			// Up in the action bar leaves the same way as back, with the same animation.
			onBackPressed();

			retour = true;
			break;

		default:
			retour = super.onOptionsItemSelected(item);
			break;
		}

		return retour;
	}

	@Override
    public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_off, R.anim.slide_right);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    switch(requestCode) {
	    case 1:
		    if(resultCode == RESULT_OK){
		    	// A RESULT_OK without the value_ads extra gives false, which allows the ad on the
		    	// coming onResume. Other result codes keep the value onStop set.
		    	adsValue = data.getBooleanExtra(getString(R.string.value_ads), false);
		    }
		    break;
	    }
	}

}
