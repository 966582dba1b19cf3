package com.view.ppcs.util;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the app's live activities so that they can all be finished at once.
 */
public class ActivityManager {
    private static ActivityManager instance;
    /**
     * Weak references, so listing an activity does not keep it in memory after it is destroyed.
     */
    private final List<WeakReference<Activity>> activities = new ArrayList<>();

    public static synchronized ActivityManager getInstance() {
        if (instance == null) instance = new ActivityManager();
        return instance;
    }

    /** Adding one twice keeps one entry; finished activities are dropped. */
    public synchronized void addActivity(Activity activity) {
        Iterator<WeakReference<Activity>> it = activities.iterator();
        while (it.hasNext()) {
            Activity a = it.next().get();
            // Stale entries are pruned only here, up to the point where the activity is found.
            if (a == null || a.isFinishing()) it.remove();
            else if (a == activity) return;
        }
        activities.add(new WeakReference<>(activity));
    }

    public synchronized void finishAll() {
        for (WeakReference<Activity> ref : activities) {
            Activity a = ref.get();
            if (a != null && !a.isFinishing()) a.finish();
        }
        // The list is empty after this; only activities added later are tracked.
        activities.clear();
    }
}
