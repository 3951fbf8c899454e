/*
 * report gathers the package, version and Android release synchronously, then starts a chooser
 * around a plain-text ACTION_SEND whose text ends in two newlines.
 */
package core.report;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.tool.calculator.casio.fx991.es.plus.R;

/**
 * Sends a bug report with the app's package and version and the Android version
 */
public class BugReporter {
    public static void report(Activity activity) {
        String packageName = activity.getPackageName();
        String version;
        try {
            version = activity.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The checked lookup failure is rethrown unchecked, so callers need no try.
            throw new IllegalStateException(e);
        }
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Package: " + packageName + "\nVersion: " + version
                        + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n\n");
        // The chooser, titled by action_report_bug, lets the user pick the sending app; the
        // ACTION_SEND travels in its EXTRA_INTENT.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.action_report_bug)));
    }
}
