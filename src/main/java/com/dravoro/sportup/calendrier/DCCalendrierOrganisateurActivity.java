/*
 * Fills the organiser screen from the CalendrierDetailDTO extra: name, club, a three-line address,
 * phone, fax, e-mail and web site. Leaving by the Up arrow or by Back both go through
 * onBackPressed, which returns RESULT_OK with the boolean extra named by R.string.value_ads set to
 * true, then slides out to the right.
 */
package com.dravoro.sportup.calendrier;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dravoro.sportup.R;

/**
 * Shows the organiser of the race passed in the extra "CalendrierDetailDTO".
 */
public class DCCalendrierOrganisateurActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Locked to portrait, so a rotation cannot recreate the screen.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.organisateur);
		setTitle(R.string.Organisateur);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The home icon is hidden while Up stays enabled, so only the arrow shows.
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		CalendrierDetailDTO detail = (CalendrierDetailDTO) getIntent()
				.getSerializableExtra("CalendrierDetailDTO");
		((TextView) findViewById(R.id.nom)).setText(detail.getOrg_Nom());
		((TextView) findViewById(R.id.club)).setText("Club : " + detail.getOrg_club());
		((TextView) findViewById(R.id.adresse)).setText(detail.getOrg_adr1() + "\n"
				+ detail.getOrg_adr2() + "\n" + detail.getOrg_cp() + " " + detail.getOrg_ville());
		((TextView) findViewById(R.id.tel)).setText("Tél : " + detail.getOrg_tel());
		((TextView) findViewById(R.id.fax)).setText("Fax : " + detail.getOrg_fax());
		((TextView) findViewById(R.id.email)).setText(detail.getOrg_email());
		((TextView) findViewById(R.id.net)).setText(detail.getOrg_net());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up goes through onBackPressed so it returns the same result as the Back key.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// The extra's name comes from a string resource, so the caller must look it up with the
		// same resource.
		intent.putExtra(getString(R.string.value_ads), true);
		setResult(RESULT_OK, intent);
		finish();
		// Called after finish() so this exit's animation replaces the default one.
		overridePendingTransition(R.anim.slide_off, R.anim.slide_right);
	}
}
