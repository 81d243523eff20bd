/*
 * Test stand-in for the host's fragment base class, with only what the feed guard reads.
 */
package androidx.fragment.app;

import android.app.Activity;
import android.view.View;

public class Fragment {
    public View view;
    public Activity activity;

    public View getView() {
        return view;
    }

    public Activity getActivity() {
        return activity;
    }

    public void onResume() {
    }
}
