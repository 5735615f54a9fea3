/*
 * Shows the licence text resource in a TextView built in code with no layout file, wrapped in a
 * ScrollView so long text can be scrolled.
 */
package telvezo.app.usbcamera;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import telvezo.trial.usbcamera.R;

/**
 * Shows the licence notices of the app.
 */
public class LicenseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(R.string.license_text);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}
