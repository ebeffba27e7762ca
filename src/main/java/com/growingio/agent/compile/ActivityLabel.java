/*
 * Gathers superclass-to-subclass links through addClass, then initActivities computes every class
 * that descends, directly or through a chain, from six fixed activity base classes. The singleton
 * holds this shared state, so all addClass calls must come before initActivities, and
 * getActivities returns null until initActivities has run.
 */
package com.growingio.agent.compile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ActivityLabel {
    private static volatile ActivityLabel activityLabelInstance = null;

    /**
     * Maps a class name to the classes that named it as their direct superclass; a repeated pair
     * is stored once.
     */
    private Map<String, Set<String>> classMap = new HashMap<>();
    private Set<String> originalActivities = new HashSet<>();
    private Set<String> activities;

    public static ActivityLabel getInstance() {
        if (activityLabelInstance == null) {
            synchronized (ActivityLabel.class) {
                if (activityLabelInstance == null) {
                    activityLabelInstance = new ActivityLabel();
                }
            }
        }
        return activityLabelInstance;
    }

    private ActivityLabel() {
        originalActivities.add("android/support/v7/app/AppCompatActivity");
        originalActivities.add("android/support/v4/app/FragmentActivity");
        originalActivities.add("android/support/v4/app/SupportActivity");
        originalActivities.add("android/app/Activity");
        originalActivities.add("android/app/ListActivity");
        originalActivities.add("android/app/NativeActivity");
    }

    public void addClass(String superClassName, String className) {
        if (classMap.containsKey(superClassName) && classMap.get(superClassName) != null) {
            classMap.get(superClassName).add(className);
        } else {
            Set<String> set = new HashSet<>();
            set.add(className);
            classMap.put(superClassName, set);
        }
    }

    /**
     * Walks the hierarchy one level per call: it adds the direct subclasses of the given names to
     * activities, then recurses only on names that were new. For B extends Activity and C extends
     * B, the calls yield {B}, then {C}, then nothing. Dropping names already in activities keeps a
     * cycle from recursing forever.
     */
    private void calculateActivities(Set<String> calActivities) {
        Set<String> tmpActivities = new HashSet<String>();
        for (String superClassName : calActivities) {
            if (classMap.containsKey(superClassName)) {//containsKey 是指 是否有这个key值得 对象
                Set<String> childClasses = classMap.get(superClassName);
                if (childClasses != null) {
                    tmpActivities.addAll(childClasses);
                }
            }
        }

        Set<String> oldActs = new HashSet<String>(activities);
        activities.addAll(tmpActivities);

        if (tmpActivities.size() > 0) {
            tmpActivities.removeAll(calActivities);
            tmpActivities.removeAll(oldActs);
            calculateActivities(tmpActivities);
        }
    }

    public void initActivities() {
        // A fresh set on each call, so a second call recomputes from classMap rather than
        // accumulating.
        activities = new HashSet<>();
        calculateActivities(originalActivities);
    }

    public Set<String> getActivities() {
        return activities;
    }
}
