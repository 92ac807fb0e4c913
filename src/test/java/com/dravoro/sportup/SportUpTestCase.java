package com.dravoro.sportup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravoro.sportup.stub.SportUpServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app under Robolectric against the stand-in server, with helpers that act as a user.
 * answer() swaps the server for one fixed answer, to feed the app data the stand-in's set lacks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SportUpTestCase {

	/** This year and next, two digits, as the year spinners send them. */
	protected static final int YY = Calendar.getInstance().get(Calendar.YEAR) % 100;

	private static HttpServer fixed;
	protected static final List<String> requests = new ArrayList<String>();

	/**
	 * As on a device, a download starts once the screen that asked for it is built: the local
	 * server would otherwise answer before the fragment's views exist.
	 */
	private static final Executor AFTER_THE_SCREEN = new Executor() {
		public void execute(final Runnable task) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					AsyncTask.SERIAL_EXECUTOR.execute(task);
				}
			});
		}
	};

	@Before
	public void startServer() throws Exception {
		SportUpServer.start();
		ShadowPausedAsyncTask.overrideExecutor(AFTER_THE_SCREEN);
	}

	/** Keeps the downloads started from now on from running, until release. */
	protected static List<Runnable> hold() {
		final List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable task) {
				held.add(task);
			}
		});
		return held;
	}

	/** Runs the held downloads in the order they were started, as a device would. */
	protected static void release(List<Runnable> held) throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(AFTER_THE_SCREEN);
		for (Runnable task : held) {
			AsyncTask.SERIAL_EXECUTOR.execute(task);
		}
		settle();
	}

	@After
	public void restoreServer() throws Exception {
		if (fixed != null) {
			fixed.stop(0);
			fixed = null;
		}
		SportUpServer.start();
	}

	/** Every address then answers this body (status 200), and each request is recorded. */
	protected static void answer(final String body) throws Exception {
		SportUpServer.stop();
		requests.clear();
		fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", SportUpServer.PORT), 0);
		fixed.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				requests.add(exchange.getRequestURI().toString());
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		fixed.start();
	}

	/** Runs the main looper until the condition holds, while the downloads run. */
	protected static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		assertTrue("timed out", condition.call());
	}

	/** Lets any download end and its result show. */
	protected static void settle() throws Exception {
		for (int i = 0; i < 12; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		}
	}

	protected static DCMainActivity main() {
		return Robolectric.buildActivity(DCMainActivity.class).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static void menu(DCMainActivity activity, int id) {
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static Fragment pane(DCMainActivity activity, int pane) {
		return activity.getSupportFragmentManager().findFragmentById(pane);
	}

	protected static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Waits for the list to fill, then gives the text of one view of each row. */
	protected static List<String> rows(final ListView list, int textId) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			texts.add(((TextView) row.findViewById(textId)).getText().toString());
		}
		return texts;
	}

	protected static void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a spinner's entry, as a user does, and lets the screen see the choice. */
	protected static void choose(Spinner spinner, int position) {
		spinner.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
	}

	/** Runs the action, then waits for the list to get its new rows. */
	protected static void refill(final ListView list, Runnable action) throws Exception {
		final Adapter before = list.getAdapter();
		action.run();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != before;
			}
		});
	}

	/** Clicks the button, then waits for the list to get its new rows. */
	protected static void press(ListView list, final View button) throws Exception {
		refill(list, new Runnable() {
			public void run() {
				button.performClick();
			}
		});
	}

	protected static void enter(EditText field, String text) {
		field.setText(text);
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/** Starts the activity, then gives the message of the dialog it shows, not its loading one. */
	protected static String dialogMessage(Class<? extends Activity> type) throws Exception {
		ShadowDialog.reset();
		start(type, null);
		return alertMessage();
	}

	/** Waits for a dialog that is not a loading one, and gives its message. */
	protected static String alertMessage() throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof AlertDialog
						&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			}
		});
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}
}
