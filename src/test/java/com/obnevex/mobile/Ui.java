package com.obnevex.mobile;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Drives the app as a person would: launches it against the stand-ins, finds texts and taps them. */
final class Ui {
  static StandInServer server;

  static ActivityController<MainActivity> launch(final String language) throws Exception {
    final Context app = RuntimeEnvironment.getApplication();
    server = Host.start(app);
    app.getSharedPreferences("fcf-v1", Context.MODE_PRIVATE).edit().putString("language", language).commit();
    // A device gives the resumed activity's window the focus.
    return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
  }

  static TextView find(final View view, final String text) {
    if (view.getVisibility() != View.VISIBLE) return null;
    if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
    for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
      final TextView found = find(((ViewGroup) view).getChildAt(index), text);
      if (found != null) return found;
    }
    return null;
  }

  static View root(final Activity activity) { return activity.getWindow().getDecorView(); }
  static boolean shows(final Activity activity, final String text) { return find(root(activity), text) != null; }

  /** Waits for the text, then taps it or the nearest parent that takes the tap. */
  static void tap(final Activity activity, final String text) throws Exception {
    Host.await(() -> shows(activity, text));
    View view = find(root(activity), text); assertNotNull(text, view);
    while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
    view.performClick(); Host.await(() -> true);
  }
}
