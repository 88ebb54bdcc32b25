package utel.mdialer.mb;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as its host would: Robolectric creates SmoothDialer, the main looper and the tunnel
 * (the stand-in in stubs/) run for a few seconds, then the tunnel's display text, any open dialog's
 * title and a picture of the dialer window (target/screen.png) come out.
 * Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void launch() throws Exception {
		SmoothDialer dialer = Robolectric.buildActivity(SmoothDialer.class).setup().get();
		// Thirty rounds of TUNNEL_TIMER_MS in real time, each followed by an idle of the paused
		// main looper, so updates the tunnel posts reach the views.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(SmoothDialer.TUNNEL_TIMER_MS);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("Tunnel display:\n" + SmoothDialer.view_str1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// getLatestDialog can return a dialog that is already dismissed, so only one still showing
		// is reported.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle());
		}
		View window = dialer.getWindow().getDecorView();
		// setup() has already laid out the window; createBitmap throws if its width or height is
		// 0.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Dialer window: target/screen.png");
	}
}
