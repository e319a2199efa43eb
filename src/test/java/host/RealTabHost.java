package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host part: gives the framework's own TabHost back in place of Robolectric's fake. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
