package com.dravoro.sportup.calendrier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.dravoro.sportup.JSONParser;
import com.dravoro.sportup.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment affichant le détail d'une course
 * 
 */
public class DCCalendrierCourseDetailFragment extends Fragment {

	/**
	 * Set in onAttach. The host activity must implement the interface, or attaching fails with
	 * ClassCastException.
	 */
	CalendrierCourseDetailSelectedListener mCallback;
	/**
	 * Null until the first load. onCreateView uses null to choose between fetching and
	 * redisplaying, so a view recreated for the same fragment instance reuses this object without
	 * a new request.
	 */
	private CalendrierDetailDTO mCalendrierDetailDTO;
	public static final String ARG_NUM_COURSE = "num_course";
	public static final String ARG_COURSE = "course";
	private TextView mEvenementView;
	private TextView mCourseView;
	private WebView mInfosView;
	private Button mOrganisateur;
	private DownloaderAsyncTask task;
	private ProgressDialog mProgressDialog;

	private static final String TAG_AFFICHE = "AFFICHE";
	private static final String TAG_BI = "BI";
	private static final String TAG_COURSE = "COURSE";
	private static final String TAG_DATE = "DATE";
	private static final String TAG_DEP = "DEP";
	private static final String TAG_DISTANCE = "DISTANCE";
	private static final String TAG_EVENEMENT = "EVENEMENT";
	private static final String TAG_INFOS = "INFOS";
	private static final String TAG_INSC = "INSC";
	private static final String TAG_LIEU = "LIEU";
	private static final String TAG_NUM_COURSE = "NUM_COURSE";
	private static final String TAG_ORG_ADR1 = "ORG_ADR1";
	private static final String TAG_ORG_ADR2 = "ORG_ADR2";
	private static final String TAG_ORG_CLUB = "ORG_CLUB";
	private static final String TAG_ORG_CP = "ORG_CP";
	private static final String TAG_ORG_EMAIL = "ORG_EMAIL";
	private static final String TAG_ORG_FAX = "ORG_FAX";
	private static final String TAG_ORG_NET = "ORG_NET";
	private static final String TAG_ORG_NOM = "ORG_NOM";
	private static final String TAG_ORG_TEL = "ORG_TEL";
	private static final String TAG_ORG_VILLE = "ORG_VILLE";

	/* Activity dialoguer avec le fragment */
	public interface CalendrierCourseDetailSelectedListener {
		public void calendrierCourseDetailSelected(CalendrierDetailDTO aCalendrierDetailDTO);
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
			mCallback = (CalendrierCourseDetailSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement CalendrierCourseSelectedListener");
		}
	}

	/**
	 * création de la vue du fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// le fragment
		View view = inflater.inflate(R.layout.course_detail, null);
		// recupere la vue
		mEvenementView = (TextView) view.findViewById(R.id.evenement);
		mCourseView = (TextView) view.findViewById(R.id.course);
		mInfosView = (WebView) view.findViewById(R.id.infos);
		mOrganisateur = (Button) view.findViewById(R.id.buttonOrganisateur);
		/* boite de chargement progrssDialog */
		mProgressDialog = new ProgressDialog(DCCalendrierCourseDetailFragment.this.getActivity());
		mProgressDialog.setMessage(getString(R.string.loading));
		mProgressDialog.setInverseBackgroundForced(true);
		// Shown on both branches. When data is already present, downloaderFinished dismisses it
		// straight away.
		mProgressDialog.show();
		if (mCalendrierDetailDTO == null) {
			task = new DownloaderAsyncTask();
			task.execute();
		} else {
			downloaderFinished();
		}
		
		return view;
	}

	/**
	 * The download and its dialog end with the view. A download that had not ended leaves no
	 * detail, so the next view fetches it again.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mProgressDialog.dismiss();
		if (task != null && task.cancel(isDetached())) {
			mCalendrierDetailDTO = null;
		}
	}

	/**
	 * Dés la création du fragment
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * AsyncTask appele lorsque la tache asynchrone est terminee
	 */
	private void downloaderFinished() {
		mProgressDialog.dismiss();
		mEvenementView.setText(mCalendrierDetailDTO.getEvenement());
		mCourseView.setText(mCalendrierDetailDTO.getCourse());
		String infosFinal = "Distance : " + mCalendrierDetailDTO.getDistance() + " Km<br><br>" + mCalendrierDetailDTO.getInfos();
		mInfosView.loadData(infosFinal, "text/html; charset=UTF-8", null);
		mOrganisateur.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				// transmet le détail de la course à l'activité
				mCallback.calendrierCourseDetailSelected(mCalendrierDetailDTO);
				
			}
		});
	}

	/**
	 * ASyncTask, traitement Async
	 * 
	 */
	private class DownloaderAsyncTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Only whether this is null matters: null leads to downloaderFinished, anything else to
		 * the generic error dialog.
		 */
		private String error = null;

		/**
		 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
		 */
		protected Void doInBackground(Void... params) {
			try {
				// remplir calendrierDetail
				loadDetailCourse();
			} catch (Exception e) {
				// Only exceptions that escape loadDetailCourse land here. Failures it catches
				// itself leave error null, so the view is filled with whatever fields were set.
				error = e.getMessage();
			}
			return null;
		}

		/**
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (error != null) {
				mProgressDialog.dismiss();
				afficheMsgErr(getString(R.string.Impossible));
			} else {
				downloaderFinished();
			}
		}
	}

	/**
	 * affiche un Dialog d'erreur
	 * 
	 * @param msg
	 */
	private void afficheMsgErr(final String msg) {
		// Also called from the download thread: the dialog is shown on the UI thread.
		final Activity activity = getActivity();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity).setTitle("Erreur").setMessage(msg).setNeutralButton("Fermer", null).show();
			}
		});
	}

	/**
	 * appel JSON et récupère les info pour l'objet CalendrierDetail
	 */
	private void loadDetailCourse() {
		// From here on the field is non-null, even if the fetch below fails. A later onCreateView
		// will then redisplay this object instead of fetching again, unless the view went away
		// before this download ended.
		mCalendrierDetailDTO = new CalendrierDetailDTO();
		// creation de l'objet JSON
		JSONParser jParser = new JSONParser();
		JSONObject json = null;
		// Needs arguments holding num_course as a String. It is appended without encoding, so "42"
		// becomes the base link followed by 42.
		try {
			// recupere le lien et complete avec le numero de la course
			String link = getString(R.string.CALENDRIERDETAIL) + getArguments().getString("num_course");
			// lien du fichier JSON
			json = jParser.getJSONFromUrl(link);
		} catch (JSONException e) {
			afficheMsgErr("JSONException");
		} catch (UnsupportedEncodingException e) {
			afficheMsgErr("UnsupportedEncodingException");
		} catch (ClientProtocolException e) {
			afficheMsgErr("ClientProtocolException");
		} catch (IOException e) {
			afficheMsgErr(getString(R.string.Impossible));
		} catch (Exception e) {
			afficheMsgErr(getString(R.string.Impossible));
		}

		// If the fetch failed, json is still null and the new DTO keeps its empty defaults.
		if (json != null) {
			try {
				// retourne un iterator sur les elements du json
				Iterator<?> keys = json.keys();
				// recupere les donnees
				while (keys.hasNext()) {
					String key = (String) keys.next();
					if (json.get(key) instanceof JSONObject) {
						JSONObject obj = json.getJSONObject(key);
						// seuls les objets JSON sont lus comme CalendrierDetail
						try {
							// AFFICHE is the only optional key. Any other missing key throws at
							// its getString and jumps to the catch below, leaving the fields set
							// before it.
							mCalendrierDetailDTO.setAffiche(obj.getString(TAG_AFFICHE));
						} catch (JSONException e) {
							// si affiche n'existe pas
							mCalendrierDetailDTO.setAffiche("");
						}
						mCalendrierDetailDTO.setBi(obj.getString(TAG_BI));
						mCalendrierDetailDTO.setCourse(obj.getString(TAG_COURSE));
						mCalendrierDetailDTO.setDate(obj.getString(TAG_DATE));
						mCalendrierDetailDTO.setDep(obj.getString(TAG_DEP));
						mCalendrierDetailDTO.setDistance(obj.getString(TAG_DISTANCE));
						mCalendrierDetailDTO.setEvenement(obj.getString(TAG_EVENEMENT));
						mCalendrierDetailDTO.setInfos(obj.getString(TAG_INFOS));
						// Only the exact, case-sensitive "OUI" means registration is open. Any
						// other value means false.
						if (obj.getString(TAG_INSC).equals("OUI")) {
							mCalendrierDetailDTO.setInscription(true);
						} else {
							mCalendrierDetailDTO.setInscription(false);
						}
						mCalendrierDetailDTO.setLieu(obj.getString(TAG_LIEU));
						mCalendrierDetailDTO.setNum_course(obj.getString(TAG_NUM_COURSE));
						mCalendrierDetailDTO.setOrg_adr1(obj.getString(TAG_ORG_ADR1));
						mCalendrierDetailDTO.setOrg_adr2(obj.getString(TAG_ORG_ADR2));
						mCalendrierDetailDTO.setOrg_club(obj.getString(TAG_ORG_CLUB));
						mCalendrierDetailDTO.setOrg_cp(obj.getString(TAG_ORG_CP));
						mCalendrierDetailDTO.setOrg_email(obj.getString(TAG_ORG_EMAIL));
						mCalendrierDetailDTO.setOrg_fax(obj.getString(TAG_ORG_FAX));
						mCalendrierDetailDTO.setOrg_net(obj.getString(TAG_ORG_NET));
						mCalendrierDetailDTO.setOrg_Nom(obj.getString(TAG_ORG_NOM));
						mCalendrierDetailDTO.setOrg_tel(obj.getString(TAG_ORG_TEL));
						mCalendrierDetailDTO.setOrg_ville(obj.getString(TAG_ORG_VILLE));
					}
				}
			} catch (JSONException e) {
				afficheMsgErr("JSONException");
			}
		}
	}
}
