/*
 * Checks that RemoveMaps lists the map files in /sdcard/TransportMaps and that clicking one
 * deletes that map together with its icon while other maps stay. Empty files named
 * Country.City.map_Name.jpg and Country.City.icon_Name.png are created before the screen is built,
 * and the labels are read straight from the list's adapter.
 */
package com.welnebex.transportmapsandroid16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoveMapsTest {
    File dir = new File("/sdcard/TransportMaps");
    File metro = new File(dir, "France.Paris.map_Metro.jpg");
    File metroIcon = new File(dir, "France.Paris.icon_Metro.png");
    File tube = new File(dir, "United_Kingdom.London.map_Tube_Lines.jpg");

    /**
     * Files go first because a folder that still holds files is not deleted; deleting a file the
     * screen already removed just returns false.
     */
    @After
    public void removeWritten() {
        metro.delete();
        metroIcon.delete();
        tube.delete();
        dir.delete();
    }

    @Test
    public void listsMapsAndClickDeletesMapWithItsIcon() throws Exception {
        dir.mkdirs();
        for (File f : new File[] {metro, metroIcon, tube}) {
            assertTrue(f.createNewFile());
        }
        RemoveMaps screen = Robolectric.buildActivity(RemoveMaps.class).setup().get();
        List<String> shown = items(screen.listView.getAdapter());
        // The icon file adds no item. As the expected labels show, an item is city, two spaces,
        // then map name with underscores as spaces: United_Kingdom.London.map_Tube_Lines.jpg gives
        // "London  Tube Lines". Sorting keeps the check independent of directory listing order.
        assertEquals(Arrays.asList("London  Tube Lines", "Paris  Metro"), sorted(shown));

        int paris = shown.indexOf("Paris  Metro");
        screen.listView.performItemClick(null, paris, paris);
        assertFalse(metro.exists());
        assertFalse(metroIcon.exists());
        assertTrue(tube.exists());
        assertEquals(Arrays.asList("London  Tube Lines"), items(screen.listView.getAdapter()));
    }

    static List<String> items(ListAdapter adapter) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add((String) adapter.getItem(i));
        }
        return items;
    }

    static List<String> sorted(List<String> items) {
        List<String> copy = new ArrayList<String>(items);
        Collections.sort(copy);
        return copy;
    }
}
