/*
 * Hosts a dialer screen that drives a native tunnel library through a polling loop on its own
 * thread. onCreate builds the MainView, loads settings from a raw resource and SharedPreferences,
 * creates the audio player and recorder, and starts run(). Every tick, run() flushes the pending
 * command through SendToTunnel(-1), hands recorded audio to the native DialerTunnelTick, plays
 * back the audio it returns, and parses its newline-separated reply in update_view, which pushes
 * the results to MainView. UI actions such as Call, EndCall, ReConnect and the menu queue a
 * '#'-joined command, and each new command overwrites any earlier one not yet flushed. Call and
 * dial logs are fixed arrays of MAX_CALL_LOG slots, saved as newline text in the "SmoothDialer"
 * preferences.
 */
package utel.mdialer.mb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import java.io.InputStream;
import java.util.Date;

/**
 * The Runnable side is the tunnel loop in run(), started once from onCreate on iTunnelThread.
 */
public class SmoothDialer extends Activity implements Runnable {

	/**
	 * Sleep between tunnel ticks in run(); it is also sent as the last field of the reconnect
	 * command.
	 */
	public static final int TUNNEL_TIMER_MS = 100;

	/**
	 * Command codes become the first field of the '#'-joined command text; SendToTunnel reserves
	 * -1 to mean "flush the pending text to the native buffer".
	 */
	public static final int TUNNEL_COMMAND_NONE = 0;
	public static final int TUNNEL_COMMAND_RECONNECT = 1;
	public static final int TUNNEL_COMMAND_CALL = 2;
	public static final int TUNNEL_COMMAND_CALL_IVR = 3;
	public static final int TUNNEL_COMMAND_END_CALL = 4;
	public static final int TUNNEL_COMMAND_EXIT = 5;

	/**
	 * Bit flags in the running state, which update_view parses from the second line of the native
	 * reply; callers test them with &.
	 */
	public static final int RUNNING_STATE_AUDIO = 0x01;
	public static final int RUNNING_STATE_RINGING = 0x02;
	public static final int RUNNING_STATE_AUDIO_SETTINGS = 0x04;
	public static final int RUNNING_STATE_ACCEPT_INCOMING_CALL = 0x08;
	public static final int RUNNING_STATE_SHOULD_CONFIRM_EXIT = 0x10;
	public static final int RUNNING_STATE_EXITED = 0x20;

	/**
	 * Event codes read from the first line of the native reply and passed on to
	 * MainView.update_view.
	 */
	public static final int CALLBACK_EVENT_NONE = 0;
	public static final int CALLBACK_EVENT_AUTH_ERROR = 1;
	public static final int CALLBACK_EVENT_CALL_COMPLETE = 2;
	public static final int CALLBACK_EVENT_INCOMING_CALL_COMPLETE = 3;
	public static final int CALLBACK_EVENT_COMPLETE_SIP_SETTINGS = 4;
	public static final int CALLBACK_EVENT_RESIZE_AUDIO_BUF = 5;
	
	/**
	 * Capacity of each log array; shifting in a new entry drops the oldest one, and loading stops
	 * once this many entries are read.
	 */
	public final int MAX_CALL_LOG = 30;

	static {
		// Native libraries are loaded before any instance exists; a failure is only logged and the
		// activity still starts.
		try {
			System.loadLibrary("g729");
			Log.e("dialer","g729 loaded successfully !");
			System.loadLibrary("DialerAgent");
			Log.e("dialer","DialerAgent loaded successfully...");
		} catch( Exception | UnsatisfiedLinkError e ) {
			Log.e("dialer","g729 or DialerAgent load failure...");
			Log.e("dialer",e.getMessage());
		}
	}

	private MainView iMainView = null;
	private AudioPlayer iAudioPlayer = null;
	private AudioRecorder iAudioRecorder = null;
	private Thread iTunnelThread = null;

	private final int PICK_CONTACT = 1;

	public static String view_str1 = "";
	/**
	 * Native reply buffer: lines separated by 0x0a and ended by a zero byte; read by update_view
	 * and run.
	 */
	private static byte[] view_str = new byte[512];
	/**
	 * Each audio buffer bounds how many bytes move per tick in its direction: 3200 recorded in,
	 * 3200 played out.
	 */
	private static byte[] play_buf = new byte[3200];
	private static byte[] record_buf = new byte[3200];

	/**
	 * Pending command text; it is cleared after each flush, so ticks with nothing queued pass an
	 * empty zero-terminated command.
	 */
	private static String tunnel_command = "";
	/**
	 * A command longer than 511 characters is cut so that the zero terminator still fits.
	 */
	private static byte[] tunnel_command_byte = new byte[512];

	/**
	 * Returns the number of bytes written into play_data, and fills display_strings with the reply
	 * that update_view parses.
	 */
	public native int DialerTunnelTick( int now_ms, byte[] command, byte[] record_data, int record_len, byte[] play_data, int max_play_len, byte[] display_strings, int display_strings_max_len );

	public static String iCallLogCurrent = "";
	/**
	 * The contact name is put in front of a log entry when the logged number ends with the cached
	 * number.
	 */
	public String iContactNameCache = "";
	public String iContactNoCache = "";

	private EditText iOperatorCodeEdit = null;

	public String[] iCallLogStr = new String[MAX_CALL_LOG];
	public String[] iDialLogStr = new String[MAX_CALL_LOG];

	/**
	 * Volatile because the tunnel thread writes it through update_view while UI-thread methods
	 * such as Call and onOptionsItemSelected read it.
	 */
	private volatile int iRunningState = 0;
	private int iCallbackEvent = CALLBACK_EVENT_NONE;
	private int iCallbackEventParam = 0;
	private String iCallbackEventParam1 = "";

	private String [] iDisplayStrings = new String[6];

	/**
	 * ExitApp exits the process only on its second call; the first call just stops audio and
	 * queues the exit command.
	 */
	private int iExitCountDown = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );

		setContentView(R.layout.dialer);

		iMainView = (MainView) findViewById( R.id.DialerSurface );
		// MainView receives this activity and the screen size in pixels.
		iMainView.Create( this,  getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight() );

		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );
		ShowSplashScreen();

		new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).release();
		KeyguardManager km= (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		KeyguardLock kl = km.newKeyguardLock("keyguard");
		kl.disableKeyguard();

		// Settings must load before the operator-code check below; an exception keeps whatever
		// defaults were already set.
		try {
			LoadSettings();
			LoadCallAndDialLog();
		} catch( Exception e ) {	
		}

		// The player and recorder must exist before the thread starts, because the first tick
		// already reads from iAudioRecorder.
		iAudioPlayer = new AudioPlayer( this, getApplicationContext() );
		iAudioRecorder = new AudioRecorder( this, getApplicationContext() );		
		iTunnelThread = new Thread( this );
		iTunnelThread.start();
		// With a fixed code or a saved positive operator code, connect at once; otherwise ask for
		// the code or settings first.
		if( SettingsActivity.iFixedOperatorCode || SettingsActivity.iOperatorCode > 0 ) {
			ReConnect();
		} else {
			ShowSettingsForm();
		}
	}

	/**
	 * A recreated activity starts its own tunnel, player and recorder threads, so this one's
	 * threads end here.
	 */
	@Override
	protected void onDestroy() {
		iTunnelThread.interrupt();
		iAudioPlayer.Stop();
		iAudioRecorder.Stop();
		iMainView.iToneGenerator.release();
		super.onDestroy();
	}

	/**
	 * Each saved entry spans two lines (number line, then date line), so the parser cuts only at
	 * every second newline; the appended "\n" closes a final entry that has no trailing newline.
	 * Slots with no entry are left as "".
	 */
	private void LoadCallAndDialLog() {
		int i;
		for( i = 0; i < MAX_CALL_LOG; i++ ) {
			iCallLogStr[i] = "";
		}
		for( i = 0; i < MAX_CALL_LOG; i++ ) {
			iDialLogStr[i] = "";
		}
		String str_call_log = iMainView.getContext().getSharedPreferences("SmoothDialer", MODE_PRIVATE).getString( "call_log", "" );
		if( str_call_log != null && str_call_log.length() > 0 ) {
			str_call_log += "\n";
			int call_log_len = 0;
			int line_cnt = 0;
			int prev_pos = 0;
			for( i = 0; i < str_call_log.length() && call_log_len < MAX_CALL_LOG; i++ ) {
				if( str_call_log.charAt( i ) == '\n' ) {
					line_cnt++;
					if( ( line_cnt % 2 ) == 0 ) {
						String str_temp = str_call_log.substring( prev_pos, i ).trim();
						if( str_temp.length() > 0 ) {
							iCallLogStr[call_log_len++] = str_temp;
						}
						prev_pos = i + 1;
					}
				}
			}
		}

		String str_dial_log = iMainView.getContext().getSharedPreferences("SmoothDialer", MODE_PRIVATE).getString( "dial_log", "" );
		if( str_dial_log != null && str_dial_log.length() > 0 ) {
			str_dial_log += "\n";
			int dial_log_len = 0;
			int line_cnt = 0;
			int prev_pos = 0;
			for( i = 0; i < str_dial_log.length() && dial_log_len < MAX_CALL_LOG; i++ ) {
				if( str_dial_log.charAt( i ) == '\n' ) {
					line_cnt++;
					if( ( line_cnt % 2 ) == 0 ) {
						String str_temp = str_dial_log.substring( prev_pos, i ).trim();
						if( str_temp.length() > 0 ) {
							iDialLogStr[dial_log_len++] = str_temp;
						}
						prev_pos = i + 1;
					}
				}
			}
		}
	}

	/**
	 * Writes four lines that LoadSettings reads back: operator code (blank when negative), SIP
	 * username, password and phone number.
	 */
	public void SaveSettings() {
		if( iMainView != null ) {
			String str_settings = "";
			if( SettingsActivity.iOperatorCode >= 0 ) {
				str_settings += "" + SettingsActivity.iOperatorCode;
			}
			str_settings += "\n" + SettingsActivity.iSipUsername + "\n" + SettingsActivity.iSipPassword + "\n" + SettingsActivity.iSipPhoneNo + "\n";
			iMainView.getContext().getSharedPreferences("SmoothDialer", MODE_PRIVATE).edit().putString( "dialer_settings", str_settings ).commit();
		}
	}

	/**
	 * Resets every SettingsActivity field first, so a key missing from the resource or preferences
	 * keeps its default.
	 */
	private void LoadSettings() {
		if( iMainView != null ) {		
			SettingsActivity.iAuthUrlOptional = "";
			SettingsActivity.iAuthUrl = "";
			SettingsActivity.iBaseOperatorCode = 0;
			SettingsActivity.iFixedOperatorCode = false;
			SettingsActivity.iOperatorCode = -1; 
			SettingsActivity.iSipPhoneNo = "";
			SettingsActivity.iSipPassword = "";
			SettingsActivity.iSipUsername = "";

			try {
				byte[] gui_data;
				// The raw resource holds "key: value" lines and is read with a single read call
				// into a buffer of available()+100 bytes.
				InputStream in = getBaseContext().getResources().openRawResource(R.drawable.gui);
				gui_data = new byte[in.available()+100];
				int len = in.read( gui_data );
				in.close();

				int prev_pos = 0;
				int i;
				// The loop runs up to i == len so that a last line without a newline is still
				// handled.
				for( i = 0; i <= len; i++ ) {
					if( i == len || gui_data[i] == 0x0a ) {
						int j = prev_pos;
						String key="";
						for( ; j < i && gui_data[j] != ':'; j++ ) {
							key += (char)(gui_data[j]);
						}
						j++;
						String value="";
						for( ; j < i; j ++ ) {
							value += (char)(gui_data[j]);
						}
						key = key.trim();
						value = value.trim();

						if( key.compareToIgnoreCase("auth") == 0 ) {
							SettingsActivity.iAuthUrl = value;
						} else if( key.compareToIgnoreCase("auth1") == 0 ) {
							SettingsActivity.iAuthUrlOptional = value;
						} else {
							// Keys other than auth and auth1 keep only the digits of their value,
							// e.g. "basepin: 12a3" gives 123.
							int tmp = 0;
							for( j = 0; j < value.length(); j++ ) {
								if( value.charAt(j) >= '0' && value.charAt(j) <= '9' ) {
									tmp = tmp * 10 + value.charAt(j) - '0';
								}
							}
							if( key.compareToIgnoreCase("fixedpin") == 0 ) {
								SettingsActivity.iFixedOperatorCode = tmp != 0;
							} else if( key.compareToIgnoreCase("basepin") == 0 ) {
								SettingsActivity.iBaseOperatorCode = tmp;
							}
						}
						prev_pos = i + 1;
					}
				}
			} catch( Exception e ) {
				e.printStackTrace();
			}

			String str_settings = iMainView.getContext().getSharedPreferences("SmoothDialer", MODE_PRIVATE).getString( "dialer_settings", "" );
			if( str_settings != null && str_settings.length() > 0 ) {
				str_settings += "\n";
				int cnt = 0;
				int prev_pos = 0;
				for( int i = 0; i < str_settings.length(); i++ ) {
					char c = str_settings.charAt( i );
					if( c == '\n' ) {
						String s = str_settings.substring( prev_pos, i );
						if( s == null ) s = "";
						s = s.trim();
						prev_pos = i + 1;

						if( cnt == 0 ) {
							SettingsActivity.iOperatorCode = 0;
							for( int j = 0; j < s.length(); j++ ) {
								if( s.charAt(j) >= '0' && s.charAt(j) <= '9' ) {
									SettingsActivity.iOperatorCode = SettingsActivity.iOperatorCode * 10 + s.charAt(j) - '0';
								}
							}
						} else if( cnt == 1 ) {
							SettingsActivity.iSipUsername = s;
						} else if( cnt == 2 ) {
							SettingsActivity.iSipPassword = s;
						} else if( cnt == 3 ) {
							SettingsActivity.iSipPhoneNo = s;
						}
						cnt++;
					}
				}				
			}		
		}
	}
	
	/**
	 * Audio stops before the exit command is queued; the process ends once the countdown reaches
	 * zero.
	 */
	public void ExitApp() {
		iAudioPlayer.Stop();
		iAudioRecorder.Stop();
		SendToTunnel( TUNNEL_COMMAND_EXIT, "", "", "", "", "", "", "" );
		iExitCountDown--;
		if( iExitCountDown <= 0 ) System.exit( 1 );
	}

	public boolean IsLoudSpeaker() {
		return iAudioPlayer != null ? iAudioPlayer.IsLoudSpeaker() : false;
	}

	public void SetLoudSpeaker( boolean b_on ) {
		if( iAudioPlayer != null )
			iAudioPlayer.SetLoudSpeaker( b_on );
	}

	public boolean IsBlueToothSpeaker() {
		return iAudioPlayer != null ? iAudioPlayer.IsBlueToothSpeaker() : false;
	}

	public void SetBlueToothSpeaker( boolean b_on ) {
		if( iAudioPlayer != null )
			iAudioPlayer.SetBlueToothSpeaker( b_on );
	}

	/**
	 * Runs on the tunnel thread via update_view. Recording is on exactly while the AUDIO bit is
	 * set, and the EXITED bit ends the process.
	 */
	public void SetRunningState( int running_state ) {
		iRunningState = running_state;
		iAudioRecorder.iRecording = ( ( iRunningState & RUNNING_STATE_AUDIO ) != 0 );
		if( ( iRunningState & RUNNING_STATE_EXITED ) != 0 ) {
			System.exit( 1 );
		}
	}

	public int GetRunningState() {
		return iRunningState;
	}

	/**
	 * Builds the code as base code digits followed by the user code unless the code is fixed, e.g.
	 * base 12 and user 345 give "12345", or "12" when fixed. An empty result opens settings
	 * instead.
	 */
	public void ReConnect() {
		String str_operator_code = "";
		if( SettingsActivity.iBaseOperatorCode != 0 ) {
			str_operator_code += String.valueOf( SettingsActivity.iBaseOperatorCode );
		}
		if( ! SettingsActivity.iFixedOperatorCode &&  SettingsActivity.iOperatorCode > 0 ) {
			str_operator_code += String.valueOf( SettingsActivity.iOperatorCode );
		}
		if( str_operator_code.length() <= 0 ) {
			ShowSettingsForm();
		} else {
			SendToTunnel( TUNNEL_COMMAND_RECONNECT, SettingsActivity.iAuthUrl, SettingsActivity.iAuthUrlOptional, str_operator_code, SettingsActivity.iSipUsername, SettingsActivity.iSipPassword, SettingsActivity.iSipPhoneNo, String.valueOf( TUNNEL_TIMER_MS ) );
		}
	}

	/**
	 * Save keeps only the digits of the input; empty input leaves the code unchanged and does not
	 * reconnect.
	 */
	private void ShowOperatorForm() {
		LayoutInflater factory = LayoutInflater.from( this.getApplicationContext() );
		final View form_view = factory.inflate( R.layout.operator_form, null );

		Dialog dlg = new AlertDialog.Builder( iMainView.getContext() )
		.setTitle( "Enter operator code" )
		.setView( form_view )
		.setNegativeButton( "Cancel", null )
		.setPositiveButton( "Save", new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int which ) {
				if( iOperatorCodeEdit != null ) {
					String str_temp = iOperatorCodeEdit.getText().toString();
					if( str_temp != null && str_temp.length() > 0 ) {
						SettingsActivity.iOperatorCode = 0;
						for( int i = 0; i < str_temp.length(); i++ ) {
							if( str_temp.charAt(i) >= '0' && str_temp.charAt(i) <= '9' ) {
								SettingsActivity.iOperatorCode = SettingsActivity.iOperatorCode * 10 + str_temp.charAt(i) - '0';
							}
						}
						ReConnect();
					}
				}
			}
		} )
		.create();

		// The field is set after create() but before show(), so the Save listener can read it.
		iOperatorCodeEdit = (EditText) form_view.findViewById( R.id.operator_code );
		if( SettingsActivity.iOperatorCode >= 0 ) {
			iOperatorCodeEdit.setText( String.valueOf( SettingsActivity.iOperatorCode ) );
		}
		dlg.show();
	}

	public void ShowCallLog( boolean show_call_log ) {
		// The owning activity and which log to show go through static fields before
		// CallLogActivity starts; true means the call log, false the dial log.
		CallLogActivity.iActivity = this;
		CallLogActivity.iShowDialLog = ! show_call_log;
		try {
			Intent intent = new Intent( SmoothDialer.this, CallLogActivity.class);
			startActivity( intent );
		} catch( Exception e ) {

		}
	}

	public void ShowSettingsForm() {
		// Without a fixed or positive operator code, the operator code prompt comes before the
		// full settings screen.
		if( ! SettingsActivity.iFixedOperatorCode && SettingsActivity.iOperatorCode <= 0 ) {
			ShowOperatorForm();
		} else {
			SettingsActivity.iActivity = this;
			Intent intent = new Intent( SmoothDialer.this, SettingsActivity.class);
			startActivity( intent );			
		}
	}
	
	/**
	 * The player and recorder always get the same buffer size.
	 */
	public void ResizeAudioBuf( int max_size ) {
		iAudioPlayer.ResizeAudioBuffer( max_size );
		iAudioRecorder.ResizeAudioBuffer( max_size );
	}

	private void ShowSplashScreen() {
		try {
			Intent intent = new Intent( this, SplashActivity.class);
			startActivity( intent );			
		} catch( Exception e ) {
		}
	}

	/**
	 * An incoming call with zero duration goes to the dial log without a duration; every other
	 * call goes to the call log with one. Empty numbers are ignored, and any exception is
	 * swallowed so logging never breaks the caller.
	 */
	public void AddCallLog( boolean is_incoming, String remote_phone_no, int duration ) {
		if( remote_phone_no.length() > 0 ) {
			boolean dial_log = ( is_incoming && duration == 0 );
			try {
				int i;
				if( dial_log ) {
					for( i = MAX_CALL_LOG - 1; i > 0; i-- ) {
						iDialLogStr[i] = iDialLogStr[i-1];
					}
				} else {
					for( i = MAX_CALL_LOG - 1; i > 0; i-- ) {
						iCallLogStr[i] = iCallLogStr[i-1];
					}
				}

				// Example: duration 3725 gives h=1, m=2, s=5, formatted as "1 H:02 M:05 S"; the
				// hour part appears only when h > 0.
				int h = duration / 3600;
				int m = ( duration % 3600 ) / 60;
				int s = duration % 60;
				String str_time = "";
				if( h > 0 ) {
					str_time += String.valueOf( h ) + " H:";
				}
				if( m < 10 ) {
					str_time += "0";
				}
				str_time += String.valueOf( m ) + " M:";
				if( s < 10 ) {
					str_time += "0";
				}
				str_time += String.valueOf( s ) + " S";

				iCallLogCurrent = "";
				if( remote_phone_no.endsWith( iContactNoCache ) ) {
					iCallLogCurrent += iContactNameCache + " ";
				}
				iCallLogCurrent += remote_phone_no + "\n";
				iCallLogCurrent += DateFormat.format( "dd MMM hh:mm A", new Date().getTime() ).toString();
				if( dial_log ) {
					iDialLogStr[0] = iCallLogCurrent;
				} else {
					iCallLogStr[0] = iCallLogCurrent + " " + str_time;
				}

				// Only the changed log is saved again, and its empty slots are skipped.
				if( dial_log ) {
					String str_dial_log = "";
					for( i = 0; i < MAX_CALL_LOG; i++ ) {
						if( iDialLogStr[i] != null && iDialLogStr[i].length() > 0 ) {
							str_dial_log += iDialLogStr[i] + "\n";
						}
					}
					iMainView.getContext().getSharedPreferences("SmoothDialer", MODE_PRIVATE).edit().putString( "dial_log", str_dial_log ).commit();				
				} else {
					String str_call_log = "";
					for( i = 0; i < MAX_CALL_LOG; i++ ) {
						if( iCallLogStr[i] != null && iCallLogStr[i].length() > 0 ) {
							str_call_log += iCallLogStr[i] + "\n";
						}
					}
					iMainView.getContext().getSharedPreferences("SmoothDialer", MODE_PRIVATE).edit().putString( "call_log", str_call_log ).commit();
				}
			} catch( Exception e ) {
			}
		}
	}

	/**
	 * Reverses the entry format: the text before the first newline is split at its last space,
	 * e.g. "Ann Lee 5551234\n..." gives number "5551234" and name "Ann Lee". Input with no newline
	 * does nothing.
	 */
	public void CallFromLog( String str_log ) {
		if( str_log.length() > 0 ) {
			int p = str_log.indexOf( '\n' );
			if( p >= 0 ) {
				p--;
				String str_phone_no = "";
				while( p >= 0 ) {
					char c = str_log.charAt( p-- );
					if( c == ' ' ) {
						break;
					}
					str_phone_no = c + str_phone_no;
				}
				str_phone_no = str_phone_no.trim();

				String str_display = "";
				while( p >= 0 ) {
					str_display = str_log.charAt( p-- ) + str_display;
				}
				str_display = str_display.trim();

				if( str_phone_no.length() > 0 ) {
					iContactNameCache = str_display;
					iContactNoCache = str_phone_no;
					iMainView.iPhoneNoStr = str_phone_no;
					iMainView.invalidate();
				}
			}
		}
	}

	/**
	 * An empty number answers an incoming call when the ACCEPT_INCOMING_CALL bit is set, and
	 * otherwise opens the dial log. "0000" is ignored entirely.
	 */
	public void Call(String dest_no) {
		if( dest_no.length() <= 0 ) {
			if( ( iRunningState & RUNNING_STATE_ACCEPT_INCOMING_CALL ) != 0 ) {
				SendToTunnel( TUNNEL_COMMAND_CALL, "", "", "", "", "", "", "" );			
			} else {
				ShowCallLog( false );
			}
		} else {
			if( ! dest_no.equals( "0000" ) ) {
				iCallLogCurrent = "";
				try {
					if( dest_no.endsWith( iContactNoCache ) ) {
						iCallLogCurrent += iContactNameCache + " ";
					}
					iCallLogCurrent += dest_no + "\n";
					iCallLogCurrent += DateFormat.format( "dd MMM hh:mm A", new Date().getTime() ).toString();

					int i;
					for( i = MAX_CALL_LOG - 1; i > 0; i-- ) {
						iDialLogStr[i] = iDialLogStr[i-1];
					}
					iDialLogStr[0] = iCallLogCurrent;

					String str_dial_log = "";
					for( i = 0; i < MAX_CALL_LOG; i++ ) {
						if( iDialLogStr[i] != null && iDialLogStr[i].length() > 0 ) {
							str_dial_log += iDialLogStr[i] + "\n";
						}
					}
					iMainView.getContext().getSharedPreferences("SmoothDialer", MODE_PRIVATE).edit().putString( "dial_log", str_dial_log ).commit();				
				} catch( Exception e ) {
				}
				// The loudspeaker is switched off before each outgoing call is queued.
				iAudioPlayer.SetLoudSpeaker( false );
				SendToTunnel( TUNNEL_COMMAND_CALL, dest_no, "", "", "", "", "", "" );
			}
		}
	}

	public void EndCall() {
		SendToTunnel( TUNNEL_COMMAND_END_CALL, "", "", "", "", "", "", "" );			
	}

	public boolean onCreateOptionsMenu( Menu menu ) {
		super.onCreateOptionsMenu( menu );
		return true;
	}

	public boolean onPrepareOptionsMenu( Menu menu ) {
		super.onPrepareOptionsMenu( menu );
		menu.clear();
		// Item ids are assigned from 1000 in string order (Settings 1000 through Exit 1005), and
		// onOptionsItemSelected depends on that order.
		String str_menu = "Settings:Reconnect:IVR:Call Logs:Dial log:Exit:";
		int prev_pos = 0;
		int menu_id = 1000;
		for( int i = 0; i < str_menu.length(); i++ ) {
			if( str_menu.charAt( i ) == ':' ) {
				if( i > prev_pos ) {
					menu.add( 0, menu_id++, 0, str_menu.substring( prev_pos, i ) );
				}
				prev_pos = i + 1;
			}
		}
		return true;
	}

	public boolean onOptionsItemSelected( MenuItem item ) {
		if( item.getItemId() == 1000 ) {
			ShowSettingsForm();
			return true;
		} else if( item.getItemId() == 1001 ) {
			ReConnect();
		} else if( item.getItemId() == 1002 ) {
			SendToTunnel( TUNNEL_COMMAND_CALL_IVR, "", "", "", "", "", "", "" );			
		} else if( item.getItemId() == 1003 ) {
			ShowCallLog( true );
		} else if( item.getItemId() == 1004 ) {
			ShowCallLog( false );
		} else {
			// Every id not matched above, in practice Exit (1005), takes the exit path, with
			// confirmation when the running state asks for it.
			if( ( iRunningState & RUNNING_STATE_SHOULD_CONFIRM_EXIT ) != 0 ) {
				iMainView.ConfirmExit();
			} else {
				ExitApp();
			}
		}
		return super.onOptionsItemSelected( item );
	}

	public void ShowContacts() {
		Intent intent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
		intent.setType(Phone.CONTENT_TYPE);
		startActivityForResult(intent, PICK_CONTACT); 
	}

	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		if (reqCode == PICK_CONTACT) {	
			if (resultCode == Activity.RESULT_OK) {
				Uri contactData = data.getData();
				String id = contactData.getLastPathSegment();
				// Looks up the phone row by the last path segment of the picked URI; the first row
				// whose number has digits wins.
				Cursor c = getContentResolver().query(Phone.CONTENT_URI, null,  Phone._ID + "=?", new String[] {id}, null);
				if (c.moveToFirst()) {
					do {
						int phone_no_index = c.getColumnIndex( Phone.NUMBER );
						int name_index = c.getColumnIndex(Phone.DISPLAY_NAME);
						String phone_no = phone_no_index < 0 ? "" : c.getString(phone_no_index);
						String display_name = name_index < 0 ? "" : c.getString(name_index);
						String phone_no_digits = "";
						// Non-digits are dropped, e.g. "+1 (555) 010" becomes "1555010".
						for( int i = 0; i < phone_no.length(); i++ ) {
							if( phone_no.charAt(i) >= '0' && phone_no.charAt(i) <= '9' ) {
								phone_no_digits += phone_no.charAt(i);
							}
						}
						if( phone_no_digits.length() > 0 ) {
							iMainView.iPhoneNoStr = phone_no_digits;
							iContactNameCache = display_name;
							iContactNoCache = phone_no_digits;
							iMainView.invalidate();
							c.close();
							return;
						}
					} while(c.moveToNext());
				}
				c.close();
			}
		}
	}


	/**
	 * Synchronized so that the UI thread composing a command and the tunnel thread flushing it
	 * never interleave.
	 */
	synchronized private void SendToTunnel( int cmd, String param1, String param2, String param3, String param4, String param5, String param6, String param7 ) {
		if( cmd == -1 ) {
			int i = 0;
			// Each char is cast to one byte, keeping its low 8 bits, and a zero terminator
			// follows.
			for( i = 0; i < tunnel_command.length() && i < tunnel_command_byte.length - 1; i++ ) {
				tunnel_command_byte[i] = (byte)(tunnel_command.charAt(i));
			}
			tunnel_command_byte[i] = 0;
			tunnel_command = "";
		} else {
			// Builds "cmd#p1#...#p7#"; with all parameters empty, END_CALL gives "4########".
			tunnel_command = String.valueOf( cmd );
			tunnel_command += "#";
			tunnel_command += param1;
			tunnel_command += "#";
			tunnel_command += param2;
			tunnel_command += "#";
			tunnel_command += param3;
			tunnel_command += "#";
			tunnel_command += param4;
			tunnel_command += "#";
			tunnel_command += param5;
			tunnel_command += "#";
			tunnel_command += param6;
			tunnel_command += "#";
			tunnel_command += param7;
			tunnel_command += "#";
		}
	}

	private void update_view() {
		int i;
		for( i = 0; i < 6; i++ ) {
			iDisplayStrings[i] = "";
		}
		iCallbackEventParam = 0;
		iCallbackEvent = CALLBACK_EVENT_NONE;
		iCallbackEventParam1 = "";
		int prev_pos = 0;
		int cnt = 0;
		for( i = 0; i < view_str.length; i++ ) {
			if( view_str[i] == 0x0a || view_str[i] == 0 ) {
				if( cnt == 0 || cnt == 1 || cnt == 8 ) {
					int tmp = 0;
					for( int j = prev_pos; j < i; j++ ) {
						if( view_str[j] >= '0' && view_str[j] <= '9' ) {
							tmp = tmp * 10 + view_str[j] - '0';
						}
					}
					if( cnt == 0 ) {
						iCallbackEvent = tmp;
					} else if( cnt == 1 ) {
						SetRunningState( tmp );
					} else if( cnt == 8 ) {
						iCallbackEventParam = tmp;
					}
				} else {
					String s = "";
					for( int j = prev_pos; j < i; j++ ) {
						s += (char)(view_str[j]);
					}
					if( cnt == 9 ) {
						iCallbackEventParam1 = s;
					} else if( cnt >= 2 && cnt < 8 ) {
						iDisplayStrings[cnt-2] = s;
					}
				}
				cnt++;
				prev_pos = i + 1;
				if( view_str[i] == 0 ) break;
			}
		}

		if( iDisplayStrings[1].length() > 0 && ( iDisplayStrings[1].startsWith( "#" ) || iDisplayStrings[1].endsWith( "#" ) ) ) {
			// Counts from 0 to 4, stepping once every 500 ms.
			int dot_count = (int) (System.currentTimeMillis() / 500 % 5);
			String s = "";
			if( iDisplayStrings[1].startsWith( "#" ) ) {
				for( i = 0; i < dot_count; i++ ) s += ". ";
				s += iDisplayStrings[1].substring( 1 );
				for( i = 0; i < dot_count; i++ ) s += "  ";
			}
			if( iDisplayStrings[1].endsWith( "#" ) ) {
				for( i = 0; i < dot_count; i++ ) s += "  ";
				s += iDisplayStrings[1].substring( 0, iDisplayStrings[1].length() - 1 );
				for( i = 0; i < dot_count; i++ ) s += " .";
			}
			iDisplayStrings[1] = s;
		}
		iMainView.update_view( iDisplayStrings, iRunningState, iCallbackEvent, iCallbackEventParam, iCallbackEventParam1 );
	}

	public void run() {
		while( true ) {
			try {
				// Order per tick: flush the queued command, read recorded audio, run the native
				// tick, then play whatever it returned.
				SendToTunnel( -1, "", "", "", "", "", "", "" );
				long t1 = System.currentTimeMillis();
				int record_len = iAudioRecorder.ReadOrWriteBuffer( true, record_buf, record_buf.length );
				// The time is masked to 31 bits so the int passed in stays non-negative.
				int play_len = DialerTunnelTick( (int)(System.currentTimeMillis() & 0x7fffffff), tunnel_command_byte, record_buf, record_len, play_buf, play_buf.length, view_str, view_str.length );
				long t2 = System.currentTimeMillis() - t1;
				// Ticks longer than 50 ms are logged together with the audio byte counts.
				if( t2 > 50 ) {
					System.out.println( "XXXXX DialerTunnelTick used " + String.valueOf( t2 ) + " ms. rec/play: " + String.valueOf( record_len ) + " : " + String.valueOf( play_len ) );
				}
				if( play_len > 0 ) {
					iAudioPlayer.ReadOrWriteBuffer( false, play_buf, play_len );		
				}
			} catch( Exception e ) {
				// An exception in a tick is printed and the loop continues with the next tick.
				e.printStackTrace();
			}
			view_str1 = "";
			for( int i = 0; i < view_str.length && view_str[i] != 0; i++ ) {
				view_str1 += (char)(view_str[i]);
			}
			// An interrupt from onDestroy makes sleep throw, and that ends the loop.
			try { Thread.sleep( TUNNEL_TIMER_MS, 0 ); } catch( Exception e ) { break; }
			update_view();
		}	
	}	
}
