// Stand-in for the FCM client's RemoteMessage (see README): a data message built from a Map by
// whoever delivers it.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
  private final Map<String, String> data;

  public RemoteMessage(final Map<String, String> data) { this.data = Collections.unmodifiableMap(new HashMap<>(data)); }
  public Map<String, String> getData() { return data; }
}
