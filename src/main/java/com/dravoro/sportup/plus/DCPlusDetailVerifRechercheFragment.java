package com.dravoro.sportup.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;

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

/**
 * List screen that searches the registrants of one event by name and shows the matches sorted by
 * name. The host activity must implement RechercheDetailSelectedListener, or attaching fails.
 */
public class DCPlusDetailVerifRechercheFragment extends ListFragment {
	public static final String ARG_NUMBER = "number";

	// On déclare l'interface qui permet de déclencher un retour à la liste
	RechercheDetailSelectedListener mCallback;

	// Numéro de l'évènement
	String mCurrentNum = new String();

	// JSON Node names
	private static final String TAG_NOM = "NOM";
	private static final String TAG_DOSSIER = "DOSSIER";
	private static final String TAG_NAISSANCE = "NAISSANCE";
	private static final String TAG_VILLE = "VILLE";
	private static final String TAG_PRENOM = "PRENOM";
	private DownloaderAsyncTask task;

	private ProgressDialog progressDialog; // On déclare la pop-up de
											// chargement

	private EditText search;

	ArrayList<HashMap<String, String>> listItem;

	private String modeSearch = null;

	protected ImageButton button;

	public interface RechercheDetailSelectedListener {
		public void backLineSelected();
	}

	// Au chargement du container, on s'assure que l'on puisse utiliser le
	// callback
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host without the interface fails here, with a message naming the activity.
			mCallback = (RechercheDetailSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement RechercheDetailSelectedListener");
		}
	}

	// Création de la vue
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.detail_verif_fragment, null);

		search = (EditText) view.findViewById(R.id.search);
		Drawable d = getResources().getDrawable(R.drawable.ic_action_search);
		Bitmap b = ((BitmapDrawable) d).getBitmap();

		Drawable newdrawable = new BitmapDrawable(getResources(),
				Bitmap.createScaledBitmap(b, 30, 30, true));

		search.setCompoundDrawablesWithIntrinsicBounds(newdrawable, null, null,
				null);

		search.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				boolean action = false;
				// Only the key-down of Enter starts a search and is consumed. Each press starts a
				// new task and replaces the reference in task.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
					// The text is read now because loadInscrits reads modeSearch on the background
					// thread. A fresh listItem keeps a previous search's rows out of the new
					// results.
					modeSearch = search.getText().toString();
					if (task != null)
						task.cancel(false);
					listItem = new ArrayList<HashMap<String, String>>();
					// progressDialog already exists here because onCreate runs before
					// onCreateView.
					progressDialog.show();
					task = new DownloaderAsyncTask();
					task.execute();
					action = true;
				}
				return action;
			}
		});

		// Retourne la vue
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancelling keeps onPostExecute from running on a dead view, so its dialog is closed
		// here. The running thread is interrupted only when the fragment is detached.
		if (task != null)
			task.cancel(isDetached());// Annule l'AsyncTask dans
										// la
										// Fragment
		progressDialog.dismiss();
	}

	// Au chargement de l'activité
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On get le numéro de l'évenement
		mCurrentNum = getArguments().getString(ARG_NUMBER);

		// On masque le clavier
		getActivity().getWindow().setSoftInputMode(
				LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// On instancie la pop-up de chargement
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setInverseBackgroundForced(true);
		listItem = new ArrayList<HashMap<String, String>>();
	}

	// Lorsque le téléchargement des données est terminée
	private void downloaderFinished() {

		// Fonction pour trier le tableau ListItem
		Collections.sort(listItem, new Comparator<HashMap<String, String>>() {
			public int compare(HashMap<String, String> element1,
					HashMap<String, String> element2) {

				// On tri par le nom
				return element1.get("NOM").compareTo(element2.get("NOM"));
			}
		});

		// On affecte le tableau ListItem à la vue
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), listItem,
				R.layout.list_item_verif, new String[] { TAG_NOM, TAG_DOSSIER,
						TAG_NAISSANCE, TAG_VILLE }, new int[] {
						R.id.nom, R.id.dossier, R.id.naissance,
						R.id.ville });

		setListAdapter(adapter);
	}

	// Afficher un message d'erreur
	private void afficheMsgErr(final String err) {
		// Also called from the download thread: the dialog is shown on the UI thread.
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity).setTitle("Erreur")
						.setMessage(err).setNeutralButton("Fermer", null).show();
			}
		});
	}

	// Le téléchargement et le traitement JSON
	private void loadInscrits() {
		// The list of the search that started this download.
		ArrayList<HashMap<String, String>> items = listItem;
		// JSON => Déclaration des variables nécessaire à la connexion
		JSONParser jParser = new JSONParser(); // JSONParser => class JSON
												// Appel du parser
		JSONObject json = null;
		try {
			// The URL is the resource prefix, then the event number, then the encoded search text,
			// e.g. "Le Roux" is sent as "SEARCH_NOM=Le+Roux".
			String url = getString(R.string.INSCRIPTIONSEARCH)
					+ mCurrentNum + "&SEARCH_NOM="
					+ URLEncoder.encode(modeSearch, "UTF-8"); // Création
																// de l'URL
																// de
																// recherche
			json = jParser.getJSONFromUrl(url); // Récupération du JSON en
												// fonction de l'URL

		} catch (JSONException e) { // Erreur : Problème de connexion
			afficheMsgErr("JSONException");
		} catch (UnsupportedEncodingException e) { // Erreur : Problème de
													// connexion
			afficheMsgErr("UnsupportedEncodingException");
		} catch (ClientProtocolException e) { // Erreur : Problème de connexion
			afficheMsgErr("ClientProtocolException");
		} catch (IOException e) { // Erreur : Problème de connexion
			afficheMsgErr(getString(R.string.Impossible));
		} catch (Exception e) { // Erreur : Problème de connexion
			afficheMsgErr(getString(R.string.Impossible));
		}

		// json stays null after any exception above, so listItem stays empty.
		if (json != null) {
			try {
				Iterator<?> keys = json.keys();

				while (keys.hasNext()) {
					String key = (String) keys.next();
					// Only object values count as registrants; other top-level keys are skipped.
					// keys() gives no fixed order, which is why the list is sorted afterwards.
					if (json.get(key) instanceof JSONObject) {
						// Création de l'objet JSONObject
						JSONObject item = json.getJSONObject(key);

						// Récupération de la valeur de l'attribut JSON
						String dossier = item.getString(TAG_DOSSIER);
						String naissance = item.getString(TAG_NAISSANCE);
						String ville = item.getString(TAG_VILLE);
						String nom = item.getString(TAG_NOM);
						String prenom = item.getString(TAG_PRENOM);
						// NOM holds "nom prenom", e.g. "DUPONT" and "Jean" give "DUPONT Jean".
						// PRENOM is not stored on its own.
						nom = nom + " " + prenom;

						Log.i("MESSAGE NOM : ", nom);

						HashMap<String, String> map = new HashMap<String, String>();

						map.put(TAG_DOSSIER, dossier);
						map.put(TAG_NAISSANCE, naissance);
						map.put(TAG_VILLE, ville);
						map.put(TAG_NOM, nom);

						// Et enfin on l'affecte dans une liste
						items.add(map);
					}
				}
			} catch (JSONException e) { // Erreur : Problème de connexion
				afficheMsgErr("JSONException");
			}
		}

	}

	// Le thread pour télécharger le JSON de manière asynchrone
	private class DownloaderAsyncTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Set only when an exception escapes loadInscrits. Errors caught inside loadInscrits leave this
		 * null, so the list is still shown.
		 */
		private String error = null;

		// Thread de téléchargement du JSON
		protected Void doInBackground(Void... params) {
			try {
				loadInscrits();
			} catch (Exception e) {
				error = e.getMessage();
			}
			return null;
		}

		// Lorsque le téléchargement s'est effectué
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog is closed before either the error message or the list appears.
			progressDialog.dismiss(); // On dismiss la pop-up de chargement

			// On affecte les données téléchargées à la vue
			if (error != null) {
				new AlertDialog.Builder(getActivity())
						.setMessage(getString(R.string.Aucun))
						.setNeutralButton("Fermer", null).show();
			} else {
				// Runs on the UI thread, so the adapter can be set here.
				downloaderFinished();
			}
		}
	}

}
