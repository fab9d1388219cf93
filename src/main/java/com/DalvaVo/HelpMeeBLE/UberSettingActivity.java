/*
 * Shows the activity_device_main layout when created and does nothing else.
 */
package com.DalvaVo.HelpMeeBLE;

import android.app.Activity;
import android.os.Bundle;

public class UberSettingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_device_main);
		
		
	}

}
