package com.dravoro.sportup.resultat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dravoro.sportup.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Lists the races of one event, taken from the list passed in the arguments. A click opens either
 * the race results or the race's PDF.
 */
public class DCResultatDetailFragment extends Fragment {

	public static final String ARG_NUMBER = "number";
	public static final String ARG_LIST = "list";
	private ProgressDialog progressDialog;

	ArrayList<HashMap<String, String>> newItem;
	
	private static final String TAG_NUM_EVT = "NUM_EVT";
	private static final String TAG_TITRE = "COURSE";
	private static final String TAG_PDF = "FICHIER";
	private static final String TAG_NUM_COURSE = "NUM_COURSE";

	private ListView listView;
	String mCurrentNum = new String();
	ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();

	// La classe qui gère le contrôleur va devoir s'assurer qu'elle implémente
	// cette interface
	public interface ResultatDetailSelectedListener {
		public void resultatDetailLineSelected(String numCourse, String titre,
				String titreEvt);
		public void resultatPdfLineSelected(String url);
		public void backLineSelected();
	}

	// Ceci est la callback que nous devons déclarer pour transmettre le message
	// au controleur
	ResultatDetailSelectedListener mCallback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Assurons nous que la classe implemente le callback
		try {
			// Fails fast if the host activity does not implement the listener.
			mCallback = (ResultatDetailSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ResultatDetailSelectedListener");
		}
	}

	// /////////////////// CYCLE DE VIE DE L'APPLICATION ////////////////////////
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Gonfler le layuot
		View view = inflater.inflate(R.layout.plus_detail_list, null);

		// Nous avons besoin d'un objet array pour y attacher notre liste
		// d'items
		listView = (ListView) view.findViewById(R.id.list);
		// newItem is filled in onCreate, which runs before onCreateView. When it is empty no
		// adapter is set, and the list stays blank.
		if (!newItem.isEmpty()) {
			downloaderFinished();
		}

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On récupère l'argument injecté par la création de cette fragment
		mCurrentNum = getArguments().getString(ARG_NUMBER);
		// On récupère la liste des évenements
		mList = (ArrayList<HashMap<String, String>>) getArguments()
				.getSerializable(ARG_LIST);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setInverseBackgroundForced(true);

		newItem = new ArrayList<HashMap<String, String>>();
		// Keeps only the entries whose NUM_EVT equals this event's number. An entry without
		// NUM_EVT throws NullPointerException.
		for(int i=0; i < mList.size(); i++) {
			HashMap<String,String> map =  mList.get(i);
			if (map.get(TAG_NUM_EVT).equals(mCurrentNum)) {
	            
				newItem.add(map);		            
	        }
		}
	}

	// Création et chargement de la liste 
	private void downloaderFinished() {
		// Sorted in place by race title, so a click position indexes the same entry in newItem.
		Collections.sort(newItem,
				new Comparator<HashMap<String, String>>() {
					@Override
					public int compare(HashMap<String, String> e1,
							HashMap<String, String> e2) {
						return (e1.get(TAG_TITRE).compareTo(e2
								.get(TAG_TITRE)));
					}
				});

		SimpleAdapter adapter = new SimpleAdapter(getActivity(), newItem,
				R.layout.list_item_titre, new String[] { "COURSE" },
				new int[] { R.id.titre });
		listView.setAdapter(adapter);
		// traitement du clic dans la liste 
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				HashMap<String, String> map = newItem.get(position);

				// An empty FICHIER means the race has results to show. Otherwise the file is
				// opened through the online document viewer. A missing FICHIER throws
				// NullPointerException.
				if (map.get(TAG_PDF).equals("")) {
					// The event title is read from the EVENEMENT key, which is not among the
					// declared tags.
					mCallback.resultatDetailLineSelected(map.get(TAG_NUM_COURSE),map.get(TAG_TITRE),map.get("EVENEMENT"));
				} else {
					 String url = "http://docs.google.com/viewer?embedded=true&url=" + map.get(TAG_PDF);
					 mCallback.resultatPdfLineSelected(url);
				}
			}

		});

	}

}
