package com.DalvaVo.HelpMeeBLE;

import android.app.Activity;
import android.os.Bundle;

/**
 * Explains the tag's key presses and the control screen's buttons.
 */
public class ExplanationActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_explanation);
	}
}
