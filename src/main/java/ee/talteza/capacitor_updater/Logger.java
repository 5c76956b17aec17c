/*
 * Tests read these lines back through Robolectric's ShadowLog by tag, so the tag given here
 * decides which test lookups can see them.
 */
package ee.talteza.capacitor_updater;

import android.util.Log;

/** Writes the plugin's messages to the Android log under one tag. */
public class Logger {

  private final String tag;

  public Logger(String tag) {
    this.tag = tag;
  }

  public void debug(String message) {
    Log.d(tag, message);
  }

  public void warn(String message) {
    Log.w(tag, message);
  }
}
