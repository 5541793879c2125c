package asi.app.earfly.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Lets the framework's own TabSpec code run. */
@Implements(TabHost.TabSpec.class)
public class ShadowTabSpecReal {
}
