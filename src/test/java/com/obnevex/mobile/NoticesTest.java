package com.obnevex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
  final Context app = RuntimeEnvironment.getApplication();
  final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

  /** FCM delivers a data message for a notice to the app's service. */
  static void push(final long id, final String kind, final String path, final String title) {
    final Map<String, String> data = new HashMap<>();
    data.put("message_id", String.valueOf(id)); data.put("kind", kind); data.put("path", path); data.put("title", title);
    data.put("body", "Details inside."); data.put("language", "en"); data.put("created_at", "2027-01-01T00:00:00Z");
    Robolectric.buildService(NoticeService.class).create().get().onMessageReceived(new RemoteMessage(data));
  }

  @Test public void settingsPushInboxReadAndTheJob() throws Exception {
    final ActivityController<MainActivity> controller = Ui.launch("en"); final MainActivity activity = controller.get();
    synchronized (Ui.server) { Ui.server.notices.clear(); }
    Ui.tap(activity, "Settings"); Ui.tap(activity, "Notifications on"); Ui.tap(activity, "New opportunities"); Ui.tap(activity, "Administrator messages");
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    activity.onRequestPermissionsResult(33, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
    final StandInServer.Device device = Ui.server.device(activity.notices.state().getString("device_id"));
    assertTrue(Host.await(() -> device.enabled && device.topicNew && device.topicAdmin && device.token.startsWith("fcm-")));

    final long id = Ui.server.notice("new", "/en/campaign/2", "A new programme", "Details inside.");
    push(id, "new", "/en/campaign/2", "A new programme");
    final Notification shown = shadowOf(manager).getNotification((int) id);
    assertEquals("A new programme", shown.extras.getString(Notification.EXTRA_TITLE));
    assertTrue(Host.await(() -> activity.badge.getText().toString().equals("1")));
    Ui.tappable(activity.badge).performClick();
    assertTrue(Ui.shows(activity, "● A new programme"));

    controller.newIntent(shadowOf(shown.contentIntent).getSavedIntent());
    assertTrue(Host.await(() -> Ui.shows(activity, "The programme starts in July; accommodation is included.")));
    assertTrue(Host.await(() -> device.read.contains(id) && activity.badge.getVisibility() == View.GONE));

    final JobInfo job = shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(6101);
    assertEquals(NoticeJob.class.getName(), job.getService().getClassName());
    final long later = Ui.server.notice("admin", "/en/calendar", "Office hours moved", "Details inside.");
    final NoticeJob started = Robolectric.buildService(NoticeJob.class).create().get();
    assertTrue(started.onStartJob(null));
    assertTrue(Host.await(() -> shadowOf(started).getIsJobFinished()));
    assertEquals(later, activity.notices.state().getJSONArray("inbox").getJSONObject(0).getLong("id"));
    assertTrue(Host.await(() -> activity.badge.getText().toString().equals("1")));
  }

  @Test public void safePathTakesOnlyTheAppsOwnScreens() {
    for (final String path : new String[] {"/en", "/tr/", "/de/calendar", "/fr/sources/", "/es/campaign/1", "/en/campaign/123456789/"}) assertTrue(path, NoticeClient.safePath(path));
    for (final String path : new String[] {"", "/", "/it", "/en/campaign/0", "/en/campaign/01", "/en/campaign/1234567890", "/en/admin", "//evil.example/en", "/en/calendar/x", null})
      assertFalse(path, NoticeClient.safePath(path));
  }

  NoticeClient client(final boolean supply, final boolean admin) throws Exception {
    Ui.server = Host.start(app);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    final NoticeClient client = new NoticeClient(app);
    client.preferences(true, supply, admin);
    client.syncNow();
    return client;
  }

  @Test public void aStoredNoticeKeepsItsNotifiedFlagAndReadMark() throws Exception {
    final NoticeClient client = client(true, false);
    final JSONObject item = NoticeClient.json("id", 41, "kind", "new", "path", "/en", "read_at", JSONObject.NULL, "title_en", "Once");
    client.accept(item, true);
    assertEquals(1, shadowOf(manager).size());
    client.read(41);
    assertEquals(0, shadowOf(manager).size());
    client.accept(item, true);
    assertEquals(0, shadowOf(manager).size());
    final JSONObject stored = client.state().getJSONArray("inbox").getJSONObject(0);
    assertTrue(stored.getBoolean("notified")); assertEquals("local", stored.getString("read_at")); assertEquals(0, client.unread());
  }

  @Test public void aKindSwitchedOffIsNeitherNotifiedNorRequested() throws Exception {
    final NoticeClient client = client(true, false);
    final long admin = Ui.server.notice("admin", "/en", "Admin only", "");
    client.receive(Map.of("message_id", String.valueOf(admin), "kind", "admin", "path", "/en", "title", "Admin only"));
    client.poll(true);
    final JSONArray inbox = client.state().getJSONArray("inbox");
    for (int index = 0; index < inbox.length(); index++) assertEquals("new", inbox.getJSONObject(index).getString("kind"));
    assertEquals(0, shadowOf(manager).size());
    assertFalse(Ui.server.device(client.state().getString("device_id")).topicAdmin);
  }

  @Test public void idsQueuedDuringASyncStayQueued() throws Exception {
    final NoticeClient client = client(true, true);
    client.read(5); client.read(7);
    // The stand-in's read action, while it answers, sees the user read one more notice.
    Ui.server.server.createContext("/notices.example/api/mobile/read", exchange -> {
      client.read(9);
      exchange.sendResponseHeaders(200, 0); try (OutputStream out = exchange.getResponseBody()) { out.write("{\"ok\":true}".getBytes()); }
    });
    try { client.syncNow(); } finally { Ui.server.server.removeContext("/notices.example/api/mobile/read"); }
    assertEquals("[9]", client.state().getJSONArray("pending_read").toString());
  }
}
