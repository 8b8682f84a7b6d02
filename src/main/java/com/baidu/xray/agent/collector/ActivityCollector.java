/*
 * One static callback object, registered on the application by init, keeps a count of started
 * activities. Each start raises the count and marks the app as in the foreground. Each stop lowers
 * it and marks the app as in the background at zero. Each resume records the activity's class name
 * as the current page. The count and the registered application are static, so all callers share
 * them.
 */
package com.baidu.xray.agent.collector;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.baidu.xray.agent.config.AgentConstants;
import com.baidu.xray.agent.config.lifecycle.AppState;
import com.baidu.xray.agent.util.Logger;

/**
 * Follows the activities: the one in front becomes AgentConstants.currentPage, and the app counts
 * as in the background while none is started.
 */
public class ActivityCollector {
    private static int startedCount = 0;
    private static Application registered = null;

    private static final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedCount++;
            AppState.setInBackground(false);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            AgentConstants.currentPage = activity.getClass().getName();
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The floor at zero covers a stop for an activity started before the callbacks were
            // registered.
            if (startedCount > 0) {
                startedCount--;
            }
            // Moving between activities does not reach zero, since the next one starts before the
            // previous one stops.
            if (startedCount == 0) {
                AppState.setInBackground(true);
                Logger.debug("App is in background.");
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    public static void init(Context context) {
        Context app = context.getApplicationContext();
        // once per application, though start() may run more than once
        if (app instanceof Application && app != registered) {
            ((Application) app).registerActivityLifecycleCallbacks(callbacks);
            // Remembered so that a second init with the same application does not register the
            // callbacks again, which would count each start twice.
            registered = (Application) app;
        }
    }
}
