package utel.mdialer.mb;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Holds the dialer's settings in static fields, which SmoothDialer loads, saves and connects with,
 * and shows them for editing. iActivity must be set before launch.
 */
public class SettingsActivity extends Activity {
	/**
	 * Save calls SaveSettings and ReConnect on this without a null check, so it must hold the
	 * running dialer before this screen opens.
	 */
	public static SmoothDialer iActivity = null;
	public static String iAuthUrl = "";
	public static String iAuthUrlOptional = "";
	public static int iBaseOperatorCode = 0;
	public static boolean iFixedOperatorCode = false;
	// -1 means no operator code has been entered.
	public static int iOperatorCode = -1;
	public static String iSipUsername = "";
	public static String iSipPassword = "";
	public static String iSipPhoneNo = "";

	private EditText iOperatorCodeEdit = null;
	private EditText iSipUserEdit = null;
	private EditText iSipPwdEdit = null;
	private EditText iSipPhoneNoEdit = null;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.settings_view );
		iOperatorCodeEdit = (EditText) findViewById( R.id.operator_code );
		iSipUserEdit = (EditText) findViewById( R.id.sip_user );
		iSipPwdEdit = (EditText) findViewById( R.id.sip_pwd );
		iSipPhoneNoEdit = (EditText) findViewById( R.id.sip_phoneno );

		// A negative code means none is set yet, so the field is left empty.
		if( iOperatorCode >= 0 ) {
			iOperatorCodeEdit.setText( String.valueOf( iOperatorCode ) );
		}
		iSipUserEdit.setText( iSipUsername );
		iSipPwdEdit.setText( iSipPassword );
		iSipPhoneNoEdit.setText( iSipPhoneNo );

		findViewById( R.id.button_save ).setOnClickListener( new View.OnClickListener() {
			public void onClick( View view ) {
				// As in the operator code form: an empty entry changes nothing, and only digits count.
				String str_temp = iOperatorCodeEdit.getText().toString();
				// Digits are read in order and anything else is skipped: "7a7" gives 77, "4-56"
				// gives 456, and a non-empty entry with no digits gives 0.
				if( str_temp.length() > 0 ) {
					iOperatorCode = 0;
					for( int i = 0; i < str_temp.length(); i++ ) {
						if( str_temp.charAt(i) >= '0' && str_temp.charAt(i) <= '9' ) {
							iOperatorCode = iOperatorCode * 10 + str_temp.charAt(i) - '0';
						}
					}
				}
				// The statics change before SaveSettings and ReConnect run, because both read
				// them; code 77 and user "al" are saved as "77\nal\npw\n555\n".
				iSipUsername = iSipUserEdit.getText().toString();
				iSipPassword = iSipPwdEdit.getText().toString();
				iSipPhoneNo = iSipPhoneNoEdit.getText().toString();
				iActivity.SaveSettings();
				iActivity.ReConnect();
				finish();
			}
		} );
		findViewById( R.id.button_cancel ).setOnClickListener( new View.OnClickListener() {
			public void onClick( View view ) {
				// Cancel keeps every static as it was, so edits in the fields are dropped.
				finish();
			}
		} );
	}
}
