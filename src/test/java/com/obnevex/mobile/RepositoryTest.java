/*
 * Tests a Repository that fetches /api paths and keeps each answer as a file in the app's cache
 * directory. The repository refuses paths it won't fetch, drops its copy when the origin reports
 * the resource as unavailable, keeps and serves its copy when the origin sends a body that is not
 * JSON, and trims the directory to the newest eighty files when it writes. get turns the
 * repository's callback into a return value by running the main looper through Host.await until an
 * answer arrives. cached plants a file under the name Repository.key gives a path, just as the
 * repository would have stored it.
 */
package com.obnevex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {
  final Repository repository = new Repository(RuntimeEnvironment.getApplication().getCacheDir());

  JSONObject get(final String path) throws Exception {
    // A one-element array lets the lambda store the answer, because a lambda may only capture
    // effectively final locals; if no answer comes within Host.await's ten seconds, get returns
    // null.
    final JSONObject[] out = new JSONObject[1];
    repository.get(path, (result, offline) -> out[0] = result);
    Host.await(() -> out[0] != null);
    return out[0];
  }

  File cached(final String path, final String body) throws Exception {
    final File file = new File(repository.directory, Repository.key(path));
    Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  @Test public void refusesPathsOutsideTheApi() {
    try { repository.get("/admin?x=1", (out, offline) -> { }); fail(); } catch (IllegalArgumentException expected) { }
    try { repository.get("/api/x y", (out, offline) -> { }); fail(); } catch (IllegalArgumentException expected) { }
  }

  @Test public void aRemovedResourceDropsItsCopyAndABrokenBodyKeepsIt() throws Exception {
    Ui.server = Host.start(RuntimeEnvironment.getApplication());
    final File gone = cached("/api/campaigns/99?lang=en", "{\"title\": \"old\"}");
    assertEquals("unavailable", get("/api/campaigns/99?lang=en").optString("error"));
    assertFalse(gone.exists());
    // An origin that answers with a page that is not JSON.
    Ui.server.server.createContext("/origin.example/api/broken", exchange -> {
      // A length of 0 makes the HTTP server send a chunked body of any length, here the non-JSON
      // text.
      exchange.sendResponseHeaders(200, 0); try (OutputStream out = exchange.getResponseBody()) { out.write("<html>".getBytes()); } });
    final File kept = cached("/api/broken", "[1, 2]");
    // The kept copy is a bare array, and the answer wraps it under "items", so its two elements
    // come back.
    assertEquals(2, get("/api/broken").getJSONArray("items").length());
    assertEquals("[1, 2]", new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));
  }

  @Test public void theCacheKeepsTheNewestEightyFiles() throws Exception {
    final long now = System.currentTimeMillis();
    // Index 0 is dated 100 minutes ago and index 84 is 16 minutes ago, so lower indices are older;
    // setLastModified can fail, hence the assertTrue.
    for (int index = 0; index < 85; index++) assertTrue(cached("/api/" + index, "{}").setLastModified(now - (100 - index) * 60_000L));
    repository.write(new File(repository.directory, Repository.key("/api/new")), "{}".getBytes());
    // 85 planted files plus the new one make 86, and keeping 80 removes the 6 oldest, indices 0 to
    // 5, which the next line checks.
    assertEquals(80, repository.directory.listFiles().length);
    for (int index = 0; index < 6; index++) assertFalse(new File(repository.directory, Repository.key("/api/" + index)).exists());
  }
}
