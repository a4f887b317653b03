package com.taldabex.app.artisan;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host support: lets the real TabHost run (Robolectric's own shadow keeps fake tabs and starts no content). */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {

    /** The real TabSpec, too. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpecShadow {
    }
}
