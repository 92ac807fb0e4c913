/*
 * Lists the races of one event. onCreate takes an event number and a list of race maps from the
 * fragment arguments, keeps the maps whose NUM_EVT equals that number, and turns each kept map
 * into a CalendrierDTO. onCreateView then hands those DTOs to a DCCalendrierCourseAdapter. A tap
 * on a row reports that race's number and title to the host activity, which must implement
 * CalendrierCourseSelectedListener. No request is made here: the list arrives ready in the
 * arguments.
 */
package com.dravoro.sportup.calendrier;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravoro.sportup.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DCCalendrierCourseFragment extends Fragment {

	CalendrierCourseSelectedListener mCallback;
	String mCurrentNum = new String();
	/**
	 * Replaced in onCreate by the list from the arguments. Every map needs a NUM_EVT value, and
	 * each matching map also needs an INSC value, since both are read with equals.
	 */
	ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
	private List<CalendrierDTO> listDTO = new ArrayList<CalendrierDTO>();
	private ProgressDialog progressDialog;

	// JSON Node names
	private static final String TAG_NUM_EVT = "NUM_EVT";
	private static final String TAG_TITRE = "COURSE";
	private static final String TAG_NUM_COURSE = "NUM_COURSE";
	/**
	 * Holds the matched maps in the same order as listDTO, so a row position from the adapter
	 * built on listDTO indexes the matching map here.
	 */
	private ArrayList<HashMap<String, String>> newItem;
	private ListView listView = null;
	public static final String ARG_NUMBER = "number";
	public static final String ARG_LIST = "list";
	public static final String ARG_EVENEMENT = "evenement";

	/* Activity dialoquer avec le fragment */
	public interface CalendrierCourseSelectedListener {
		public void calendrierCourseSelected(String aNumCourse, String aCourse);
	}

	/**
	 * Dès la création du fragment quand il est attacher a l'activité appele
	 * cette méthode avec une reference de l'activité en paramàtre
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// verifie que l'activité implemente la callback interface
		try {
			mCallback = (CalendrierCourseSelectedListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with the activity named, so attaching to a host that lacks the interface
			// fails at once rather than at the first tap.
			throw new ClassCastException(activity.toString() + " must implement CalendrierCourseSelectedListener");
		}
	}

	/**
	 * création de la vue du fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.course_detail_list, null);
		TextView titre = (TextView) view.findViewById(R.id.course);
		titre.setText(getArguments().getString(ARG_EVENEMENT));
		listView = (ListView) view.findViewById(R.id.list);

		// charge l'interface
		downloaderFinished();
		return view;
	}

	/**
	 * Dès la création du fragment
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mCurrentNum = getArguments().getString(ARG_NUMBER);
		mList = (ArrayList<HashMap<String, String>>) getArguments().getSerializable(ARG_LIST);
		progressDialog = new ProgressDialog(DCCalendrierCourseFragment.this.getActivity());
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setInverseBackgroundForced(true);

		newItem = new ArrayList<HashMap<String, String>>();

		for (int i = 0; i < mList.size(); i++) {
			// boucle tout les items et ajoute unique ceux qui correspondent au
			// type d'evenement selctionner
			HashMap<String, String> map = mList.get(i);
			// For example, with number "12" and maps whose NUM_EVT values are "12", "7" and "12",
			// the first and third maps are kept, in that order.
			if (map.get(TAG_NUM_EVT).equals(mCurrentNum)) {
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
				if (map.get("INSC").equals("OUI")) {
					calDTO.setInscription(true);
				} else {
					calDTO.setInscription(false);
				}

				listDTO.add(calDTO);
			}

		}

	}

	/**
	 * remplit la liste des courses
	 */
	private void downloaderFinished() {
		// Called from onCreateView, which runs after onCreate has filled listDTO, so the adapter
		// receives the full filtered list.
		DCCalendrierCourseAdapter adapter = new DCCalendrierCourseAdapter(this.getActivity(), listDTO);
		listView.setAdapter(adapter);

		// on click element de la liste
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				HashMap<String, String> map = newItem.get(position);
				// Sends the tapped map's NUM_COURSE and its COURSE value, read through TAG_TITRE.
				mCallback.calendrierCourseSelected(map.get(TAG_NUM_COURSE), map.get(TAG_TITRE));
			}
		});
	}
}
