/*
 * Shows one course's race results as a paged, searchable list, using two background tasks that
 * onCreate starts together. DownloaderResultatTask runs loadResultat to fetch the total result
 * count into listResultat and then nbResultat. DownloaderAsyncTask runs loadClassement to append
 * one page or one search result set to listItem, and downloaderFinished then sorts and binds it.
 * The back and next buttons move pos by pas, and the Enter key stores the search text in
 * modeSearch; each of these first gives listItem a fresh list and then starts a new
 * DownloaderAsyncTask. Tapping a row opens a detail dialog that can share the result as text.
 */
package com.dravoro.sportup.resultat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dravoro.sportup.JSONParser;
import com.dravoro.sportup.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class DCResultatDetailCourseFragment extends ListFragment {
	public static final String ARG_NUMBER = "number";
	public static final String ARG_COURSE = "course";
	public static final String ARG_EVENEMENT = "evenement";
	/**
	 * Page size, copied into pas in onCreate, so each paged request asks for 100 results starting
	 * at offset pos.
	 */
	public static final int NBRESULT = 100;
	protected ImageButton back;
	protected ImageButton next;
	private EditText search;
	// Json Nodes names
	private static final String TAG_DOSSARD = "DOSSARD";
	private static final String TAG_TEMPS = "TEMPS";
	private static final String TAG_NOM = "NOM";
	private static final String TAG_PRENOM = "PRENOM";
	private static final String TAG_NB_RESULTAT = "NB_RESULTAT";
	private static final String TAG_TOTAL_CAT = "TOTAL_CAT";
	private static final String TAG_CAT = "CAT";
	private static final String TAG_CLASS_CAT = "CLASS_CAT";
	private static final String TAG_GENERAL = "GENERAL";
	private static final String TAG_LIBRE1 = "LIBRE1";
	private static final String TAG_LIBRE2 = "LIBRE2";
	private static final String TAG_LIBRE3 = "LIBRE3";
	private static final String TAG_LIBRE4 = "LIBRE4";
	private static final String TAG_LIBRE5 = "LIBRE5";
	private static final String TAG_SORT = "SORT";
	/**
	 * Offset of the first result of the current page; it starts at 0 and only moves in steps of
	 * pas, so it stays a multiple of pas.
	 */
	int pos;
	/**
	 * Total number of results, set by downloaderResultatFinished; it stays 0 until the count task
	 * finishes, so until then the next button does nothing.
	 */
	int nbResultat;
	int pas;
	/**
	 * Rows of the page being shown; loadClassement appends to it and downloaderFinished sorts it
	 * and hands it to the adapter.
	 */
	ArrayList<HashMap<String, String>> listItem;
	ArrayList<HashMap<String, String>> listResultat;
	private ProgressDialog progressDialog;
	private DownloaderAsyncTask task;
	private DownloaderResultatTask taskResult;
	/**
	 * Course identifier taken from ARG_NUMBER and appended to every request URL.
	 */
	String mCurrentNum = new String();
	/**
	 * Null means the paged listing; otherwise the search text that loadClassement turns into a bib
	 * or name query.
	 */
	private String modeSearch = null;

	// La classe qui gère le contrôleur va devoir s'assurer qu'elle implémente
	// cette interface
	public interface ResultatDetailCourseSelectedListener {
		public void backLineSelected();
	}

	// Ceci est la callback que nous devons déclarer pour transmettre le message
	// au controleur
	ResultatDetailCourseSelectedListener mCallback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Assurons nous que la classe implemente le callback
		try {
			// If the activity does not implement the listener, the cast fails and a
			// ClassCastException naming the activity is thrown at attach time.
			mCallback = (ResultatDetailCourseSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ResultatDetailCourseSelectedListener");
		}
	}

	// /////////////////// Interface graphique //////////////////////
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Gonfler le layuot
		View view = inflater.inflate(R.layout.resultat_course_fragment, null);

		search = (EditText) view.findViewById(R.id.search);
		back = (ImageButton) view.findViewById(R.id.buttonBack);
		next = (ImageButton) view.findViewById(R.id.buttonNext);
		Drawable dr = getResources().getDrawable(R.drawable.ic_action_search);
		// The cast requires the search icon resource to be a bitmap drawable; the bitmap is scaled
		// to 30x30 pixels before being set as the field's left drawable.
		Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
		Drawable d = new BitmapDrawable(getResources(),
				Bitmap.createScaledBitmap(bitmap, 30, 30, true));
		search.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);

		search.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Reacting only to ACTION_DOWN runs the search once per Enter press rather than on
				// both down and up, and returning true consumes the key; other keys return false
				// so typing works normally.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
					// The stored text chooses the query in loadClassement: "42" searches by bib,
					// "Martin" searches by name, and empty text fails isNumeric and becomes a name
					// search for an empty string.
					modeSearch = search.getText().toString();

					// loadClassement appends to listItem, so each load needs a fresh list or pages
					// would merge.
					listItem = new ArrayList<HashMap<String, String>>();
					progressDialog.show();
					task = new DownloaderAsyncTask();
					task.execute();
					return true;
				}
				return false;
			}
		});
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Goes back only when a previous page exists: with pos 100 and pas 100, pos
				// becomes 0; at pos 0 the click is ignored.
				if (pos >= pas) {
					pos -= pas;
					listItem = new ArrayList<HashMap<String, String>>();
					progressDialog.show();
					task = new DownloaderAsyncTask();
					task.execute();
				}
			}

		});
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// With nbResultat 250 and pas 100, pos goes 0, 100, 200; at 200 the test 300 < 250
				// fails, so the last page stays.
				if ((pos + pas) < nbResultat) {
					pos += pas;
					listItem = new ArrayList<HashMap<String, String>>();
					progressDialog.show();
					task = new DownloaderAsyncTask();
					task.execute();
				}
			}
		});

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (task != null) {
			// A cancelled AsyncTask skips onPostExecute, so a load that finishes late does not
			// touch the dismissed dialog or the list; the interrupt flag is true only when the
			// fragment is detached.
			task.cancel(isDetached());
		}
		if (taskResult != null) {
			taskResult.cancel(isDetached());

		}
		// The progress dialog belongs to the activity window, so it is dismissed together with the
		// view.
		progressDialog.dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On récupère l'argument injecté par la création de cette fragment
		mCurrentNum = getArguments().getString(ARG_NUMBER);
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setInverseBackgroundForced(true);
		// This dialog is dismissed by DownloaderAsyncTask.onPostExecute only; the count task never
		// touches it.
		progressDialog.show();

		// create new arrayList
		listItem = new ArrayList<HashMap<String, String>>();
		listResultat = new ArrayList<HashMap<String, String>>();
		pas = NBRESULT;
		pos = 0;
		// Both tasks run independently and may finish in either order; paging needs nbResultat,
		// while the list needs only listItem.
		taskResult = new DownloaderResultatTask();
		taskResult.execute();
		task = new DownloaderAsyncTask();
		task.execute();

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
			// On ajoute les informations de la liste, lues dans la liste affichée
			@SuppressWarnings("unchecked")
			final HashMap<String, String> map = (HashMap<String, String>) l.getItemAtPosition(position);
			View view = getActivity().getLayoutInflater().inflate(
					R.layout.dialog_view_fragment, null);
			TextView name = (TextView) view.findViewById(R.id.name);
			name.setText(map.get(TAG_NOM).toString());
			TextView dossard = (TextView) view.findViewById(R.id.dossard);
			dossard.setText("Dossard "
					+ map.get(TAG_DOSSARD).toString());
			TextView temps = (TextView) view.findViewById(R.id.temps);
			temps.setText("Temps " + map.get(TAG_TEMPS).toString());
			TextView arrive = (TextView) view.findViewById(R.id.arrive);
			// Shows the overall rank against the total count, e.g. "12 sur 250"; it shows "sur 0"
			// if the count task has not finished.
			arrive.setText(getString(R.string.Arrive) + " "
					+ map.get(TAG_GENERAL).toString() + " sur " + nbResultat );
			TextView categorie = (TextView) view.findViewById(R.id.categorie);
			// Builds text such as "3 sur 40 <Categorie> SEN" from the category rank, category size
			// and category name.
			categorie.setText(map.get(TAG_CLASS_CAT)
					+ " sur " + map.get(TAG_TOTAL_CAT) + " "
					+ getString(R.string.Categorie) + " "
					+ map.get(TAG_CAT).toString());
			TextView libre1 = (TextView) view.findViewById(R.id.libre1);
			libre1.setText(map.get(TAG_LIBRE1).toString());
			TextView libre2 = (TextView) view.findViewById(R.id.libre2);
			libre2.setText(map.get(TAG_LIBRE2).toString());
			TextView libre3 = (TextView) view.findViewById(R.id.libre3);
			libre3.setText(map.get(TAG_LIBRE3).toString());
			TextView libre4 = (TextView) view.findViewById(R.id.libre4);
			libre4.setText(map.get(TAG_LIBRE4).toString());
			TextView libre5 = (TextView) view.findViewById(R.id.libre5);
			libre5.setText(map.get(TAG_LIBRE5).toString());
			
			ImageView imageView = (ImageView) view.findViewById(R.id.icon);
			// Tapping the icon sends a plain-text ACTION_SEND with the event as subject and rank,
			// course and time as body; createChooser lets the user pick the app.
			imageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg) {
					String classementGeneral = map.get(TAG_GENERAL).toString();
					String course = getArguments().getString(ARG_COURSE);
					String temps = map.get(TAG_TEMPS).toString();
					
				  	Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				  	sharingIntent.setType("text/plain");
				  	sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getArguments().getString(ARG_EVENEMENT));
				  	sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "J'ai terminé "+ classementGeneral + " sur la course "+ course + " avec un temps de "+temps);
				  	startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_text)));

				}
				});
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setInverseBackgroundForced(true);
			final AlertDialog alert = builder.create();
			
			// Zero padding lets the inflated detail layout fill the whole dialog.
			alert.setView(view, 0, 0, 0, 0);
			alert.show();
		}

	// Création et chargement de la liste
	private void downloaderFinished() {
		// SORT is compared as a string, and the zero padding from loadClassement makes string
		// order match numeric order: "0009" comes before "0010", whereas "9" would come after
		// "10".
		Collections.sort(listItem, new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> e1,
					HashMap<String, String> e2) {
				return (e1.get(TAG_SORT).compareTo(e2.get(TAG_SORT)));
			}
		});

		// Binds GENERAL, NOM and TEMPS of each map to the rank, name and time views of a row.
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), listItem,
				R.layout.list_item_resultat_course, new String[] { "GENERAL",
						"NOM", "TEMPS" }, new int[] { R.id.classement,
						R.id.name, R.id.time });
		setListAdapter(adapter);

	}

	/**
	 * Accepts anything Double.parseDouble parses, such as "12", "-5" or "1e3"; empty or null input
	 * throws inside the try and yields false.
	 */
	public boolean isNumeric(String str) {
		try {
			Double.parseDouble(str);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	// Affiche un message d'erreur
	private void afficheMsgErr(final String msg) {
		// Also called from the download thread: the dialog is shown on the UI thread.
		final Activity activity = getActivity();
		// loadClassement and loadResultat call this from worker threads, and the dialog has to be
		// built on the UI thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity).setTitle("Erreur")
						.setMessage(msg).setNeutralButton("Fermer", null).show();
			}
		});
	}

	// Load the results JSON from server
	private void loadClassement() {
		JSONParser jParser = new JSONParser();
		String url = null;
		JSONObject json = null;

		try {

			// Three URL forms: a paged listing with pas and debut=pos, a bib search, or a name
			// search; the search forms carry no paging parameters.
			if (modeSearch == null) {
				url = getString(R.string.RESULTATDETAILURL) + mCurrentNum
						+ "&pas=" + pas + "&debut=" + pos;
			} else if (isNumeric(modeSearch)) {
				url = getString(R.string.RESULTATDOSSARD) + mCurrentNum
						+ "&SEARCH_DOSSARD=" + modeSearch;
			} else {
				url = getString(R.string.RESULTATNOM) + mCurrentNum
						+ "&SEARCH_NOM=" + URLEncoder.encode(modeSearch, "UTF-8");
			}

			// Any failure leaves json null and shows a message; the caller still sees normal
			// completion, so an empty list is then bound.
			json = jParser.getJSONFromUrl(url);

		} catch (JSONException ex) {
			afficheMsgErr("JSONException");
		} catch (UnsupportedEncodingException ex) {
			afficheMsgErr("UnsupportedEncodingException");
		} catch (ClientProtocolException ex) {
			afficheMsgErr("ClientProtocolException");
		} catch (IOException e) {
			afficheMsgErr(getString(R.string.Impossible));
		} catch (Exception e) {
			afficheMsgErr(getString(R.string.Impossible));
		}
		if (json != null) {
			try {
				// Each top-level value that is a JSONObject is one result and other values are
				// skipped; a field missing from an object throws JSONException, ending the loop,
				// and the rows added before it stay.
				Iterator<?> keys = json.keys();

				while (keys.hasNext()) {
					String key = (String) keys.next();
					if (json.get(key) instanceof JSONObject) {
						// if it's jsonobject, then do your logic
						JSONObject item = json.getJSONObject(key);
						String general = item.getString(TAG_GENERAL);
						String dossard = item.getString(TAG_DOSSARD);
						String temps = item.getString(TAG_TEMPS);
						String nom = item.getString(TAG_NOM);
						String prenom = item.getString(TAG_PRENOM);
						nom = nom + " " + prenom;
						String totalcat = item.getString(TAG_TOTAL_CAT);
						String cat = item.getString(TAG_CAT);
						String classCat = item.getString(TAG_CLASS_CAT);
						String libre1 = item.getString(TAG_LIBRE1);
						String libre2 = item.getString(TAG_LIBRE2);
						String libre3 = item.getString(TAG_LIBRE3);
						String libre4 = item.getString(TAG_LIBRE4);
						String libre5 = item.getString(TAG_LIBRE5);
						String sort = general;

						// modification de la chaine car probleme pour le tri
						// (jusqu'à 9999 coureurs)
						if (Integer.parseInt(general) < 10) {
							sort = "000" + general;
						} else if (Integer.parseInt(general) > 9
								&& Integer.parseInt(general) < 100) {
							sort = "00" + general;
						} else if (Integer.parseInt(general) > 99
								&& Integer.parseInt(general) < 1000) {
							sort = "0" + general;
						}

						Log.d("MESSAGE NUMERO : ", general);

						HashMap<String, String> map = new HashMap<String, String>();

						map.put(TAG_GENERAL, general);
						map.put(TAG_DOSSARD, dossard);
						map.put(TAG_TEMPS, temps);
						map.put(TAG_NOM, nom);
						map.put(TAG_TOTAL_CAT, totalcat);
						map.put(TAG_CAT, cat);
						map.put(TAG_CLASS_CAT, classCat);
						map.put(TAG_LIBRE1, libre1);
						map.put(TAG_LIBRE2, libre2);
						map.put(TAG_LIBRE3, libre3);
						map.put(TAG_LIBRE4, libre4);
						map.put(TAG_LIBRE5, libre5);
						map.put(TAG_SORT, sort);
						listItem.add(map);
					}

				}
			} catch (JSONException ex) {
				afficheMsgErr("JSONException");
			}
		}
	}

	// Execute le loadClassement en tache de fond afin de charger la liste des
	// résultats
	private class DownloaderAsyncTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Message of an exception that escaped loadClassement, such as a NumberFormatException
		 * from a non-numeric rank; a null message leaves it null, so the list is still bound.
		 */
		private String error = null;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				loadClassement();
			} catch (Exception e) {
				error = e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (error != null) {
				// Only an error whose message equals R.string.error shows the "Aucun" dialog; any
				// other error shows nothing and leaves the previous adapter in place.
				if (error.equals(getString(R.string.error))) {
					new AlertDialog.Builder(getActivity())
							.setMessage(getString(R.string.Aucun))
							.setNeutralButton("Fermer", null).show();
				}
			} else {
				downloaderFinished();
			}

		}
	}

	private void downloaderResultatFinished() {
		// Only the first entry is used. If the count response held no object, nbResultat stays
		// 0; a non-integer count throws NumberFormatException.
		if (!listResultat.isEmpty()) {
			nbResultat = Integer.parseInt((listResultat.get(0)
					.get(TAG_NB_RESULTAT)).toString());
		}
	}

	// Load nb résultat nécessaire pour le passage de page
	private void loadResultat() {
		JSONParser jParser = new JSONParser();
		String url = null;
		JSONObject json = null;

		try {

			// The count request uses only the course number, with no paging or search parameters.
			url = getString(R.string.RESULTATCOURSEURL) + mCurrentNum;
			json = jParser.getJSONFromUrl(url);

		} catch (JSONException ex) {
			afficheMsgErr("JSONException");
		} catch (UnsupportedEncodingException ex) {
			afficheMsgErr("UnsupportedEncodingException");
		} catch (ClientProtocolException ex) {
			afficheMsgErr("ClientProtocolException");
		} catch (IOException e) {
			afficheMsgErr(getString(R.string.Impossible));
		} catch (Exception e) {
			afficheMsgErr(getString(R.string.Impossible));
		}
		if (json != null) {
			try {
				Iterator<?> keys = json.keys();

				while (keys.hasNext()) {
					String key = (String) keys.next();
					// Every object found adds one NB_RESULTAT entry, but
					// downloaderResultatFinished reads only the first one added.
					if (json.get(key) instanceof JSONObject) {
						// if it's jsonobject, then do your logic
						JSONObject item = json.getJSONObject(key);
						String nb = item.getString(TAG_NB_RESULTAT);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put(TAG_NB_RESULTAT, nb);
						listResultat.add(map);
					}

				}
			} catch (JSONException ex) {
				afficheMsgErr("JSONException");
			}
		}
	}

	// Execute le loadResultat en tache de fond afin de charger la liste des
	// résultats
	private class DownloaderResultatTask extends AsyncTask<Void, Void, Void> {

		private String error = null;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				loadResultat();
			} catch (Exception e) {
				error = e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Reached only when an exception escapes loadResultat; the errors caught inside it
			// have already shown their own message.
			if (error != null) {
				afficheMsgErr(getString(R.string.Impossible));

			} else {
				downloaderResultatFinished();
			}

		}
	}
}
