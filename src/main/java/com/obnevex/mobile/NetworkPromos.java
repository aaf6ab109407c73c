/*
 * Shows a rotating advert banner built from a bundled JSON array. The constructor loads the items,
 * restores the saved index and pause flag, and builds the banner views; render() fills them from
 * the current item and saves the index. A main-looper Handler posts the rotate runnable after five
 * seconds through schedule(), and advance() moves on only when its conditions hold, then
 * reschedules. Rotation starts only once start() sets running, and stop() cancels it.
 */
package com.obnevex.mobile;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

// ------------------------------------------------------------- promos ----
// assets/network_promos.json is bundled in the APK and rotated every five seconds.
final class NetworkPromos {
  final MainActivity activity; final JSONArray items; final LinearLayout view;
  final LinearLayout link; final TextView icon, title, description, caption, pause;
  /**
   * index is the shown item, paused is the user's choice and is persisted, touching is true while
   * a finger is on the link, and running is controlled by start() and stop().
   */
  int index; boolean paused, touching, running;
  final Handler handler = new Handler(Looper.getMainLooper());
  final Runnable rotate = () -> advance(true);
  NetworkPromos(final MainActivity a) throws Exception {
    activity = a;
    try (InputStream in = a.getAssets().open("network_promos.json")) { items = new JSONArray(new String(Repository.read(in, 32768), "UTF-8")); }
    // An empty array is rejected, so the floorMod and modulo steps below never divide by zero.
    if (items.length() == 0) throw new IOException("No promotions");
    // floorMod keeps a stale or negative saved index in range: with 5 items, a saved 7 gives 2 and
    // -1 gives 4.
    index = Math.floorMod(a.prefs.getInt("promo_index", 0), items.length());
    paused = a.prefs.getBoolean("promo_paused", false);
    view = a.column(); view.setPadding(a.dp(16),a.dp(5),a.dp(16),a.dp(8));
    final LinearLayout banner = a.row();
    a.round(banner, 0xfffff5df, 14, 0xffeaddbb); banner.setPadding(a.dp(10),a.dp(7),a.dp(2),a.dp(7));
    view.addView(banner, a.lp(-1,-2));
    link = new LinearLayout(a) {
      // Pause rotation while the user is touching the advert.
      @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked()==MotionEvent.ACTION_DOWN) { touching=true; handler.removeCallbacks(rotate); }
        else if (ev.getActionMasked()==MotionEvent.ACTION_UP || ev.getActionMasked()==MotionEvent.ACTION_CANCEL) { touching=false; schedule(); }
        return super.dispatchTouchEvent(ev);
      }
    };
    link.setGravity(Gravity.CENTER_VERTICAL); link.setMinimumHeight(a.dp(58));
    link.setFocusable(true);
    icon = a.text("", 13, 0xffb87913, true); icon.setGravity(Gravity.CENTER); a.round(icon, 0xffffffff, 10, 0);
    link.addView(icon, a.lp(36,36));
    final LinearLayout text = a.column(); text.setPadding(a.dp(10),0,a.dp(4),0);
    caption = a.text("", 8, 0xffb87913, true); text.addView(caption);
    title = a.text("", 13, 0xff101e34, true); title.setMaxLines(1); title.setEllipsize(TextUtils.TruncateAt.END); text.addView(title);
    description = a.text("", 10, 0xff68768a, false); description.setMaxLines(1); description.setEllipsize(TextUtils.TruncateAt.END); text.addView(description);
    link.addView(text, new LinearLayout.LayoutParams(0,-2,1));
    link.addView(a.text("\u2197", 18, 0xffb87913, true));
    banner.addView(link, new LinearLayout.LayoutParams(0,-2,1));
    // The toggle persists the flag and redraws the button's symbol and label. schedule() then
    // either clears any pending rotation (paused) or starts a fresh five-second timer.
    pause = a.button("\u2161", false, () -> { paused=!paused; a.prefs.edit().putBoolean("promo_paused", paused).apply(); render(); schedule(); });
    pause.setTextSize(16);
    banner.addView(pause, a.lp(48,48));
    // Reads index at click time, so the click opens the item currently shown.
    link.setOnClickListener(v -> a.external(items.optJSONObject(index).optString("url")));
    render();
  }
  void render() {
    final JSONObject item = items.optJSONObject(index);
    icon.setText(item.optString("icon")); title.setText(item.optString("name"));
    description.setText(activity.t(item.optString("tr"), item.optString("en")));
    caption.setText(activity.t("REKLAM", "ADVERTISEMENT") + " \u00b7 " + (index + 1) + "/" + items.length());
    link.setContentDescription(activity.t("Reklam: ", "Advert: ") + item.optString("name"));
    pause.setText(paused ? "\u25b6" : "\u2161");
    pause.setContentDescription(activity.t(paused ? "Reklam ge\u00e7i\u015fini s\u00fcrd\u00fcr" : "Reklam ge\u00e7i\u015fini durdur", paused ? "Resume adverts" : "Pause adverts"));
    // Every render saves the index, so a new instance resumes at the last shown item.
    activity.prefs.edit().putInt("promo_index", index).apply();
  }
  void advance(final boolean continueRotation) {
    // When not running, it returns before schedule(), so a callback that fires after stop() ends
    // the cycle.
    if (!running) return; final AccessibilityManager accessibility =
        (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
    // Only rotate while the banner is actually visible and touch exploration is off.
    if (!paused && !touching && view.isShown() && view.getGlobalVisibleRect(new Rect())
        && activity.hasWindowFocus()&& (accessibility==null||!accessibility.isTouchExplorationEnabled())) {
      index = (index + 1) % items.length(); render();
    }
    // It reschedules even when rotation was skipped, so the conditions are checked again every
    // five seconds.
    schedule();
  }
  void schedule() {
    // Removing any pending callback first keeps at most one rotate queued, however often
    // schedule() is called.
    handler.removeCallbacks(rotate);
    if (running && !paused) handler.postDelayed(rotate, 5000);
  }
  void start() {
    running = true;
    schedule();
  }
  void stop() {
    running = false;
    handler.removeCallbacks(rotate);
  }
}
