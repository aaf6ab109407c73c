/*
 * Routes FCM events into a new NoticeClient: new tokens are stored, data messages become inbox
 * items, and after dropped messages a sync and a notifying poll run on the IO thread.
 */
package com.obnevex.mobile;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class NoticeService extends FirebaseMessagingService {
    @Override public void onNewToken(String token) { new NoticeClient(this).token(token); }

    @Override public void onMessageReceived(RemoteMessage message) {
        new NoticeClient(this).receive(message.getData());
    }

    @Override public void onDeletedMessages() {
        NoticeClient.IO.execute(() -> {
            try {
                NoticeClient client = new NoticeClient(this);
                client.syncNow();
                client.poll(true);
            } catch (Exception ignored) {}
        });
    }
}
