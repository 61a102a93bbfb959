package com.lorrolor;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

/**
 * Another owner's configuration: strings.xml is the white-label app's configuration, and a test sets the strings
 * its owner would set differently (set before the screen starts). The rest read as strings.xml has them.
 */
@Implements(Resources.class)
public class OwnerStrings extends ShadowResources {
    /**
     * Static, so the overrides apply to every Resources instance until reset clears them.
     */
    private static final Map<Integer, String> STRINGS = new HashMap<>();

    @RealObject private Resources resources;

    public static void set(int id, String value) {
        STRINGS.put(id, value);
    }

    /** Robolectric runs no resetter of a test's own shadow: a test calls this first. */
    @Resetter
    public static void reset() {
        STRINGS.clear();
        // The superclass's state is cleared too, since this resetter stands in for
        // ShadowResources'.
        ShadowResources.reset();
    }

    @Implementation
    protected CharSequence getText(int id) {
        // Resources.getString reads through getText, so string lookups see the overrides as well.
        String value = STRINGS.get(id);
        // @Direct calls the real getText and skips this shadow, so the call doesn't come back
        // here.
        return value != null ? value : reflector(ResourcesReflector.class, resources).getText(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        CharSequence getText(int id);
    }
}
