/*
 * Drives SmoothDialer through Robolectric the way a user would and checks what it shows, stores
 * and starts. Each test calls start or startOnline, which stops any earlier tunnel thread, seeds
 * the SmoothDialer preferences with a settings text and builds the activity. Helpers then tap
 * MainView at computed key positions, click menu items by id and poll with waitFor, which
 * alternates running the paused main looper with short sleeps so the real-time tunnel thread can
 * answer. Private fields and methods are reached by reflection, and stopTunnel runs after every
 * test and before every start so threads and pending commands do not carry over.
 */
package utel.mdialer.mb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * What the dialer does, each run as a user would: SmoothDialer created by Robolectric, touches on
 * MainView at the keys' places, menu items by id, the tunnel answering through the stand-in
 * (stubs/DialerAgent.c). Then the rules that these rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SmoothDialerTest {
	/**
	 * Saved settings text, one field a line: operator code 12, SIP user bob, password pw, phone
	 * number 555, the order the settings test reads back on screen and SaveSettings writes.
	 */
	static final String SETTINGS = "12\nbob\npw\n555\n";
	/**
	 * Characters in keypad order, so a character's index is the key number key() taps: '*' is 9,
	 * '0' is 10 and '#' is 11.
	 */
	static final String KEYS = "123456789*0#";
	/**
	 * The fifth keypad row: key() puts indexes 12 to 14 in row 4 at columns 0 to 2.
	 */
	static final int CONTACTS_KEY = 12, DIAL_KEY = 13, DELETE_KEY = 14;

	/**
	 * Set afresh by each start; stopTunnel uses dialer to send its closing tick, so it keeps the
	 * previous activity until the next start replaces it.
	 */
	ActivityController<SmoothDialer> controller;
	SmoothDialer dialer;
	MainView view;

	/**
	 * The preferences file the dialer loads from and saves to, under the keys dialer_settings,
	 * call_log and dial_log; mode 0 is private mode.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("SmoothDialer", 0);
	}

	SmoothDialer start(String settings) throws Exception {
		// Stopped first so a tunnel from an earlier start in the same test cannot answer for the
		// new activity.
		stopTunnel();
		// commit writes synchronously, so the settings are in place before onCreate reads them.
		prefs().edit().putString("dialer_settings", settings).commit();
		// setup runs the activity through create, start and resume and makes it visible, so the
		// view has the size that key() measures.
		controller = Robolectric.buildActivity(SmoothDialer.class).setup();
		dialer = controller.get();
		view = dialer.findViewById(R.id.DialerSurface);
		return dialer;
	}

	SmoothDialer startOnline() throws Exception {
		start(SETTINGS);
		waitFor("online", () -> "Operator 12".equals(get(view, "iBrandNameStr")));
		return dialer;
	}

	/** The tunnel ticks in real time while the main looper is paused: both are run until done. */
	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// At most 160 rounds with a 50 ms sleep each, about 8 s before the test fails.
		for (int i = 0; i < 160; i++) {
			// Runs what is queued on the paused main looper, including what the tunnel thread
			// posted, before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	static Object get(Object o, String name) {
		try {
			// getDeclaredField sees only the object's own class, so a field declared in a
			// superclass is not found and surfaces as an AssertionError.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	String state() {
		return (String) get(view, "iStateStr");
	}

	/** Next activity started for the given action or class (simple name), waiting for it. */
	Intent started(String what) throws Exception {
		// One-element array so the lambda can hand back the intent it found.
		Intent[] found = {null};
		waitFor(what, () -> {
			// getNextStartedActivity removes each intent it returns, so intents that do not match
			// are dropped for good and later calls see only newer ones.
			for (Intent i; (i = shadowOf(dialer).getNextStartedActivity()) != null; ) {
				// Matches an action such as ACTION_PICK, or a component whose short class name is
				// a dot and the simple name, e.g. .SettingsActivity.
				if (what.equals(i.getAction()) || i.getComponent() != null && i.getComponent().getShortClassName().equals("." + what)) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	void touch(float x, float y) {
		// Down then up at the same point with zero times, given straight to onTouchEvent.
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Taps key i (row-major, three a row) where MainView lays out its five keypad rows. */
	void key(int i) {
		// Worked example on a 480 by 800 view: h is 80 and w 160; DIAL_KEY 13 has column 1 and row
		// 4, giving x 240 - 240 + 160 + 80 = 240 and y 800 - 400 + 320 + 40 = 760, the middle of
		// the bottom row.
		int h = view.getHeight() / 10, w = view.getWidth() / 3;
		touch(view.getWidth() / 2 - w * 3 / 2 + (i % 3) * w + w / 2, view.getHeight() - h * 5 + (i / 3) * h + h / 2);
	}

	void type(String keys) {
		for (char c : keys.toCharArray()) key(KEYS.indexOf(c));
	}

	/** Taps the in-call short menu (rows four and five): 0 speaker or accept, 1 end call, 2 Bluetooth. */
	void menu(int slot) {
		// y is the height minus one row, the boundary between rows four and five: 720 on an
		// 800-pixel view; slot picks the column as key() does.
		int h = view.getHeight() / 10, w = view.getWidth() / 3;
		touch(view.getWidth() / 2 - w * 3 / 2 + slot * w + w / 2, view.getHeight() - h);
	}

	/** Taps the phone number row at x, which places the cursor. */
	void tapNumber(float x) {
		// 75/200 of the height plus 15 pixels: at height 800 the tap lands at y 315.
		touch(x, 75 * view.getHeight() / 200 + 15);
	}

	void inCall(String number) throws Exception {
		type(number);
		key(DIAL_KEY);
		// 0x15 is the running state the in-call tests wait for once a dialed call is up.
		waitFor("answer", () -> dialer.GetRunningState() == 0x15);
	}

	/** Threads inside the run() of the given class. */
	static List<Thread> running(Class<?> c) {
		List<Thread> found = new ArrayList<>();
		// A snapshot of live threads; each is counted at most once, on the first frame that is the
		// run method of exactly that class, so nested or anonymous classes, whose names differ,
		// are not counted.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if (e.getClassName().equals(c.getName()) && e.getMethodName().equals("run")) {
					found.add(t);
					break;
				}
			}
		}
		return found;
	}

	/**
	 * Runs after every test and from start, so it must cope with no threads running and with
	 * dialer still null.
	 */
	@After
	public void stopTunnel() throws Exception {
		for (Thread t : running(SmoothDialer.class)) {
			// Waits up to 2 s per thread; one that takes longer is left running.
			t.interrupt();
			t.join(2000);
		}
		// A command still pending would reach the next tunnel thread.
		Field pending = SmoothDialer.class.getDeclaredField("tunnel_command");
		pending.setAccessible(true);
		// A static field, so it is set on null.
		pending.set(null, "");
		// The stand-in's state is one per process: a RECONNECT with no SIP user takes it offline.
		if (dialer != null) {
			dialer.DialerTunnelTick(0, "1########\0".getBytes(), new byte[0], 0, new byte[8], 8, new byte[512], 512);
		}
	}

	// Start
	@Test
	public void startShowsDialerAndSplashReadsSettingsAndConnects() throws Exception {
		// One call log entry, number line then time and duration line, saved before start so
		// loading can be checked.
		prefs().edit().putString("call_log", "777\n01 Jan 10:00 AM 00 M:05 S\n").commit();
		startOnline();
		assertEquals("http://localhost/auth", SettingsActivity.iAuthUrl);
		assertEquals("bob", get(view, "iStatusStr"));
		// The loaded entry carries no trailing newline.
		assertEquals("777\n01 Jan 10:00 AM 00 M:05 S", dialer.iCallLogStr[0]);
		// The splash intent the dialer started is used to build the splash activity by hand.
		Activity splash = Robolectric.buildActivity(SplashActivity.class, started("SplashActivity")).setup().get();
		assertFalse(splash.isFinishing());
		// idleFor advances the looper clock by SPLASH_MS, which runs the delayed finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_MS));
		assertTrue(splash.isFinishing());
		// Recreated, the dialer leaves one tunnel, player and recorder thread running.
		int players = running(AudioPlayer.class).size(), recorders = running(AudioRecorder.class).size();
		// Counts taken before recreate let the check allow audio threads that were already
		// running.
		controller.recreate();
		// Waited for, not asserted at once, since the old threads end asynchronously.
		waitFor("old threads ended", () -> running(SmoothDialer.class).size() == 1
				&& running(AudioPlayer.class).size() == players && running(AudioRecorder.class).size() == recorders);
	}

	// No operator code: it is asked for; only digits count, and Save reconnects with it
	@Test
	public void operatorCodeDialogKeepsDigitsAndReconnects() throws Exception {
		// Empty settings text, so no operator code is known and the operator code dialog opens.
		start("");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Enter operator code", shadowOf(dialog).getTitle());
		EditText code = dialog.findViewById(R.id.operator_code);
		code.setText("");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Saving an empty entry leaves the code at -1.
		assertEquals(-1, SettingsActivity.iOperatorCode);

		start("");
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.operator_code)).setText("4-56");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Only digits count: 4-56 builds 4, then 45 with the dash skipped, then 456.
		assertEquals(456, SettingsActivity.iOperatorCode);
		// No SIP user yet: the tunnel asks for the SIP settings, which opens the settings screen.
		assertNotNull(started("SettingsActivity"));
	}

	// Settings screen
	@Test
	public void settingsScreenCancelsOrSavesAndReconnects() throws Exception {
		startOnline();
		// Menu item 1000 opens the settings screen.
		shadowOf(dialer).clickMenuItem(1000);
		Activity settings = Robolectric.buildActivity(SettingsActivity.class, started("SettingsActivity")).setup().get();
		EditText code = settings.findViewById(R.id.operator_code), user = settings.findViewById(R.id.sip_user);
		assertEquals("12", code.getText().toString());
		assertEquals("bob", user.getText().toString());
		assertEquals("pw", ((EditText) settings.findViewById(R.id.sip_pwd)).getText().toString());
		assertEquals("555", ((EditText) settings.findViewById(R.id.sip_phoneno)).getText().toString());
		code.setText("77");
		user.setText("al");
		settings.findViewById(R.id.button_cancel).performClick();
		assertTrue(settings.isFinishing());
		// Cancel finishes without touching the static settings, so the edits to 77 and al are
		// lost.
		assertEquals(12, SettingsActivity.iOperatorCode);
		assertEquals("bob", SettingsActivity.iSipUsername);

		// Built without an intent; it fills its fields from the static settings, which still hold
		// 12 and bob.
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((EditText) settings.findViewById(R.id.operator_code)).setText("7a7");
		((EditText) settings.findViewById(R.id.sip_user)).setText("al");
		settings.findViewById(R.id.button_save).performClick();
		assertTrue(settings.isFinishing());
		// 7a7 keeps its digits: 7 then 77.
		assertEquals(77, SettingsActivity.iOperatorCode);
		// Save writes the fields in SETTINGS order, password and phone number unchanged.
		assertEquals("77\nal\npw\n555\n", prefs().getString("dialer_settings", ""));
		// Reconnect is asynchronous, so the new brand and user are waited for.
		waitFor("reconnect", () -> "Operator 77".equals(get(view, "iBrandNameStr")) && "al".equals(get(view, "iStatusStr")));
	}

	// Connect and reconnect
	@Test
	public void reconnectSendsBaseAndUserCodeAndAuthErrorOpensSettings() throws Exception {
		startOnline();
		// The base code goes in front of the user code as text: 34 and 12 give Operator 3412, not
		// their sum.
		SettingsActivity.iBaseOperatorCode = 34;
		// Menu item 1001 reconnects.
		shadowOf(dialer).clickMenuItem(1001);
		waitFor("base + user code", () -> "Operator 3412".equals(get(view, "iBrandNameStr")));
		// Discards the oldest pending started intent before the next check.
		shadowOf(dialer).getNextStartedActivity();
		SettingsActivity.iSipPassword = "";
		shadowOf(dialer).clickMenuItem(1001);
		assertNotNull(started("SettingsActivity"));
		// With an empty password the reconnect is refused; the test expects the settings screen
		// and this state.
		assertEquals("Not connected", state());
	}

	// Tunnel display
	@Test
	public void tunnelDisplayShowsWithAnimatedDotsAndResizesAudio() throws Exception {
		startOnline();
		assertEquals("Connected", state());
		assertEquals("555", get(view, "iFooterStr"));
		// ResizeAudioBuf(10) gives a 160-byte play limit, 16 bytes per unit, as 20 gives 320 in
		// the reply test and ResizeAudioBuffer(1) gives 16.
		dialer.ResizeAudioBuf(10);
		Object player = get(dialer, "iAudioPlayer");
		assertEquals(160, get(player, "iPlayBufSizeMax"));
		shadowOf(dialer).clickMenuItem(1001);
		// The reconnect brings a resize from the tunnel, after which the limit is 16000 bytes,
		// 1000 units at that rate.
		waitFor("resize event", () -> (int) get(player, "iPlayBufSizeMax") == 16000);
		type("123");
		key(DIAL_KEY);
		waitFor("calling", () -> state().contains("Calling"));
		// Up to four '. ' before the text and up to four double spaces after, the dots moving
		// between ticks.
		assertTrue(state(), state().matches("(\\. ){0,4}Calling( {2}){0,4}"));
		assertEquals("123", get(view, "iStatusStr"));
	}

	// Keypad editing
	@Test
	public void keypadEditsAtTheCursorWithATonePerKey() throws Exception {
		startOnline();
		// Counted from here, since tones from earlier may already be recorded.
		int tones = ShadowToneGenerator.getPlayedTones().size();
		type("123");
		assertEquals("123", view.iPhoneNoStr);
		// A tap at the left edge puts the cursor before the first digit, so # goes in at the
		// start.
		tapNumber(0);
		type("#");
		assertEquals("#123", view.iPhoneNoStr);
		key(DELETE_KEY);
		assertEquals("123", view.iPhoneNoStr);
		// A tap at the right edge puts the cursor after the last digit.
		tapNumber(view.getWidth() - 1);
		key(DELETE_KEY);
		assertEquals("12", view.iPhoneNoStr);
		// Six tones: three digits, # and two deletes; taps on the number row play none.
		assertEquals(tones + 6, ShadowToneGenerator.getPlayedTones().size());
		// After a redraw, a tap on the last digit puts the cursor before it, measured at the number's text size.
		type("3456789");
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		Paint number = new Paint();
		// The size the view uses: item 5 of iItemFontSize times iItemFontMultiply, over 10.
		number.setTextSize(((int[]) get(view, "iItemFontSize"))[5] * (int) get(view, "iItemFontMultiply") / 10);
		// The middle of the 9 in the centered number: half the width plus half the text width,
		// less half the 9's width.
		tapNumber(view.getWidth() / 2 + number.measureText("123456789") / 2 - number.measureText("9") / 2);
		// Cursor 8 lies between the 8 and the 9.
		assertEquals(8, get(view, "iCursorPos"));
	}

	// Call
	@Test
	public void dialKeyLogsTheNumberAndCallsWithLoudspeakerOff() throws Exception {
		startOnline();
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		// Half a row above the bottom in the middle column, where the dial key is drawn.
		int dialKey = screen.getPixel(view.getWidth() / 2, view.getHeight() - view.getHeight() / 20);
		assertTrue("dial key drawn while idle: " + Integer.toHexString(dialKey), Color.green(dialKey) > 0x60 && Color.red(dialKey) < 0x40);
		// Turned on before dialing so the test can see the dial key turn it off.
		dialer.SetLoudSpeaker(true);
		type("123");
		key(DIAL_KEY);
		// The dial log entry is written when the key is pressed, before the call is up.
		assertTrue(dialer.iDialLogStr[0].trim().startsWith("123\n"));
		assertTrue(prefs().getString("dial_log", "").trim().startsWith("123\n"));
		assertFalse(dialer.IsLoudSpeaker());
		// 0x12 is the state the tests expect while an outgoing call rings.
		waitFor("calling", () -> dialer.GetRunningState() == 0x12 && "123".equals(get(view, "iStatusStr")));
	}

	// In-call controls
	@Test
	public void shortMenuTogglesSpeakerAndBluetoothAndBackEndsTheCall() throws Exception {
		startOnline();
		inCall("123");
		menu(0);
		assertTrue(dialer.IsLoudSpeaker());
		menu(2);
		assertTrue(dialer.IsBlueToothSpeaker());
		// Back during a call ends it instead of asking to exit.
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor("call ended", () -> dialer.GetRunningState() == 0x10);
		assertTrue(dialer.iCallLogStr[0].trim().startsWith("123\n"));
	}

	// Incoming call
	@Test
	public void incomingCallIsAcceptedWithTheAcceptKeyAndLoggedWhenItEnds() throws Exception {
		startOnline();
		type("555");
		// 555 is the SIP phone number from SETTINGS; calling it yields an incoming call.
		key(DIAL_KEY);
		waitFor("incoming", () -> dialer.GetRunningState() == 0x1a);
		assertTrue(state(), state().contains("Incoming call"));
		// Slot 0 accepts while a call comes in; slot 1 then ends it.
		menu(0);
		waitFor("accepted", () -> dialer.GetRunningState() == 0x15);
		// Over a second of talk, so the logged duration is 1 or 2 s, as the pattern allows.
		Thread.sleep(1100);
		menu(1);
		waitFor("logged", () -> dialer.iCallLogStr[0].length() > 0);
		assertTrue(dialer.iCallLogStr[0], dialer.iCallLogStr[0].trim().matches("555\n.* 00 M:0[12] S"));
	}

	// Call logging
	@Test
	public void finishedCallIsLoggedWithItsDurationAndLoadsBack() throws Exception {
		startOnline();
		inCall("321");
		Thread.sleep(1100);
		menu(1);
		waitFor("logged", () -> dialer.iCallLogStr[0].length() > 0);
		String entry = dialer.iCallLogStr[0].trim();
		assertTrue(entry, entry.matches("321\n.* 00 M:0[12] S"));
		// A new start reloads both logs from preferences.
		start(SETTINGS);
		assertEquals(entry, dialer.iCallLogStr[0]);
		assertTrue(dialer.iDialLogStr[0].startsWith("321\n"));
	}

	// Call log and dial log screens
	@Test
	public void callLogEntryTappedPutsItsNumberAndNameOnTheDialer() throws Exception {
		startOnline();
		// Name and number on the first line, the number as the last word.
		dialer.iCallLogStr[0] = "Ann Lee 12345\n01 Jan 10:00 AM 00 M:05 S";
		// Menu item 1003 opens the call log; tapping a row hands the entry back to the dialer and
		// closes the log.
		shadowOf(dialer).clickMenuItem(1003);
		Activity log = Robolectric.buildActivity(CallLogActivity.class, started("CallLogActivity")).setup().get();
		TableLayout table = log.findViewById(R.id.call_log);
		assertEquals(1, table.getChildCount());
		table.getChildAt(0).performClick();
		assertEquals("12345", view.iPhoneNoStr);
		assertEquals("Ann Lee", dialer.iContactNameCache);
		assertTrue(log.isFinishing());

		// 1004 opens the same activity as the dial log, which is empty here.
		shadowOf(dialer).clickMenuItem(1004);
		log = Robolectric.buildActivity(CallLogActivity.class, started("CallLogActivity")).setup().get();
		table = log.findViewById(R.id.call_log);
		assertEquals("Dial log empty", ((TextView) table.getChildAt(0)).getText().toString());
	}

	// Pick a contact
	public static class Contacts extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Answers only a Phone query selecting _ID 7, with one row; any other query gets an empty
		 * cursor with the same columns.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {Phone._ID, Phone.NUMBER, Phone.DISPLAY_NAME});
			if (uri.equals(Phone.CONTENT_URI) && selection.equals(Phone._ID + "=?") && args[0].equals("7")) {
				c.addRow(new Object[] {7, "+1 (555) 010-9", "Ann"});
			}
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void pickedContactPutsItsDigitsAndNameOnTheDialer() throws Exception {
		// Registered under the contacts authority so the picked Uri resolves to this provider.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		startOnline();
		key(CONTACTS_KEY);
		Intent pick = started(Intent.ACTION_PICK);
		// The result as a contact picker returns it: the Phone Uri with id 7.
		shadowOf(dialer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "7")));
		// Only digits are kept: +1 (555) 010-9 becomes 15550109.
		assertEquals("15550109", view.iPhoneNoStr);
		assertEquals("Ann", dialer.iContactNameCache);
	}

	// IVR
	@Test
	public void ivrMenuCallsTheOperatorsVoiceMenu() throws Exception {
		startOnline();
		// 1002 calls the operator's voice menu.
		shadowOf(dialer).clickMenuItem(1002);
		waitFor("IVR call", () -> dialer.GetRunningState() == 0x12 && "IVR".equals(get(view, "iStatusStr")));
	}

	// Exit
	static class ExitTrap extends SecurityManager {
		/**
		 * volatile because the exit can come from the tunnel thread while the test thread polls.
		 */
		volatile int status = -1;
		/**
		 * Allows every other permission check, so installing the manager blocks nothing else.
		 */
		@Override public void checkPermission(Permission perm) {}
		@Override public void checkExit(int code) {
			status = code;
			// Throwing stops System.exit, so the test process survives; the caller sees a
			// SecurityException.
			throw new SecurityException("exit " + code);
		}
	}

	ExitTrap trapExit() {
		ExitTrap trap = new ExitTrap();
		// Callers reset it to null in a finally block.
		System.setSecurityManager(trap);
		return trap;
	}

	@Test
	public void backWhenIdleAsksToExitThenTheProcessEnds() throws Exception {
		startOnline();
		ExitTrap trap = trapExit();
		try {
			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("Do you want to exit?", shadowOf(dialog).getMessage());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor("exit", () -> trap.status == 1);
		} finally {
			System.setSecurityManager(null);
		}
	}

	// Audio
	@Test
	public void recordedAudioGoesThroughTheTunnelAndIsPlayedDuringACall() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override public int readInByteArray(byte[] data, int offset, int len, boolean blocking) {
				// Every recorded byte is 7, so a played buffer starting with 7 shows recorded
				// audio came back.
				java.util.Arrays.fill(data, offset, offset + len, (byte) 7);
				return len;
			}
		});
		boolean[] played = {false};
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played[0] |= data.length > 0 && data[0] == 7);
		startOnline();
		Thread.sleep(500);
		// Half a second online without a call plays nothing recorded.
		assertFalse(played[0]);
		inCall("123");
		waitFor("echo played", () -> played[0]);
	}

	// Message dialog
	@Test
	public void showMessageShowsTitleAndMessage() throws Exception {
		startOnline();
		view.ShowMessage("Balance", "Low credit", MainView.QUERY_DEFAULT);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Balance", shadowOf(dialog).getTitle());
		assertEquals("Low credit", shadowOf(dialog).getMessage());
	}

	// Saved settings, the operator code and ReConnect / ShowSettingsForm
	@Test
	public void settingsRoundTripAndOperatorCodeRules() throws Exception {
		startOnline();
		SettingsActivity.iOperatorCode = -1;
		dialer.SaveSettings();
		// -1 saves as an empty first line.
		assertEquals("\nbob\npw\n555\n", prefs().getString("dialer_settings", ""));
		// An empty first line loads as code 0, which is no code: the operator form opens with it.
		start(prefs().getString("dialer_settings", ""));
		assertEquals(0, SettingsActivity.iOperatorCode);
		assertEquals("pw", SettingsActivity.iSipPassword);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("0", ((EditText) dialog.findViewById(R.id.operator_code)).getText().toString());
		// A fixed code sends the base alone and opens the settings screen without a user code.
		SettingsActivity.iFixedOperatorCode = true;
		SettingsActivity.iBaseOperatorCode = 9;
		shadowOf(dialer).clickMenuItem(1001);
		// Operator 9: the user code is not appended.
		waitFor("fixed code", () -> "Operator 9".equals(get(view, "iBrandNameStr")));
		shadowOf(dialer).clickMenuItem(1000);
		assertNotNull(started("SettingsActivity"));
	}

	// Log entries, 30 at most, newest first, with the duration text
	@Test
	public void logsKeepThirtyTwoLineEntriesNewestFirst() throws Exception {
		StringBuilder log = new StringBuilder();
		// 35 entries of two lines, number i and day i, joined by newlines; substring(1) drops the
		// leading one.
		for (int i = 0; i < 35; i++) log.append("\n").append(i).append("\nday ").append(i);
		prefs().edit().putString("call_log", log.substring(1)).commit();
		startOnline();
		// Only the first 30 are loaded.
		assertEquals("0\nday 0", dialer.iCallLogStr[0]);
		assertEquals("29\nday 29", dialer.iCallLogStr[29]);
		// 3725 s is 1 h, 2 min, 5 s; the new entry goes first and entry 29 shifts out.
		dialer.AddCallLog(false, "700", 3725);
		assertTrue(dialer.iCallLogStr[0], dialer.iCallLogStr[0].endsWith(" 1 H:02 M:05 S"));
		assertEquals("28\nday 28", dialer.iCallLogStr[29]);
		// 60 lines, 30 entries, are saved.
		assertEquals(30, prefs().getString("call_log", "").split("\n").length / 2);
		dialer.iContactNameCache = "Ann";
		dialer.iContactNoCache = "701";
		// With name Ann cached for number 701, the entry reads Ann 701, and 65 s shows as 01 M:05
		// S.
		dialer.AddCallLog(false, "701", 65);
		assertTrue(dialer.iCallLogStr[0], dialer.iCallLogStr[0].matches("Ann 701\n.* 01 M:05 S"));
		// true sends the entry to the dial log.
		dialer.AddCallLog(true, "702", 0);
		assertTrue(dialer.iDialLogStr[0], dialer.iDialLogStr[0].trim().startsWith("702\n"));
		assertTrue(prefs().getString("dial_log", "").trim().startsWith("702\n"));
		// An empty number is not logged.
		dialer.AddCallLog(true, "", 0);
		assertTrue(dialer.iDialLogStr[0].trim().startsWith("702\n"));
	}

	// CallFromLog takes the last word of the first line as the number, the rest as the name
	@Test
	public void callFromLogSplitsNameAndNumber() throws Exception {
		startOnline();
		// A one-word first line is all number and no name.
		dialer.CallFromLog("12345\nday");
		assertEquals("12345", view.iPhoneNoStr);
		assertEquals("", dialer.iContactNameCache);
		dialer.CallFromLog("Ann \nday");
		dialer.CallFromLog("678");
		// Neither a first line ending in a space nor text without a second line changed the
		// number.
		assertEquals("12345", view.iPhoneNoStr);
	}

	// The tunnel reply's fields, numeric ones by their digits, and the animated dots
	@Test
	public void tunnelReplyFieldsAndAnimatedDots() throws Exception {
		startOnline();
		// Stopped so only the reply written below is read.
		stopTunnel();
		byte[] reply = (byte[]) get(dialer, "view_str");
		Method update = SmoothDialer.class.getDeclaredMethod("update_view");
		update.setAccessible(true);
		// One field a line, NUL at the end; 1a6 gives state 16 and 2x0 gives 20 units, 320 bytes,
		// from their digits alone, and the leading # puts the dots before Wait.
		byte[] text = "5\n1a6\nBrand\n#Wait\nStatus\nBal\nDur\nFoot\n2x0\nx\0".getBytes();
		System.arraycopy(text, 0, reply, 0, text.length);
		update.invoke(dialer);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(16, dialer.GetRunningState());
		assertEquals("Foot", get(view, "iFooterStr"));
		assertTrue(state(), state().matches("(\\. ){0,4}Wait( {2}){0,4}"));
		assertEquals(320, get(get(dialer, "iAudioPlayer"), "iPlayBufSizeMax"));
		// Fewer fields leave the footer empty; a trailing # puts spaces before Ring and dots
		// after.
		text = "0\n0\nBrand\nRing#\0".getBytes();
		System.arraycopy(text, 0, reply, 0, text.length);
		update.invoke(dialer);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(state(), state().matches("( {2}){0,4}Ring( \\.){0,4}"));
		assertEquals("", get(view, "iFooterStr"));
	}

	// The keypad's 20-character cap and delete at the start
	@Test
	public void keypadCapsAtTwentyAndDeletesNothingAtTheStart() throws Exception {
		startOnline();
		// 22 digits typed; the last two fall past the cap.
		type("1234567890123456789012");
		assertEquals("12345678901234567890", view.iPhoneNoStr);
		tapNumber(0);
		key(DELETE_KEY);
		assertEquals("12345678901234567890", view.iPhoneNoStr);
	}

	// The short menu while only ringing ends the call from any slot; an empty number opens
	// the dial log, "0000" does nothing
	@Test
	public void callRulesForRingingEmptyNumberAnd0000() throws Exception {
		startOnline();
		// Empty number: dial opens the dial log.
		key(DIAL_KEY);
		assertNotNull(started("CallLogActivity"));
		assertTrue(CallLogActivity.iShowDialLog);
		// 0000 is neither called nor logged.
		type("0000");
		key(DIAL_KEY);
		assertEquals("", dialer.iDialLogStr[0]);
		// Set directly, replacing 0000.
		view.iPhoneNoStr = "42";
		key(DIAL_KEY);
		waitFor("ringing", () -> dialer.GetRunningState() == 0x12);
		// While only ringing, slot 0 ends the call too.
		menu(0);
		waitFor("call ended", () -> dialer.GetRunningState() == 0x10);
	}

	// The audio queues drop the oldest bytes on overflow; resizing sets the limit and empties them
	@Test
	public void audioQueuesOverflowAndResize() throws Exception {
		// Built without a dialer and stopped, so only the queue is exercised.
		AudioPlayer player = new AudioPlayer(null, RuntimeEnvironment.getApplication());
		player.Stop();
		byte[] data = new byte[16000];
		// Byte value i/1000, so each 1000-byte block has its own value, 0 to 15.
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i / 1000);
		player.ReadOrWriteBuffer(false, data, 15000);
		// 18000 bytes into a 16000-byte queue: the oldest 2000 go, so the first byte read is
		// data[2000], value 2.
		player.ReadOrWriteBuffer(false, data, 3000);
		byte[] out = new byte[20000];
		assertEquals(16000, player.ReadOrWriteBuffer(true, out, out.length));
		assertEquals(2, out[0]);
		player.ResizeAudioBuffer(1);
		// Resized to 1 unit, the write accepts and returns 16 bytes.
		assertEquals(16, player.ReadOrWriteBuffer(false, data, 100));

		AudioRecorder recorder = new AudioRecorder(null, RuntimeEnvironment.getApplication());
		recorder.Stop();
		recorder.ReadOrWriteBuffer(false, data, 16000);
		// 17000 bytes: the oldest 1000 go, so the read starts at data[1000], value 1, and the
		// second write begins at out[15000] with value 0.
		recorder.ReadOrWriteBuffer(false, data, 1000);
		assertEquals(16000, recorder.ReadOrWriteBuffer(true, out, out.length));
		assertEquals(1, out[0]);
		assertEquals(0, out[15000]);
		recorder.ReadOrWriteBuffer(false, data, 100);
		recorder.ResizeAudioBuffer(1);
		// Resizing empties the queue, so nothing is read.
		assertEquals(0, recorder.ReadOrWriteBuffer(true, out, out.length));
	}

	// Exit asks only when the tunnel flags it; "No" keeps the app; a second ExitApp ends it directly
	@Test
	public void exitConfirmationBranches() throws Exception {
		ExitTrap trap = trapExit();
		try {
			// No SIP user, so the tunnel starts the settings screen.
			start(SETTINGS.replace("bob", ""));
			waitFor("offline", () -> shadowOf(dialer).getNextStartedActivity() != null);
			// Clears earlier dialogs so any new one would show.
			ShadowDialog.reset();
			// 1005 is the exit item; here it exits with code 1 without a dialog.
			shadowOf(dialer).clickMenuItem(1005);
			assertNull(ShadowDialog.getLatestDialog());
			waitFor("exit through the tunnel", () -> trap.status == 1);

			trap.status = -1;
			startOnline();
			shadowOf(dialer).clickMenuItem(1005);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Gives the tunnel time to act on No before the status is checked.
			Thread.sleep(300);
			assertEquals(-1, trap.status);
			stopTunnel();
			dialer.ExitApp();
			// With the tunnel stopped, the first ExitApp does not exit.
			assertEquals(-1, trap.status);
			try {
				// The trap's SecurityException is expected and ignored.
				dialer.ExitApp();
			} catch (SecurityException exited) {
			}
			assertEquals(1, trap.status);
		} finally {
			System.setSecurityManager(null);
		}
	}
}
