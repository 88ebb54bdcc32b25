/*
 * Shows either the dial log or the call log of the SmoothDialer held in the static iActivity as a
 * column of white text rows, one per non-empty entry, with a placeholder row when there are none.
 * The caller sets iShowDialLog and iActivity before starting it; tapping a row hands that row's
 * text to CallFromLog and closes the screen.
 */
package utel.mdialer.mb;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

public class CallLogActivity extends Activity {
	public static boolean iShowDialLog = false;
	public static SmoothDialer iActivity = null;
    private TableLayout iTable = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.call_log_view);
		this.setTitle(iShowDialLog ? "Dial Logs" : "Call Logs");
		
        // find the table view
        iTable = (TableLayout) findViewById(R.id.call_log);
        if (iTable != null) {
        	try {
        		iTable.removeAllViews();
            	String str;
            	int cnt = 0;
        		// Entries are read by index up to MAX_CALL_LOG; null or empty slots are skipped,
        		// so gaps in the array leave no blank rows.
        		for (int i = 0; i < iActivity.MAX_CALL_LOG; i++) {
        			if (iShowDialLog)
        				str = iActivity.iDialLogStr[i];
        			else
        				str = iActivity.iCallLogStr[i];
        			if (str != null && str.length() > 0) {
        				AddLog(str);
        				cnt++;
        			}
        		}
        		if (cnt <= 0)
                	AddLog(iShowDialLog ? "Dial log empty" : "Call log empty");
        		iTable.invalidate();
        	} catch (Exception e) {}
        }
	}

	/**
	 * Each row is a white TextView sharing one click listener; nothing is added if the table was
	 * not found.
	 */
	private void AddLog(String str)
	{
		if (iTable != null)
		{
	        TextView tv1 = new TextView(iTable.getContext());
	        tv1.setText(str);
	        tv1.setPadding(2, 2, 2, 5);
	        tv1.setTextColor(Color.WHITE);
	        iTable.addView(tv1);
		    tv1.setOnClickListener(iRowClickListener);
		}
	}
	
    private View.OnClickListener iRowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	// The row's own text is what CallFromLog receives; the screen closes even if that call
        	// throws.
        	try {
        		String str_log = ((TextView)view).getText().toString();
        		iActivity.CallFromLog(str_log);
        	} catch (Exception e) {}
        	CallLogActivity.this.finish();
        }
    };

}
