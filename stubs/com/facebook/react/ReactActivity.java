// Stand-in for React Native (a host program: its runtime needs native libraries and a JavaScript
// bundle that are not here). Only the members this app calls; no JavaScript runs.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Starts React for the activity's component and shows a plain root view naming it. */
public abstract class ReactActivity extends Activity {
    protected abstract String getMainComponentName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager()
                .createReactContextInBackground();
        TextView root = new TextView(this);
        root.setText(getMainComponentName());
        setContentView(root);
    }
}
