/*
 * Keeps a bounded list of touch records shared between threads. dispatchTouchEvent appends one
 * record per ACTION_UP, using findTarget to find the touched view, and getBehaviors or
 * takeBehaviors hand out copies under the same lock. Each record is a fixed-size Arrays.asList
 * list, so holders of a copy cannot grow it.
 */
package com.baidu.xray.agent.collector;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.xray.agent.AgentConfig;
import com.baidu.xray.agent.XraySDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Touch breadcrumbs: on each finger lift, while AgentConfig.userBehaviorEnabled is set, records
 * [time, activity, x, y, target view], keeping the newest CrabConfig behaviorRecordLimit ones.
 */
public class TouchEventRecorder {
    private static final LinkedList<List> behaviors = new LinkedList<List>();

    public static void dispatchTouchEvent(MotionEvent ev, Activity activity) {
        // Only the lift of the last or only pointer counts. Moves and ACTION_POINTER_UP are
        // ignored, so one tap gives exactly one record.
        if (!AgentConfig.userBehaviorEnabled || ev == null || activity == null
                || ev.getActionMasked() != MotionEvent.ACTION_UP) {
            return;
        }
        String target = "";
        if (activity.getWindow() != null) {
            // Raw coordinates are screen-based, which matches getLocationOnScreen in findTarget.
            View view = findTarget(activity.getWindow().getDecorView(), (int) ev.getRawX(), (int) ev.getRawY());
            if (view != null) {
                target = view.getClass().getName();
            }
        }
        List record = Arrays.asList(System.currentTimeMillis(), activity.getClass().getName(),
                (int) ev.getRawX(), (int) ev.getRawY(), target);
        // The limit is read before taking the lock. With a limit of 0 or less, the trim loop
        // empties the list, including the record just added.
        int limit = XraySDK.getAgentConfig().getCrabConfig().getBehaviorRecordLimit();
        synchronized (behaviors) {
            behaviors.add(record);
            // With limit 20 and 20 stored records, adding a 21st drops the oldest one.
            while (behaviors.size() > limit) {
                behaviors.removeFirst();
            }
        }
    }

    /**
     * The deepest visible view under the point.
     */
    private static View findTarget(View view, int x, int y) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The right and bottom edges are excluded: a view at x 100 with width 50 holds x 100 to
        // 149.
        if (x < location[0] || y < location[1] || x >= location[0] + view.getWidth()
                || y >= location[1] + view.getHeight()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are tried from last to first, so when siblings overlap, the one drawn on
            // top wins. A ViewGroup with no hit child returns itself.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = findTarget(group.getChildAt(i), x, y);
                if (child != null) {
                    return child;
                }
            }
        }
        return view;
    }

    /**
     * A copy of the breadcrumbs recorded so far, oldest first.
     */
    public static List<List> getBehaviors() {
        synchronized (behaviors) {
            return new ArrayList<List>(behaviors);
        }
    }

    /**
     * Hands over the recorded breadcrumbs and starts a new list.
     */
    public static List<List> takeBehaviors() {
        synchronized (behaviors) {
            // Copying and clearing happen under one lock. A record added by another thread
            // therefore lands either in the result or in the new list, and is never lost.
            List<List> taken = new ArrayList<List>(behaviors);
            behaviors.clear();
            return taken;
        }
    }
}
