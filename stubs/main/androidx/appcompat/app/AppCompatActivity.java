// Stand-in for AndroidX AppCompat's AppCompatActivity, which Cordova 14 hands to plug-ins through
// CordovaInterface.getActivity(). The real AppCompat needs Android's Gradle resource build, which
// this Maven build does not have; here it is a plain Activity. Not shipped in plugin.xml.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
