/*
 * Stand-in for the SportUp web service, which can't be had here: a small HTTP server on
 * localhost:18080 (the port of the app's string resources) that answers every address the app
 * calls from the data set in stubs/data, filtering, searching, paging and counting on it.
 * Dates in the data are "dd/mm/+N": the year N years from now, so that the data always falls in
 * the years that the app's spinners offer.
 */
package com.dravoro.sportup.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SportUpServer implements HttpHandler {

	public static final int PORT = 18080;
	private static final File DATA = new File("stubs/data");
	private static final String[] CALENDAR = { "NUM_EVT", "EVENEMENT", "NUM_COURSE", "COURSE",
			"DATE", "LIEU", "DEP", "INSC", "BI" };
	private static final String[] REGISTRATION = { "NUM_EVT", "EVENEMENT", "NUM_COURSE",
			"COURSE", "DATE", "LIEU", "DEP", "BI" };
	private static final String[] RESULTS = { "NUM_EVT", "EVENEMENT", "NUM_COURSE", "COURSE",
			"DATE", "LIEU", "DEP", "FICHIER" };
	private static final String[] RESULT_COLUMNS = { "NUM_COURSE", "GENERAL", "DOSSARD", "TEMPS",
			"NOM", "PRENOM", "CAT", "CLASS_CAT", "TOTAL_CAT", "CLUB", "LIBRE1", "LIBRE2", "LIBRE3",
			"LIBRE4", "LIBRE5" };

	private static HttpServer server;

	private final List<JSONObject> actus;
	private final List<JSONObject> courses;
	private final List<JSONObject> inscrits;
	private final List<JSONObject> resultats = new ArrayList<JSONObject>();
	private final int year = Calendar.getInstance().get(Calendar.YEAR);

	/** Starts the server once; later calls do nothing while it runs. */
	public static synchronized void start() throws IOException, JSONException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			server.createContext("/", new SportUpServer());
			server.start();
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private SportUpServer() throws IOException, JSONException {
		JSONObject data = new JSONObject(read("sportup.json"));
		actus = list(data.getJSONArray("actus"));
		courses = list(data.getJSONArray("courses"));
		inscrits = list(data.getJSONArray("inscrits"));
		for (String line : read("resultats.csv").split("\n")) {
			String[] cells = line.split(";", -1);
			JSONObject row = new JSONObject();
			for (int i = 0; i < RESULT_COLUMNS.length; i++) {
				row.put(RESULT_COLUMNS[i], cells[i]);
			}
			resultats.add(row);
		}
	}

	private static String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
	}

	/** Reads the items, turning each "dd/mm/+N" date into "dd/mm/yy". */
	private List<JSONObject> list(JSONArray array) throws JSONException {
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			String date = item.optString("DATE");
			if (date.length() > 6) {
				int yy = (year + Integer.parseInt(date.substring(6).replace("+", ""))) % 100;
				item.put("DATE", date.substring(0, 6) + String.format(Locale.ROOT, "%02d", yy));
			}
			items.add(item);
		}
		return items;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		byte[] body;
		String type = "application/json; charset=UTF-8";
		try {
			if (path.endsWith(".html")) {
				body = read(path.substring(1)).getBytes(StandardCharsets.UTF_8);
				type = "text/html; charset=UTF-8";
			} else {
				body = answer(path, query).toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	private JSONObject answer(String path, Map<String, String> query) throws JSONException {
		List<JSONObject> items = new ArrayList<JSONObject>();
		String[] fields = null;
		if (path.equals("/actus")) {
			items = actus;
			fields = new String[] { "NUM", "TITRE", "DATE", "RESUM" };
		} else if (path.equals("/actu")) {
			items = match(actus, "NUM", query.get("NUM"));
			fields = new String[] { "NUM", "TITRE", "DATE", "ACTU" };
		} else if (path.equals("/calendrier")) {
			for (JSONObject course : filter(courses, query)) {
				if (yearOf(course) >= year % 100) {
					items.add(course);
				}
			}
			fields = CALENDAR;
		} else if (path.equals("/course")) {
			items = match(courses, "NUM_COURSE", query.get("NUM_COURSE"));
		} else if (path.equals("/inscriptions")) {
			items = match(filter(courses, query), "INSC", "OUI");
			fields = REGISTRATION;
		} else if (path.equals("/inscrits")) {
			String num = query.get("NUM");
			for (JSONObject inscrit : inscrits) {
				String course = inscrit.getString("NUM_COURSE");
				if ((course.equals(num) || eventOf(course).equals(num))
						&& holds(inscrit, query.get("SEARCH_NOM"))) {
					items.add(inscrit);
				}
			}
			fields = new String[] { "DOSSIER", "NAISSANCE", "NOM", "PRENOM", "VILLE" };
		} else if (path.equals("/resultats")) {
			for (JSONObject course : filter(courses, query)) {
				// Results are online here (FICHIER "") or in a PDF (FICHIER its address).
				if (course.has("FICHIER") || !match(resultats, "NUM_COURSE",
						course.getString("NUM_COURSE")).isEmpty()) {
					items.add(new JSONObject(course, RESULTS).put("FICHIER", course.optString("FICHIER")));
				}
			}
			fields = RESULTS;
		} else if (path.equals("/classement")) {
			items = classement(query);
		} else if (path.equals("/total")) {
			JSONObject total = new JSONObject().put("NB_RESULTAT",
					String.valueOf(match(resultats, "NUM_COURSE", query.get("NUM_COURSE")).size()));
			items.add(total);
		} else {
			throw new JSONException("no such address: " + path);
		}
		JSONObject answer = new JSONObject();
		for (int i = 0; i < items.size(); i++) {
			JSONObject item = items.get(i);
			answer.put(String.valueOf(i), fields == null ? item : new JSONObject(item, fields));
		}
		return answer;
	}

	/** One race's results in rank order: a page, the bib searched for, or the names searched for. */
	private List<JSONObject> classement(Map<String, String> query) throws JSONException {
		List<JSONObject> rows = match(resultats, "NUM_COURSE", query.get("NUM_COURSE"));
		Collections.sort(rows, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Integer.parseInt(a.optString("GENERAL"))
						- Integer.parseInt(b.optString("GENERAL"));
			}
		});
		if (query.containsKey("SEARCH_DOSSARD")) {
			return match(rows, "DOSSARD", query.get("SEARCH_DOSSARD"));
		}
		if (query.containsKey("SEARCH_NOM")) {
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject row : rows) {
				if (holds(row, query.get("SEARCH_NOM"))) {
					found.add(row);
				}
			}
			return found;
		}
		int debut = Math.min(Integer.parseInt(query.get("debut")), rows.size());
		int pas = Integer.parseInt(query.get("pas"));
		return rows.subList(debut, Math.min(debut + pas, rows.size()));
	}

	private static List<JSONObject> match(List<JSONObject> items, String field, String value)
			throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject item : items) {
			if (item.getString(field).equals(value)) {
				found.add(item);
			}
		}
		return found;
	}

	/** Narrows races to the month (SU_MOIS), two-digit year (SU_AN) and department (SU_DEP). */
	private static List<JSONObject> filter(List<JSONObject> courses, Map<String, String> query)
			throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject course : courses) {
			String date = course.getString("DATE");
			if (matches(query.get("SU_MOIS"), date.substring(3, 5))
					&& (query.get("SU_AN") == null || Integer.parseInt(query.get("SU_AN")) == yearOf(course))
					&& matches(query.get("SU_DEP"), course.getString("DEP"))) {
				found.add(course);
			}
		}
		return found;
	}

	private static boolean matches(String wanted, String value) {
		return wanted == null || wanted.equals(value);
	}

	private static int yearOf(JSONObject course) {
		return Integer.parseInt(course.optString("DATE").substring(6, 8));
	}

	private String eventOf(String numCourse) throws JSONException {
		List<JSONObject> course = match(courses, "NUM_COURSE", numCourse);
		return course.isEmpty() ? "" : course.get(0).getString("NUM_EVT");
	}

	/** True when the name or first name holds the text, ignoring case; an empty text holds all. */
	private static boolean holds(JSONObject person, String text) {
		String wanted = text == null ? "" : text.toLowerCase(Locale.FRENCH);
		return person.optString("NOM").toLowerCase(Locale.FRENCH).contains(wanted)
				|| person.optString("PRENOM").toLowerCase(Locale.FRENCH).contains(wanted);
	}
}
