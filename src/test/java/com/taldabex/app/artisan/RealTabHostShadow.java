/*
 * Robolectric shadows that let the framework's real TabHost and TabSpec code run. The empty
 * TabSpec shadow adds no methods, so registering it is all it does. Before each onCreate, the
 * activity's mParent is copied onto its shadow, so getParent() on a tab's activity returns the
 * host.
 */
package com.taldabex.app.artisan;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Bundle;
import android.widget.TabHost;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Host support: lets the real TabHost run (Robolectric's own shadow keeps fake tabs and starts no content). */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {

    /** The real TabSpec, too. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpecShadow {
    }

    /**
     * A tab's activity knows its host (getParent()), as on a device: Robolectric's getParent() answers only what was
     * set on the activity's shadow, so the parent that LocalActivityManager gives the activity is set there too.
     */
    @Implements(Instrumentation.class)
    public static class TabParentShadow extends ShadowInstrumentation {
        /**
         * Robolectric injects the Instrumentation this shadow is bound to; the direct call below
         * runs the real method on it.
         */
        @RealObject
        private Instrumentation mRealInstrumentation;

        @Implementation
        protected void callActivityOnCreate(Activity activity, Bundle icicle) {
            // mParent is read reflectively because it is not public; it is null for activities
            // started without a parent, and then the shadow is left unchanged.
            Activity parent = ReflectionHelpers.getField(activity, "mParent");
            if (parent != null) {
                Shadows.shadowOf(activity).setParent(parent);
            }
            // The @Direct reflector call runs the real Instrumentation method instead of
            // re-entering this shadow, so onCreate still happens exactly once.
            reflector(RealInstrumentation.class, mRealInstrumentation).callActivityOnCreate(activity, icicle);
        }

        @ForType(Instrumentation.class)
        interface RealInstrumentation {
            @Direct
            void callActivityOnCreate(Activity activity, Bundle icicle);
        }
    }
}
