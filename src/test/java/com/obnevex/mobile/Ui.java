package com.obnevex.mobile;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.Predicate;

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

  /** The first visible view with the text, one that takes a tap first when there is one. */
  static View find(final View root, final String text) {
    final Predicate<View> shown = view -> view instanceof TextView && ((TextView) view).getText().toString().equals(text);
    final View button = find(root, shown.and(view -> tappable(view) != null));
    return button != null ? button : find(root, shown);
  }
  static View find(final View view, final Predicate<View> match) {
    if (view.getVisibility() != View.VISIBLE) return null;
    if (match.test(view)) return view;
    for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
      final View found = find(((ViewGroup) view).getChildAt(index), match);
      if (found != null) return found;
    }
    return null;
  }

  static View tappable(final View view) {
    return view.hasOnClickListeners() ? view : view.getParent() instanceof View ? tappable((View) view.getParent()) : null;
  }

  /** Types into the field with the label. */
  static void type(final View root, final String label, final String value) {
    ((EditText) find(root, view -> view instanceof EditText && label.contentEquals(view.getContentDescription()))).setText(value);
  }

  static View root(final Activity activity) { return activity.getWindow().getDecorView(); }
  static boolean shows(final Activity activity, final String text) { return find(root(activity), text) != null; }

  /** Waits for the text, then taps it or the nearest parent that takes the tap. */
  static void tap(final Activity activity, final String text) throws Exception { tap(root(activity), text); }
  static void tap(final View root, final String text) throws Exception {
    Host.await(() -> find(root, text) != null);
    final View view = find(root, text); assertNotNull(text, view); assertNotNull(text, tappable(view));
    tappable(view).performClick(); Host.await(() -> true);
  }
}
