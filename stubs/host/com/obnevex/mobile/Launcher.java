// The start command's launcher (see README): runs the app in its host, Robolectric, against the
// stand-in servers, prints the texts on the main screen and writes a picture of it to
// target/main-screen.png. Run by name: mvn test -Dtest=Launcher.
package com.obnevex.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class Launcher {
  @Test public void start() throws Exception {
    Host.start(RuntimeEnvironment.getApplication());
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Host.await(() -> activity.content.getChildCount() > 3);
    final View root = activity.getWindow().getDecorView();
    System.out.println("---- main screen ----");
    print(root);
    final Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(picture));
    try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
    System.out.println("---- picture: target/main-screen.png ----");
  }

  static void print(final View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
    if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) print(((ViewGroup) view).getChildAt(index));
  }
}
