package com.dravoro.sportup.calendrier;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravoro.sportup.R;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 	Activity to show the courses selected by the user.
 */
public class DCCalendrierCourseActivity extends SherlockActivity {
	// JSON tags
	private static final String TAG_NUM_EVT = "NUM_EVT";
	private static final String TAG_NUM_COURSE = "NUM_COURSE";
	private static final String TAG_TITRE = "COURSE";
	
	// newItem corresponds to the courses selected
	private ArrayList<HashMap<String, String>> newItem;
	private List<CalendrierDTO> listDTO = new ArrayList<CalendrierDTO>();
	ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
	String mCurrentNum = new String();
	
	public static final String ARG_NUMBER = "number";
	public static final String ARG_LIST = "list";
	public static final String ARG_EVENEMENT = "evenement";
	
	// View used to display
	private ListView listView;
	
	// Progress bar
	private ProgressDialog progressDialog; 

	
	/**
	 * Filters the races passed in the intent down to those of one event, then shows them.
	 */
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retrieves the variables from the parent activity
		mCurrentNum = (String) getIntent().getSerializableExtra(ARG_NUMBER);
		// If ARG_LIST is absent, mList becomes null and the loop below throws.
		mList = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra(ARG_LIST);
		
		// Immobilise the screen in portrait mode
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.course_detail_list);
		setTitle(R.string.Calendrier_menu);
		
		// Use the logo as "Back" button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Do not show the icon
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		TextView course = (TextView) findViewById(R.id.course);
		course.setText((String) getIntent().getSerializableExtra(ARG_EVENEMENT));
		
		// Link view to control
		listView = (ListView) findViewById(R.id.list);
		
		// Create the progress bar
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading)); 
		progressDialog.setInverseBackgroundForced(true);
		
		// Create new list of hashmap
		newItem = new ArrayList<HashMap<String, String>>();
		// Build list containing the selected values
        for (int i=0;i < mList.size(); i++) {
			HashMap<String, String> map = mList.get(i);
            // Every map must contain NUM_EVT, or this throws. If ARG_NUMBER is absent, nothing
            // matches and the list stays empty.
            if (map.get(TAG_NUM_EVT).equals(mCurrentNum)) {
                // newItem and listDTO grow together, so the same index points to the same race in
                // both. The click handler relies on this.
                newItem.add(map);
                CalendrierDTO calDTO = new CalendrierDTO();
                calDTO.setCourse(map.get("COURSE"));
        		calDTO.setBi(map.get("BI"));
        		calDTO.setDate(map.get("DATE"));
        		calDTO.setDep(map.get("DEP"));
        		calDTO.setEvenement(map.get("EVENEMENT"));
        		calDTO.setLieu(map.get("LIEU"));
        		calDTO.setNum_evt(map.get("NUM_EVT"));
        		calDTO.setNum_course(map.get("NUM_COURSE"));
        		// Every matching map must contain INSC. Any value other than exactly "OUI",
        		// including a different case, counts as false.
        		if (map.get("INSC").equals("OUI")) {
        			calDTO.setInscription(true);
        		} else {
        			calDTO.setInscription(false);
        		}
        		listDTO.add(calDTO);
            }
        }
		downloaderFinished();
	}
	
	/**
	 * Function called when the user touches the home button (logo) of the action bar.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
			// Launch method to comme back to previous screen if the logo is touched
			onBackPressed();
			return true;
			default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	
	/**
	 * Function called when the user touches the back button to call transition animation.
	 */
	public void onBackPressed() {
		Intent i = new Intent();
		// Returns true under the key named by the value_ads string resource.
		i.putExtra(getString(R.string.value_ads), true);
		setResult(RESULT_OK, i);
		finish();
		// Called after finish so that the exit animation replaces the default transition.
		overridePendingTransition(R.anim.slide_off, R.anim.slide_right);
	}

	/**
	 * Function called once the list of the selected courses has been built.
	 */
	private void downloaderFinished()
	{
		DCCalendrierCourseAdapter adapter = new DCCalendrierCourseAdapter(this, listDTO);
		listView.setAdapter(adapter);
		// Setup listener for selected item in the list
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
	                long id) {
				// Create new intent
				HashMap<String, String> map = newItem.get(position);
				// and start the new activity
                Intent intent = new Intent(DCCalendrierCourseActivity.this, DCCalendrierCourseDetailActivity.class);
                // The detail activity receives the race's COURSE and NUM_COURSE values under the
                // keys "course" and "num_course".
                intent.putExtra("course", map.get(TAG_TITRE));		
                intent.putExtra("num_course", map.get(TAG_NUM_COURSE));
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left, R.anim.slide_off);
			}
		});
	}

}
