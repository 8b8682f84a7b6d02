/*
 * Runs an activity through create, start and resume with the lifecycle hooks around each step,
 * plus a fragment's onCreateView. It then idles the main looper and reports window focus. The ir
 * records come out in call order, ending with the activity's display time and a cold-start record
 * timed from enterAttachBaseContext. That hook is entered before the activity is built.
 */
package com.baidu.xray.agent.tracetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;

import com.baidu.xray.agent.instrument.XrayTraceInstrument;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTraceTest {

    /**
     * Public and static so it can be created; its simple name is what the fragment record carries
     * as its page.
     */
    public static class DemoFragment extends Fragment {
    }

    @Test
    public void lifecycleGivesEventsDisplayTimeAndColdStart() throws Exception {
        Records.reset();
        // Robolectric's first activity loads the framework resources for seconds, which a device
        // doesn't; done before the start so the cold start stays within the cache's 10 s.
        Robolectric.buildActivity(Activity.class).setup().destroy();
        // Marks the point the cold-start record is timed from.
        XrayTraceInstrument.enterAttachBaseContext();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        Activity activity = controller.get();
        XrayTraceInstrument.enterActivityLifecycleMethod(activity, "onCreate");
        controller.create();
        XrayTraceInstrument.exitActivityLifecycleMethod(activity, "onCreate");
        DemoFragment fragment = new DemoFragment();
        XrayTraceInstrument.enterFragmentLifecycleMethod(fragment, "onCreateView");
        XrayTraceInstrument.exitFragmentLifecycleMethod(fragment, "onCreateView");
        XrayTraceInstrument.enterActivityLifecycleMethod(activity, "onStart");
        controller.start();
        XrayTraceInstrument.exitActivityLifecycleMethod(activity, "onStart");
        XrayTraceInstrument.enterActivityLifecycleMethod(activity, "onResume");
        controller.resume();
        XrayTraceInstrument.exitActivityLifecycleMethod(activity, "onResume");
        // Runs the queued main-thread work, so the first idle has passed before focus arrives.
        shadowOf(Looper.getMainLooper()).idle();
        // Focus gained comes last, and the display-time and cold-start records follow the
        // lifecycle ones.
        XrayTraceInstrument.enterOnWindowFocusChanged(activity, true);

        List<JSONArray> ir = Records.await("ir", 6);
        assertEquals(6, ir.size());
        String[][] expected = {
                {"android.app.Activity", "onCreate"},
                {"DemoFragment", "onCreateView"},
                {"android.app.Activity", "onStart"},
                {"android.app.Activity", "onResume"},
                {"android.app.Activity", "activityDisplayTime"},
                {"\u9996\u5c4f\u65f6\u95f4", "activityDisplayTime"},
        };
        for (int i = 0; i < expected.length; i++) {
            // Field 2 holds the page or label, field 4 the method or kind, and field 3 a duration
            // that is never negative.
            assertEquals(expected[i][0], ir.get(i).getString(2));
            assertEquals(expected[i][1], ir.get(i).getString(4));
            assertTrue(ir.get(i).getLong(3) >= 0);
        }
        // display time runs from onCreate to the first idle; cold start from attachBaseContext
        assertTrue(ir.get(5).getLong(3) >= ir.get(4).getLong(3));
    }
}
