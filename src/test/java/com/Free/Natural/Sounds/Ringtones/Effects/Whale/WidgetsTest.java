/*
 * Robolectric checks of small UI pieces. ColumnGridLayoutManager's span count is checked on a
 * tablet and on a phone configuration. CustomCheckboxPreference's title is checked to wrap after
 * binding. The two receivers must be declared in the manifest and must ignore a bare media button
 * intent. spanCountOfGrid attaches a grid of a given pixel width twice in a plain activity and
 * reads the resulting span count.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Android system = new Android();

    /**
     * At mdpi one pixel is one dp, so the 1280 px screen is 1280 dp wide.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-mdpi")
    public void tabletGridTakesMoreColumnsThanTheBaseCount() {
        // The comment's example: a 1280 px screen, base 2, a grid 2000 px wide, keeps 3 columns.
        assertEquals(3, spanCountOfGrid(2000));
    }

    @Test
    public void phoneGridKeepsTheBaseCount() {
        // With the default qualifiers, even a 2000 px grid keeps the base count of 2.
        assertEquals(2, spanCountOfGrid(2000));
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(system.app);
        preference.setTitle("A title long enough to need more than one line on a phone's screen");
        FrameLayout parent = new FrameLayout(system.app);
        // Inflates the layout and the widget layout by hand so that binding finds the title and
        // the widget frame.
        View view = LayoutInflater.from(system.app).inflate(preference.getLayoutResource(), parent, false);
        LayoutInflater.from(system.app).inflate(preference.getWidgetLayoutResource(), (ViewGroup) view.findViewById(android.R.id.widget_frame));
        TextView title = (TextView) view.findViewById(android.R.id.title);
        // Before binding, the layout limits the title to one line.
        assertEquals(1, title.getMaxLines());
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertTrue(title.getMaxLines() > 1);
    }

    @Test
    public void receiversAreRegisteredAndTakeNoAction() throws Exception {
        for (BroadcastReceiver receiver : new BroadcastReceiver[] {new AudioIntentReceiver(), new SoundboardIntentReceiver()}) {
            // getReceiverInfo throws NameNotFoundException for a receiver that is not declared, so
            // this checks registration.
            system.app.getPackageManager().getReceiverInfo(new ComponentName(system.app, receiver.getClass()), 0);
            // A bare media button intent with no key event extra.
            receiver.onReceive(system.app, new Intent(Intent.ACTION_MEDIA_BUTTON));
        }
        assertNull(shadowOf(system.app).getNextStartedService());
        assertTrue(shadowOf(system.app).getBroadcastIntents().isEmpty());
    }

    private int spanCountOfGrid(int width) {
        // A plain Activity, so only the layout manager decides the span count.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        // Attached twice, as when the screen is shown again.
        for (int attached = 0; attached < 2; attached++) {
            activity.setContentView(new View(activity));
            activity.setContentView(grid, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
            // Idling runs the pending layout passes after each attach.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // ColumnGridLayoutManager is read as a GridLayoutManager to get its span count.
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }
}
