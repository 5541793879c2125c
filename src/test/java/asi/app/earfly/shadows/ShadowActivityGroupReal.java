package asi.app.earfly.shadows;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Lets the framework's own ActivityGroup code run (it hosts the tab activities). */
@Implements(ActivityGroup.class)
public class ShadowActivityGroupReal extends ShadowActivity {
}
