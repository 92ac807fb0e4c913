/*
 * Shows the app's version on an about screen, locks phones to portrait, and hands a result back to
 * its caller when it closes. Both the back key and the action bar's up button leave through
 * onBackPressed, so each exit carries the same result and animation.
 */
package com.dravoro.sportup.plus;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.dravoro.sportup.R;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

public class DCAboutActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plus_about);
		
		// Portrait on phones, sensor-driven on tablets
		boolean tabletSize = getResources().getBoolean(R.bool.isTablet);
		// isTablet is a boolean resource, so the chosen orientation can differ per device
		// configuration.
		if (!tabletSize) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		
		setTitle(R.string.information);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		

		TextView textView = (TextView)findViewById(R.id.infoVersion);
		PackageManager mgr = getPackageManager();

		  try  { 
		    PackageInfo info = mgr.getPackageInfo(getPackageName(), 0);
		    // Prints the code, then the name: versionCode 12 and versionName "1.4" give "Version :
		    // 12 1.4".
		    textView.setText("Version : "+  info.versionCode+  " "+  info.versionName);
		  } catch (PackageManager.NameNotFoundException e)  {
			  // The lookup is for this app's own package name, and this branch leaves the field
			  // empty instead of crashing.
			  textView.setText("");
		  }

	}

	@Override
    public void onBackPressed() {
    	Intent data = new Intent();
        // A caller that used startActivityForResult receives this extra under the value_ads key,
        // set to true.
        data.putExtra(getString(R.string.value_ads), true);
        setResult(RESULT_OK, data);
		finish();
		// Called after finish, so the exit animation applies to this closing activity.
		overridePendingTransition(R.anim.slide_off, R.anim.slide_down);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retour;

		switch (item.getItemId()) {

		case android.R.id.home:
			onBackPressed();

			retour = true;
			break;

		default:
			retour = super.onOptionsItemSelected(item);
			break;
		}

		return retour;
	}
}
