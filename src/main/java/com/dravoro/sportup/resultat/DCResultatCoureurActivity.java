/*
 * Shows one runner's result as a set of labelled text views, read from a ResultatCoureurDTO passed
 * in the launching Intent under the key "ResultatCoureurDTO". onCreate must run first because it
 * stores the DTO that the share action later reads. Every menu selection ends the screen through
 * onBackPressed, which returns RESULT_OK with a true flag and plays a slide transition. The share
 * item first launches a chooser with a plain-text summary.
 */
package com.dravoro.sportup.resultat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.dravoro.sportup.R;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class DCResultatCoureurActivity extends SherlockFragmentActivity {
	/**
	 * Set once in onCreate from the Intent extra and read again by the share action, so both uses
	 * need that extra to be present.
	 */
	private ResultatCoureurDTO mResultatCoureurDTO;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Bloquer la rotation de l'écran.
		setContentView(R.layout.coureur_resultat_view);
		// Rotation is locked to portrait, so turning the device does not recreate the activity.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setTitle("Résultat");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		mResultatCoureurDTO = (ResultatCoureurDTO) getIntent()
				.getSerializableExtra("ResultatCoureurDTO");

		TextView name = (TextView) findViewById(R.id.name);
		// String.valueOf turns a null name into the text "null" instead of failing.
		name.setText(String.valueOf(mResultatCoureurDTO.getNom()));

		TextView dossard = (TextView) findViewById(R.id.dossard);
		dossard.setText("Dossard " + mResultatCoureurDTO.getDossard());

		TextView temps = (TextView) findViewById(R.id.temps);
		temps.setText("Temps " + mResultatCoureurDTO.getTemps());

		TextView arrive = (TextView) findViewById(R.id.arrive);
		// With a general rank of 12 and 340 results this reads as the Arrive string, then "12 sur
		// 340".
		arrive.setText(getString(R.string.Arrive) + " "
				+ mResultatCoureurDTO.getGeneral() + " sur "
				+ mResultatCoureurDTO.getNbResultat());

		TextView categorie = (TextView) findViewById(R.id.categorie);
		// The category rank comes first: class_cat 3, total_cat 25 and cat V1 give "3 sur 25", the
		// Categorie string, then "V1".
		categorie.setText(mResultatCoureurDTO.getClass_cat()
				+ " sur " + mResultatCoureurDTO.getTotal_cat() + " "
				+ getString(R.string.Categorie) + " " + mResultatCoureurDTO.getCat());

		TextView libre1 = (TextView) findViewById(R.id.libre1);
		libre1.setText(String.valueOf(mResultatCoureurDTO.getLibre1()));

		TextView libre2 = (TextView) findViewById(R.id.libre2);
		libre2.setText(String.valueOf(mResultatCoureurDTO.getLibre2()));

		TextView libre3 = (TextView) findViewById(R.id.libre3);
		libre3.setText(String.valueOf(mResultatCoureurDTO.getLibre3()));

		TextView libre4 = (TextView) findViewById(R.id.libre4);
		libre4.setText(String.valueOf(mResultatCoureurDTO.getLibre4()));

		TextView libre5 = (TextView) findViewById(R.id.libre5);
		libre5.setText(String.valueOf(mResultatCoureurDTO.getLibre5()));

		TextView club = (TextView) findViewById(R.id.club);
		club.setText("Club : " + mResultatCoureurDTO.getClub());
	}

	// Le back
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// The caller receives RESULT_OK with a boolean true stored under the key held in
		// R.string.value_ads.
		intent.putExtra(getString(R.string.value_ads), true);
		setResult(RESULT_OK, intent);
		finish();
		// Called after finish, so this animation replaces the default closing one.
		overridePendingTransition(R.anim.slide_off, R.anim.slide_down); // Transition
																		// slide
	}

	// Lorsqu'un item menu est cliqué
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.share) { // On clique sur le bouton SHARE
			// The value placed after "terminé" is the general ranking from the DTO, so a rank of
			// 12 reads "J'ai terminé 12 sur la course ...".
			String name = mResultatCoureurDTO.getGeneral();
			String title = mResultatCoureurDTO.getCourse();
			String temps = mResultatCoureurDTO.getTemps();
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent
					.putExtra(Intent.EXTRA_SUBJECT, mResultatCoureurDTO.getEvenement());
			sharingIntent.putExtra(Intent.EXTRA_TEXT, "J'ai termin" + 
					"é " + name + " sur la course " + title
							+ " avec un temps de " + temps);
			startActivity(Intent.createChooser(sharingIntent,
					getResources().getString(R.string.share_text)));
		}
		// Runs for every item, including the home arrow and after sharing, so any menu choice
		// closes the screen once the chooser has been started.
		onBackPressed(); // On appelle le BACK
		return true;
	}

	// OnCreateOptionsMenu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.coureur_resultat_menu, menu); // On
																				// inflater
																				// le
																				// menu
		// Retourne vrai
		return true;
	}

}
