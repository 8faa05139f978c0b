/*
 * Checks under Robolectric that the generated resource ids resolve to the expected
 * package:type/name strings, and that the application's icon and theme point at those same ids.
 */
package com.ralledor.studio;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Resources;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first commit's R.java ids must name the resources that the build links. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void firstCommitIdsMatchBuiltResources() {
        Context app = RuntimeEnvironment.getApplication();
        Resources res = app.getResources();
        assertEquals("com.ralledor.studio:drawable/ic_nova", res.getResourceName(R.drawable.ic_nova));
        assertEquals("com.ralledor.studio:drawable/nova_logo", res.getResourceName(R.drawable.nova_logo));
        assertEquals("com.ralledor.studio:raw/ytdlp", res.getResourceName(R.raw.ytdlp));
        assertEquals("com.ralledor.studio:style/AppTheme", res.getResourceName(R.style.AppTheme));
        // ApplicationInfo holds the manifest's icon and theme as resource ids, so these checks tie
        // the manifest to the constants checked above.
        assertEquals(R.drawable.ic_nova, app.getApplicationInfo().icon);
        assertEquals(R.style.AppTheme, app.getApplicationInfo().theme);
    }
}
