/*
 * Drives DCMainActivity's home screen, menu and info page through Robolectric shadows, calling
 * WebViewClient callbacks directly in place of real page loads. The tests cover the phone layout
 * and, under the sw600dp qualifier, the tablet layout with its detail pane.
 */
package com.dravoro.sportup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dravoro.sportup.accueil.DCAccueilFragment;
import com.dravoro.sportup.actu.DCActuFragment;
import com.dravoro.sportup.calendrier.DCCalendrierFragment;
import com.dravoro.sportup.info.DCInfoDetailFragment;
import com.dravoro.sportup.plus.DCAboutActivity;
import com.dravoro.sportup.plus.DCPlusDetailInscrire;
import com.dravoro.sportup.plus.DCPlusDetailInscrireFragment;
import com.dravoro.sportup.plus.DCPlusDetailVerif;
import com.dravoro.sportup.plus.DCPlusDetailVerifFragment;
import com.dravoro.sportup.resultat.DCResultatFragment;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class HomeMenuTest extends SportUpTestCase {

	@Test
	public void homeShowsTheInfoPageOnceItAnswersAndTheImageOpensTheMenu() throws Exception {
		DCMainActivity main = main();
		assertTrue(pane(main, R.id.content) instanceof DCAccueilFragment);
		WebView logo = (WebView) main.findViewById(R.id.logo);
		// The logo WebView must have loaded the IMAGEACCUEIL address.
		assertEquals(main.getString(R.string.IMAGEACCUEIL), shadowOf(logo).getLastLoadedUrl());

		WebView info = (WebView) main.findViewById(R.id.actu);
		final ViewSwitcher switcher = (ViewSwitcher) main.findViewById(R.id.ViewSwitcherInfo);
		// Reports the INFOACCUEIL page as finished loading.
		shadowOf(info).getWebViewClient().onPageFinished(info, main.getString(R.string.INFOACCUEIL));
		// The switch to the info page is not immediate, so the main looper is advanced one second
		// at a time until the switcher shows child 1.
		await(new Callable<Boolean>() {
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
				return switcher.getDisplayedChild() == 1;
			}
		});

		((ImageView) main.findViewById(R.id.imageSport)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric's device has a menu key, so the menu opens as the window's options panel.
		Object panel = ReflectionHelpers.callInstanceMethod(main.getWindow(), "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL),
				ClassParameter.from(boolean.class, false));
		assertTrue((Boolean) ReflectionHelpers.getField(panel, "isOpen"));
	}

	@Test
	public void homeStaysOnItsLogoWhileTheInfoPageIsNotTheOneAsked() throws Exception {
		DCMainActivity main = main();
		WebView info = (WebView) main.findViewById(R.id.actu);
		// Reports a page other than INFOACCUEIL as finished; even after two more seconds the
		// switcher must stay on child 0, the logo.
		shadowOf(info).getWebViewClient().onPageFinished(info, main.getString(R.string.IMAGEACCUEIL));
		settle();
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertEquals(0, ((ViewSwitcher) main.findViewById(R.id.ViewSwitcherInfo)).getDisplayedChild());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletHomeImageOpensNothing() throws Exception {
		// On a tablet the image has no click listener at all.
		assertFalse(main().findViewById(R.id.imageSport).hasOnClickListeners());
	}

	@Test
	public void eachMenuEntryOpensItsSectionAndBackReturns() throws Exception {
		DCMainActivity main = main();
		menu(main, R.id.menu_actu);
		assertTrue(pane(main, R.id.content) instanceof DCActuFragment);
		menu(main, R.id.menu_calendrier);
		assertTrue(pane(main, R.id.content) instanceof DCCalendrierFragment);
		menu(main, R.id.menu_resultat);
		assertTrue(pane(main, R.id.content) instanceof DCResultatFragment);
		menu(main, R.id.menu_inscrits);
		assertTrue(pane(main, R.id.content) instanceof DCPlusDetailVerifFragment);
		menu(main, R.id.menu_info);
		assertTrue(pane(main, R.id.content) instanceof DCInfoDetailFragment);
		menu(main, R.id.menu_inscrire);
		assertEquals(DCPlusDetailInscrire.class.getName(), next(main).getComponent().getClassName());
		menu(main, R.id.menu_inscrits_course);
		assertEquals(DCPlusDetailVerif.class.getName(), next(main).getComponent().getClassName());
		menu(main, R.id.menu_about);
		assertEquals(DCAboutActivity.class.getName(), next(main).getComponent().getClassName());

		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pane(main, R.id.content) instanceof DCPlusDetailVerifFragment);
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletMenuOpensRegistrationAndInfoInPanes() throws Exception {
		DCMainActivity main = main();
		menu(main, R.id.menu_inscrire);
		assertTrue(pane(main, R.id.content) instanceof DCPlusDetailInscrireFragment);
		menu(main, R.id.menu_info);
		assertTrue(pane(main, R.id.detail) instanceof DCInfoDetailFragment);
		assertTrue(pane(main, R.id.content) instanceof DCPlusDetailInscrireFragment);
	}

	@Test
	public void infoShowsTheGeneralPageAndSendsHttpAndMailLinksToOtherApps() throws Exception {
		DCMainActivity main = main();
		menu(main, R.id.menu_info);
		WebView web = (WebView) main.findViewById(R.id.web);
		assertEquals(main.getString(R.string.INFOGENEURL), shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageFinished(web, main.getString(R.string.INFOGENEURL));
		assertEquals(1, ((ViewSwitcher) main.findViewById(R.id.ViewSwitcherInfo)).getDisplayedChild());
		client.onPageFinished(web, "https://www.sportup.example/");
		assertEquals(1, ((ViewSwitcher) main.findViewById(R.id.ViewSwitcherInfo)).getDisplayedChild());

		// http and mailto links return true, so they are not loaded in the WebView; each becomes
		// an ACTION_VIEW intent with the same address as its data.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://www.sportup.example/organisateurs"));
		Intent link = next(main);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.sportup.example/organisateurs", link.getDataString());
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:contact@sportup.example"));
		assertEquals("mailto:contact@sportup.example", next(main).getDataString());
		// An asset address returns false, so the WebView loads it itself.
		assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/page.html"));
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		DCAboutActivity about = start(DCAboutActivity.class, new Intent());
		// The label must read exactly this text, built from the test build's version values.
		assertEquals("Version : 1 1.0",
				((TextView) about.findViewById(R.id.infoVersion)).getText().toString());
	}
}
