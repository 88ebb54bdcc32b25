package utel.mdialer.mb;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * Shows the splash screen over the dialer and closes itself after about 2 s.
 */
public class SplashActivity extends Activity {
	public static final int SPLASH_MS = 2000;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.splash_view );
		// The Handler posts to this thread's looper, so finish runs on the main thread SPLASH_MS
		// after onCreate.
		new Handler().postDelayed( new Runnable() {
			public void run() {
				finish();
			}
		}, SPLASH_MS );
	}
}
