package com.obnevex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
  static void signIn(final MainActivity activity, final String user, final String password) throws Exception {
    Ui.type(Ui.root(activity), "Username or email", user); Ui.type(Ui.root(activity), "Password", password);
    Ui.tap(activity, "Sign in");
  }

  @Test public void registerSignInChangePasswordAndSignOut() throws Exception {
    final MainActivity activity = Ui.launch("en").get();
    final String user = "user" + System.nanoTime();
    Ui.tap(activity, "Account"); Ui.tap(activity, "Create account");
    Ui.type(Ui.root(activity), "Username", user); Ui.type(Ui.root(activity), "Email", user + "@mail.example"); Ui.type(Ui.root(activity), "Password", "Secret-pass1");
    Ui.tap(activity, "Create account");
    assertTrue(Host.await(() -> Ui.shows(activity, "Verification email sent. Verify your email, then sign in here.")));
    signIn(activity, user, "Secret-pass1");
    assertTrue(Host.await(() -> Ui.shows(activity, "My account")));
    final String expiry = new SimpleDateFormat("dd MMM yyyy", Locale.UK).format(new Date(System.currentTimeMillis() + 90L * 86_400_000));
    assertTrue(Ui.shows(activity, user) && Ui.shows(activity, user + "@mail.example") && Ui.shows(activity, "Session expires: " + expiry));

    Ui.tap(activity, "Change password");
    final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    final View form = dialog.getWindow().getDecorView();
    Ui.type(form, "Current password", "Secret-pass1"); Ui.type(form, "New password", "Other-pass2");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(Host.await(() -> Ui.shows(activity, "Password changed. Sign in with your new password.") && Ui.shows(activity, "Username or email")));

    signIn(activity, user, "Secret-pass1");
    assertTrue(Host.await(() -> Ui.shows(activity, "Incorrect username/email or password.")));
    Ui.type(Ui.root(activity), "Username or email", user); Ui.tap(activity, "Sign in");
    assertTrue(Ui.shows(activity, "Please complete all fields."));
    signIn(activity, user, "Other-pass2");
    assertTrue(Host.await(() -> Ui.shows(activity, "My account")));
    Ui.tap(activity, "Sign out");
    assertTrue(Host.await(() -> Ui.shows(activity, "Signed out.") && Ui.shows(activity, "Username or email")));
    assertFalse(activity.account.hasToken());
  }

  /** Registers an account on the stand-in and signs a client in; returns the account token. */
  static String signedIn(final AccountClient client, final String user) throws Exception {
    client.vault.call("register", NoticeClient.json("username", user, "email", user + "@mail.example", "password", "Secret-pass1"));
    final JSONObject[] result = new JSONObject[1];
    client.login(user, "Secret-pass1", (response, error) -> result[0] = response);
    Host.await(() -> result[0] != null);
    return client.vault.state().getString("account_token");
  }

  static void assertRevoked(final AccountClient client, final String token) throws Exception {
    try { client.vault.call("account", NoticeClient.json("account_token", token)); fail("token still valid"); }
    catch (NoticeClient.ApiException expected) { assertEquals(401, expected.status); }
  }

  @Test public void aStaleSignInIsDroppedAndItsTokenRevoked() throws Exception {
    final MainActivity activity = Ui.launch("en").get();
    final AccountClient client = activity.account; final String user = "stale" + System.nanoTime();
    client.vault.call("register", NoticeClient.json("username", user, "email", user + "@mail.example", "password", "Secret-pass1"));
    final CountDownLatch hold = new CountDownLatch(1);
    client.io.execute(() -> { try { hold.await(); } catch (InterruptedException ignored) { } });
    final boolean[] called = new boolean[1];
    client.login(user, "Secret-pass1", (response, error) -> called[0] = true);
    client.clearCurrent(null);
    hold.countDown();
    assertTrue(Host.await(() -> client.vault.state().optJSONArray("auth_revocations") != null && client.vault.state().optJSONArray("auth_revocations").length() == 0));
    assertFalse(called[0]); assertFalse(client.hasToken());
  }

  @Test public void refreshClearsOnlyOnAnUnauthorizedAnswer() throws Exception {
    final MainActivity activity = Ui.launch("en").get();
    final AccountClient client = activity.account;
    final String token = signedIn(client, "fresh" + System.nanoTime());
    Ui.server.down.add("notices.example");
    final String[] error = new String[1];
    try { client.refresh((response, code) -> error[0] = code); Host.await(() -> error[0] != null); }
    finally { Ui.server.down.remove("notices.example"); }
    assertEquals("connection", error[0]); assertTrue(client.signedIn()); assertTrue(client.offline());
    client.vault.call("logout", NoticeClient.json("account_token", token));
    error[0] = null; client.refresh((response, code) -> error[0] = code);
    assertTrue(Host.await(() -> error[0] != null));
    assertEquals("session_expired", error[0]); assertFalse(client.hasToken()); assertNull(client.user());
  }

  @Test public void aSignOutWhileOfflineIsRevokedOnTheNextCall() throws Exception {
    final MainActivity activity = Ui.launch("en").get();
    final AccountClient client = activity.account;
    final String token = signedIn(client, "away" + System.nanoTime());
    final JSONObject[] result = new JSONObject[1];
    Ui.server.down.add("notices.example");
    try { client.logout((response, error) -> result[0] = response); Host.await(() -> result[0] != null); }
    finally { Ui.server.down.remove("notices.example"); }
    assertTrue(result[0].optBoolean("revocation_pending"));
    client.refresh((response, error) -> { });
    assertTrue(Host.await(() -> client.vault.state().optJSONArray("auth_revocations").length() == 0));
    assertRevoked(client, token);
  }

  @Test public void aQueuedTokenTheServerRejectsIsDropped() throws Exception {
    final MainActivity activity = Ui.launch("en").get();
    final AccountClient client = activity.account; final String user = "ended" + System.nanoTime();
    final String old = signedIn(client, user);
    client.vault.call("logout", NoticeClient.json("account_token", old));
    final String[] error = {"none"};
    client.login(user, "Secret-pass1", (response, code) -> error[0] = code);
    assertTrue(Host.await(() -> !"none".equals(error[0])));
    assertNull(error[0]); assertTrue(client.signedIn());
    synchronized (NoticeClient.LOCK) { final JSONObject data = client.vault.state(); client.queueRevocation(data, old); client.vault.save(data); }
    error[0] = "none"; client.refresh((response, code) -> error[0] = code);
    assertTrue(Host.await(() -> !"none".equals(error[0])));
    assertNull(error[0]); assertTrue(client.signedIn());
    assertEquals(0, client.vault.state().getJSONArray("auth_revocations").length());
  }
}
