package com.obnevex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void startsOnTheOpportunitiesWithTabsBannerAndAccountForm() throws Exception {
    final MainActivity activity = Ui.launch("en").get();
    assertTrue(Host.await(() -> Ui.shows(activity, "Young Entrepreneur Grant") && Ui.shows(activity, "Coding Summer School")));
    for (final String label : new String[] {"Calendar", "Sources", "Settings", "Account"}) assertTrue(label, Ui.shows(activity, label));
    assertTrue(Ui.shows(activity, "ADVERTISEMENT · 1/3"));
    Ui.tap(activity, "Account");
    assertTrue(Ui.shows(activity, "Username or email") && Ui.shows(activity, "Password") && Ui.shows(activity, "Create account"));
  }

  @Test public void promosMoveOnPauseAndOpenTheirLink() throws Exception {
    final MainActivity activity = Ui.launch("en").get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertTrue(Ui.shows(activity, "ADVERTISEMENT · 2/3"));
    activity.promos.pause.performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
    assertTrue(Ui.shows(activity, "ADVERTISEMENT · 2/3"));
    activity.promos.link.performClick();
    final Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("https://events.example/", opened.getDataString());
    activity.promos.pause.performClick();
    activity.promos.stop();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
    assertFalse(Ui.shows(activity, "ADVERTISEMENT · 3/3"));
  }

  @Test public void contentTabsDetailSavedCopyAndUnknownCampaign() throws Exception {
    final MainActivity activity = Ui.launch("en").get();
    Ui.tap(activity, "Calendar");
    Ui.tap(activity, "Young Entrepreneur Grant closes");
    assertTrue(Host.await(() -> Ui.shows(activity, "Applications are open until 31 January. Founders aged 18 to 29 may apply.")));
    Ui.tap(activity, "Open");
    assertEquals("https://origin.example/campaign/1", shadowOf(activity).getNextStartedActivity().getDataString());
    Ui.tap(activity, "Back");
    Ui.tap(activity, "Sources"); Ui.tap(activity, "Culture Fund");
    final Intent source = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, source.getAction()); assertEquals("https://culture.example/fund", source.getDataString());
    Ui.server.down.add("origin.example");
    try {
      Ui.tap(activity, "Opportunities");
      assertTrue(Host.await(() -> Ui.shows(activity, "Offline: showing a saved copy.") && Ui.shows(activity, "Coding Summer School")));
      Ui.tap(activity, "Calendar");
      assertTrue(Host.await(() -> Ui.shows(activity, "Offline: showing a saved copy.") && Ui.shows(activity, "Coding Summer School applications")));
    } finally { Ui.server.down.remove("origin.example"); }
    activity.onNewIntent(new Intent(activity, MainActivity.class).setData(Uri.parse("https://notices.example/en/campaign/99")));
    assertTrue(Host.await(() -> Ui.shows(activity, "This content is no longer available.")));
  }

  @Test public void choosingALanguageShowsIt() throws Exception {
    final ActivityController<MainActivity> controller = Ui.launch("en");
    Ui.tap(controller.get(), "Settings"); Ui.tap(controller.get(), "Español");
    final MainActivity spanish = controller.get();
    assertEquals("es", spanish.language);
    assertTrue(Ui.shows(spanish, "Calendario") && Ui.shows(spanish, "Fuentes"));
    Ui.tap(spanish, "Cuenta");
    assertTrue(Ui.shows(spanish, "Usuario o correo") && Ui.shows(spanish, "Contraseña"));
    Ui.tap(spanish, "Ajustes"); Ui.tap(spanish, "Türkçe");
    assertTrue(Ui.shows(controller.get(), "Takvim") && Ui.shows(controller.get(), "Hesap"));
  }

  @Test public void languageRules() {
    final Context app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("fcf-v1", Context.MODE_PRIVATE);
    assertEquals("tr", I18n.language(app));
    prefs.edit().putBoolean("english", true).commit();
    assertEquals("en", I18n.language(app));
    prefs.edit().putString("language", "tr").commit();
    assertEquals("tr", I18n.language(app));
    prefs.edit().putString("language", "it").commit();
    assertEquals("en", I18n.language(app));
    prefs.edit().putString("language", "de").commit();
    assertEquals("Kalender", I18n.text(app, "Calendar", "Takvim"));
    assertEquals("Not in the catalog", I18n.text(app, "Not in the catalog", "Katalogda yok"));
  }
}
