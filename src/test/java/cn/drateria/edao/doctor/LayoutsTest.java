/*
 * Inflates every layout that R.layout lists, each into a fresh FrameLayout of a plain activity,
 * and collects every failure so one run names all broken layouts at once.
 */
package cn.drateria.edao.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Every layout in res/layout inflates in a themed activity (merge layouts into their parent). */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        List<String> failed = new ArrayList<>();
        // Each public static field of R.layout holds one layout id, read with getInt(null).
        Field[] layouts = R.layout.class.getFields();
        for (Field field : layouts) {
            FrameLayout parent = new FrameLayout(activity);
            try {
                // Attaching to the parent lets merge layouts inflate, since they need a root to
                // attach to.
                inflater.inflate(field.getInt(null), parent, true);
                assertTrue(field.getName(), parent.getChildCount() > 0);
            } catch (Throwable e) {
                failed.add(field.getName() + ": " + e);
            }
        }
        // Keeps the test from passing with no layouts checked.
        assertTrue(layouts.length > 100);
        assertEquals(new ArrayList<String>(), failed);
    }
}
