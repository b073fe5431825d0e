/*
 * Activity with no behavior beyond the platform Activity base class.
 */
package com.fendavan.activities.events;

import android.app.Activity;

public class PWEventMainActivity extends Activity {

}
