// Stand-in for the FCM client's service (see README): whoever delivers a message (the host, or a
// test standing in for FCM) calls these callbacks on the service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
  @Override public IBinder onBind(final Intent intent) { return null; }
  public void onNewToken(final String token) { }
  public void onMessageReceived(final RemoteMessage message) { }
  public void onDeletedMessages() { }
}
