// Stand-in for the tun device: under Robolectric VpnService.Builder.establish() returns null, so
// this shadow (registered in robolectric.properties) returns a descriptor of a plain file instead.
// Robolectric has no system package manager for the builder's app check either: the app's own
// package manager answers it.
package tun;

import android.app.ActivityThread;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
  /** The builder that established the last tun, with the settings it was given. */
  public static VpnService.Builder lastEstablished;

  @RealObject
  private VpnService.Builder builder;

  @Implementation
  protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
    ActivityThread.currentApplication().getPackageManager().getApplicationInfo(packageName, 0);
  }

  /**
   * Never returns null here, unlike the real establish(), which gives null when the app is not
   * prepared.
   */
  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    lastEstablished = builder;
    File tun = File.createTempFile("tun", null);
    tun.deleteOnExit();
    return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
  }
}
