package host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host part: gives the framework's own TabActivity back in place of Robolectric's fake. */
@Implements(TabActivity.class)
public class RealTabActivity extends ShadowActivity {
}
