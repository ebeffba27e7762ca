/*
 * Checks that ActivityLabel, given parent and child class pairs, reports as activities every class
 * descended from either activity base class, however many levels down, and leaves out classes from
 * any other hierarchy.
 */
package com.growingio.agent.compile;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class ActivityLabelTest {
    @Test
    public void activitiesAreTheDescendantsOfTheBaseClasses() {
        ActivityLabel label = ActivityLabel.getInstance();
        label.addClass("android/app/Activity", "com/example/app/MainActivity");
        label.addClass("com/example/app/MainActivity", "com/example/app/DetailActivity");
        // A grandchild of Activity, reached only through two of the pairs above.
        label.addClass("com/example/app/DetailActivity", "com/example/app/PhotoActivity");
        label.addClass("android/support/v7/app/AppCompatActivity", "com/example/app/CompatActivity");
        // A Service subclass is registered too, so the test shows that other hierarchies stay out.
        label.addClass("android/app/Service", "com/example/app/ExampleService");
        label.initActivities();
        assertEquals(new HashSet<>(Arrays.asList("com/example/app/MainActivity", "com/example/app/DetailActivity",
                "com/example/app/PhotoActivity", "com/example/app/CompatActivity")), label.getActivities());
    }
}
