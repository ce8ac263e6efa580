package com.apportable.activity;

import android.app.Activity;

/** A game activity under the class name that PluginManagerView attaches as a system alert window. */
public class VerdeActivity extends Activity {
}
