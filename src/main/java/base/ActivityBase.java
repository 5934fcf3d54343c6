package base;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

/** The base of the Kotlin test screen: the app's own screen base. */
public class ActivityBase extends AGActionBarActivity {
}
