/*
 * Checks that the app's launcher entry is ManageMaps and that each of its two menu buttons starts
 * the matching screen and finishes the menu. assertOpens builds a fresh ManageMaps for every
 * button, so one click's started intent and finishing state never carry into the next check.
 */
package com.welnebex.transportmapsandroid16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManageMapsTest {

    @Test
    public void launcherMenuOpensEachScreenAndCloses() {
        // Limiting the query to this package means resolveActivity can only pick one of the app's
        // own launcher activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        assertEquals(ManageMaps.class.getName(), launcher.activityInfo.name);

        assertOpens(R.id.addmaps, TransportMaps.class);
        assertOpens(R.id.removemaps, RemoveMaps.class);
    }

    private void assertOpens(int button, Class<? extends Activity> screen) {
        ManageMaps menu = Robolectric.buildActivity(ManageMaps.class).setup().get();
        menu.findViewById(button).performClick();
        assertEquals(screen.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }
}
