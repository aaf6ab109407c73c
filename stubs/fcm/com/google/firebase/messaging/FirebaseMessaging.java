// Stand-in for the FCM client (see README): the real one gets its token from Google's servers.
// This one makes a random registration token once per process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;

public final class FirebaseMessaging {
  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
  private static String token;

  public static FirebaseMessaging getInstance() { return INSTANCE; }

  public synchronized Task<String> getToken() {
    if (token == null) {
      final byte[] raw = new byte[24]; new SecureRandom().nextBytes(raw);
      final StringBuilder out = new StringBuilder("fcm-");
      for (final byte b : raw) out.append(String.format("%02x", b & 255));
      token = out.toString();
    }
    return new Task<>(token);
  }
}
