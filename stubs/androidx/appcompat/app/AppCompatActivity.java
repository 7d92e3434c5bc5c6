/*
 * Stand-in for androidx.appcompat's AppCompatActivity: no registry reachable here serves androidx
 * AARs. The app uses nothing beyond the platform Activity, so this is that Activity.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
