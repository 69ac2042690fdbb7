/*
 * An Activity with no members; a successful plate login opens it.
 */
package com.fw.gps.sjtc.activity;

import android.app.Activity;

public class Home extends Activity {
}
