/*
 * Lists the races of one event and opens the entrants screen for a tapped race. onCreate reads the
 * event number and the full race list from the launching intent, keeps in newItem only the maps
 * whose NUM_EVT equals that number, and then downloaderFinished sorts them by name and binds them
 * to the list view. Both the action bar home item and the back key go through onBackPressed, which
 * returns RESULT_OK with a boolean extra before finishing.
 */
package com.dravoro.sportup.plus;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dravoro.sportup.R;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class DCPlusDetailVerifCourseActivity extends SherlockActivity {

	// JSON Node names
		private static final String TAG_NUM = "NUM_COURSE";
		private static final String TAG_NUM_EVT = "NUM_EVT";
		private static final String TAG_COURSE = "COURSE";
		private static final String TAG_BI = "BI";
		private static final String TAG_EVENEMENT = "EVENEMENT";
		
		private ListView listView;
		
		String mCurrentNum = new String();
		public static final String ARG_NUMBER = "number";
		public static final String ARG_LIST = "list";
		public static final String ARG_EVENEMENT = "evenement";
		ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
		ArrayList<HashMap<String, String>> newItem;
    

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Get the number of the selected event
		mCurrentNum = (String) getIntent().getSerializableExtra(ARG_NUMBER);
		// The launching intent must carry ARG_LIST, because a missing extra makes
		// getSerializableExtra return null and the size() call below then fails.
		mList = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra(ARG_LIST);
	    // Force Portrait orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		//Set the content view
		setContentView(R.layout.plus_detail_list);
		// Set the title
		setTitle((String) getIntent().getSerializableExtra(ARG_EVENEMENT));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		// Associate the list view to the listView variable
		this.listView = (ListView) findViewById(R.id.list);
		
		newItem=new ArrayList<HashMap<String, String>>();
		for (int i=0; i<mList.size(); i++)
		{
			HashMap<String, String> map = mList.get(i);
			// Each map must hold NUM_EVT. The match is exact string equality, so "7" and "07"
			// count as different events.
			if(map.get(TAG_NUM_EVT).equals(mCurrentNum)){
				newItem.add(map);
			}				
		}
		//Display the races of the selected event
		downloaderFinished();
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bReturn;
		// The home item reuses onBackPressed so that both ways out set the same result and slide
		// animation.
		if (item.getItemId() == android.R.id.home) {
	        bReturn = true;
	        onBackPressed();
	    } else {
	    	bReturn =  super.onOptionsItemSelected(item);
	    } 
		return bReturn;
	}

	// To override the default animation
	public void onBackPressed() {
		Intent i = new Intent();
      	// The extra key comes from a string resource, so the calling activity must read the result
      	// with that same resource.
      	i.putExtra(getString(R.string.value_ads), true);
      	setResult(Activity.RESULT_OK, i);
      	finish();
	    overridePendingTransition(R.anim.slide_off, R.anim.slide_right);
	}
	
/**
	 * Display the filtered races on the ListView.
	 */
	private void downloaderFinished() {
		// Sort the items by race name
		Collections.sort(newItem, new Comparator<HashMap<String, String>>() {
			public int compare(HashMap<String, String> e1,
					HashMap<String, String> e2) {
				// String.compareTo is case-sensitive, so "Zebra" sorts before "apple". Each map
				// must hold COURSE.
				return e1.get(TAG_COURSE).compareTo(e2.get(TAG_COURSE));
			}
		});

		SimpleAdapter simpleAdapter = new SimpleAdapter(this,
				newItem, R.layout.list_item_titre,
				new String[] { TAG_COURSE }, new int[] {
						R.id.titre
						});
		//Set the data to the list
		listView.setAdapter(simpleAdapter);

		//If the user clicks on a list item, display the registered entrants of that race
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				// The position indexes newItem directly. This works because the adapter was built
				// over this same list after it was sorted.
				HashMap<String, String> map = newItem.get(position);
				Intent intent = new Intent(DCPlusDetailVerifCourseActivity.this, DCPlusDetailInscrits.class);
				intent.putExtra("url", map.get(TAG_BI));
				intent.putExtra(ARG_NUMBER, map.get(TAG_NUM));
				intent.putExtra(ARG_EVENEMENT, map.get(TAG_EVENEMENT));
				intent.putExtra("course", map.get(TAG_COURSE));
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left, R.anim.slide_off);
			}
		});
	}
}
