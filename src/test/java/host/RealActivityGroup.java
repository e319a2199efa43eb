package host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host part: gives the framework's own ActivityGroup back, so LocalActivityManager runs tabs. */
@Implements(ActivityGroup.class)
public class RealActivityGroup extends ShadowActivity {
}
