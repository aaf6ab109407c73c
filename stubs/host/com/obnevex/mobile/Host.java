// Stand-in for the host's parts that Robolectric lacks (see README), shared by the tests and the
// start command: the device keystore, the app's servers, and the package facts a device knows (the
// installed app's signer, and what the package installer parses from the downloaded update).
package com.obnevex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;

public final class Host {
  /** The release signer: the installed app and its update carry the same one. */
  static final Signature SIGNER = new Signature("3082016a30820113a003020102020101");

  static StandInServer start(final Context context) throws Exception {
    KeyStoreStandIn.install();
    final ShadowPackageManager packages = shadowOf(context.getPackageManager());
    final PackageInfo installed = packages.getInternalMutablePackageInfo(context.getPackageName());
    installed.signingInfo = signing(); installed.signatures = new Signature[] {SIGNER};
    final PackageInfo update = new PackageInfo();
    update.packageName = context.getPackageName(); update.versionName = "1.3.2"; update.setLongVersionCode(7);
    update.applicationInfo = new ApplicationInfo(); update.applicationInfo.minSdkVersion = 24;
    update.signingInfo = signing(); update.signatures = new Signature[] {SIGNER};
    packages.setPackageArchiveInfo(new File(UpdateApkProvider.file(context).getParentFile(), "update-download.apk").getAbsolutePath(), update);
    return StandInServer.start();
  }

  static SigningInfo signing() {
    final SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
    shadowOf(info).setSignatures(new Signature[] {SIGNER});
    return info;
  }

  /** Runs the main looper until the condition holds, for at most ten seconds. */
  static boolean await(final BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return true;
    }
    return false;
  }
}
