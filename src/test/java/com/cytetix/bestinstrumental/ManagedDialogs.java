/*
 * Replaces Robolectric's Activity shadow for managed dialogs by sending showDialog, dismissDialog
 * and removeDialog to the real Activity code through a reflector. The one-argument showDialog goes
 * through the two-argument form with null args, so both paths reach the framework code.
 */
package com.cytetix.bestinstrumental;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android's own managed dialogs, for every test (robolectric.properties). Robolectric's
 * ShadowActivity keeps showDialog's dialogs in a map of its own: it prepares a dialog only when it
 * creates it, removeDialog leaves it showing, and a recreated activity gets none back. The screens'
 * track-info dialogs rest on all three, as on a phone.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    /**
     * The activity being shadowed, set by Robolectric.
     */
    @RealObject
    private Activity activity;

    @ForType(Activity.class)
    interface Dialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    @Implementation
    @Override
    protected void showDialog(int id) {
        // Null args, as Activity's own one-argument form passes.
        showDialog(id, null);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // Returns the framework's result, not the shadow's.
        return reflector(Dialogs.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(Dialogs.class, activity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        // The real removeDialog also dismisses a dialog that is showing, unlike ShadowActivity.
        reflector(Dialogs.class, activity).removeDialog(id);
    }
}
