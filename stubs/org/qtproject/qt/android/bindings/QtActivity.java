/*
 * Stand-in for Qt's QtActivity, the app's launcher activity: a plain Activity. The real one loads
 * the app's Qt part, which is not in this project.
 */
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
