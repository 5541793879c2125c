package asi.app.earfly.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets the framework's own TabHost code run, so the tabs create their activities. */
@Implements(TabHost.class)
public class ShadowTabHostReal extends ShadowViewGroup {
}
