package asi.app.earfly.shadows;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/** Lets the framework's own TabActivity code run. */
@Implements(TabActivity.class)
public class ShadowTabActivityReal extends ShadowActivityGroupReal {
}
