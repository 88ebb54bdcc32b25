/*
 * Draws a phone dialer screen and turns touches and the back key into edits of the dialed number
 * and calls into the SmoothDialer activity. Every frame is painted into an offscreen RGB_565
 * bitmap: labels, the number with a blinking cursor, a 5-row by 3-column keypad, and during a call
 * a short menu over the keypad's bottom two rows. The bitmap is then copied to the view canvas.
 * update_view stores new label texts and any callback event, then posts iRefreshRunnable; that
 * runnable redraws and acts on the pending event once. Create must run before the view is touched
 * or drawn, since it sets iActivity and makes the bitmap.
 */
package utel.mdialer.mb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

/**
 * Touch handling and drawing share iPhoneNoStr, iCursorPos and iKeyboardSelectedKey. update_view
 * and iRefreshRunnable share the prev_callback_* fields.
 */
public class MainView extends SurfaceView implements DialogInterface.OnClickListener
{
	// SmoothDialer instance
	public static SmoothDialer iActivity = null; 
		
	// Screen width and height
	private int iScreenWidth = 320;
	/**
	 * Replaced by Create and onSizeChanged; all key and label positions are fractions of these two
	 * values.
	 */
	private int iScreenHeight = 480;

	// Input states
	private int prev_running_state = 0;
	/**
	 * Holds the pending callback event. update_view sets it only when the incoming event is not
	 * NONE, and iRefreshRunnable clears it to NONE after handling, so each event is handled once.
	 */
	private int prev_callback_event = SmoothDialer.CALLBACK_EVENT_NONE;
	private int prev_callback_param = 0;
	private String prev_callback_param1 = "";

	// Query type
	public static final int QUERY_DEFAULT = 0;
	/**
	 * onClick acts only when iQueryID holds this value, and then only on the positive button.
	 */
	public static final int QUERY_MAIN_EXIT = 1;
	
	/**
	 * Set once by Create; onClick and onTouchEvent do nothing until it is true.
	 */
	private boolean iInitDone = false;
		
	private Bitmap iCallAcceptBitmap = null;
	private Bitmap iDialBitmap = null;
	private Bitmap iDeleteBitmap = null;
	private Bitmap iContactsBitmap = null;
	private Bitmap iTickBitmap = null;
	/**
	 * Indexed by short-menu column: 0 speaker, 1 call end, 2 bluetooth, matching iMenuRects.
	 */
	private Bitmap[] iMenuBitmaps = new Bitmap[3];

	// Strings
	private String iBrandNameStr = "";
	/**
	 * Written only by update_view and read by onDraw; an empty string skips drawing that label.
	 */
	private String iStateStr = "";
	private String iStatusStr = "";
	private String iBalanceStr = "";
	private String iCallDurationStr = "";
	private String iFooterStr = "";
	public String iPhoneNoStr = "";
		
	/**
	 * Vertical positions in half-percent of screen height, turned into a baseline by y*height/200
	 * + 15. For item 5 at height 480 that is 75*480/200 + 15 = 195.
	 */
	private final int[] iItemY = { 5, 18, 30, 42, 55, 75, 88, 85 };
	/**
	 * Sizes are scaled by iItemFontMultiply/10, so the phone number's size 20 becomes 30 on
	 * screens taller than 480 and up to 640.
	 */
	private final int[] iItemFontSize = { 18, 16, 12, 12, 14, 20, 12 };
	private int iItemFontMultiply = 10;
	/**
	 * Same item order as iItemY: brand, state, status, balance, duration, phone number, footer.
	 */
	private final int[] iItemColor = { Color.BLACK, Color.BLACK, Color.DKGRAY, Color.DKGRAY, Color.RED, Color.BLACK, Color.DKGRAY };
				
	/**
	 * Per-character widths of iPhoneNoStr from getTextWidths. Keypad entry keeps the number at 20
	 * characters or fewer.
	 */
	private float[] iTextWidths = new float[128];		
	private Paint iPaint = new Paint();
	
	private Bitmap iBitmap = null;
	private Canvas iCanvas = null;
	
	// Keyboard and menu
	private int iKeyboardTop = 0;
	/**
	 * Key index is row*3 + column. Indices 0-11 are digits, * and #; 12 is contacts, 13 dial and
	 * 14 delete. Those last three are drawn as bitmaps, hence their empty texts.
	 */
	private int iKeyboardKeyCount = 15;
	private String iKeyboardText[] = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#", "", "", "" };
	private Rect[] iKeyboardKeyRects = null;
	private Rect[] iMenuRects = null;
	/**
	 * -1 means no key. It is set on ACTION_DOWN, cleared on ACTION_UP, and drawn with the
	 * selected-row drawable.
	 */
	private int iKeyboardSelectedKey = -1;
	
	/**
	 * Insertion index into iPhoneNoStr, from 0 to length; onDraw and the delete key clamp it back
	 * into that range.
	 */
	private int iCursorPos = 0;
	/**
	 * Flipped on every onDraw, so the cursor alternates black and white across redraws. A tap sets
	 * it false, so the next draw shows it black.
	 */
	private boolean iCursorState = false;
	
	// Handler for running function in another thread
	private final Handler iRefreshFromThreadHandler = new Handler();
	
	// Selected query type
	private int iQueryID = QUERY_DEFAULT;
	
	private Drawable iKeyboardRow = null;
	private Drawable iKeyboardRowFaded = null;
	private Drawable iKeyboardRowSelected = null;
	
	final ToneGenerator iToneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION,ToneGenerator.MAX_VOLUME);

	/**
	 * Constructors
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public MainView(Context context)
	{
		super(context);	
	}
	public MainView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	public MainView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
		
	/**
	 * Maps dialog buttons to 0 for positive, 1 for negative and 2 for neutral. For the exit query
	 * only 0 exits; "No" just closes the dialog.
	 */
	public void onClick(DialogInterface a_dialog, int a_button)
	{
		if( iInitDone )
		{
			// Translate button id
			int button = a_button;
			if( a_button == DialogInterface.BUTTON_POSITIVE ) button = 0;
			else if( a_button == DialogInterface.BUTTON_NEGATIVE ) button = 1;
			else if( a_button == DialogInterface.BUTTON_NEUTRAL ) button = 2;
						
			// Call activity's user reply method
			if( iQueryID == QUERY_MAIN_EXIT )
			{
				if( button == 0 ) iActivity.ExitApp();
			}			
		}
	}
	
	/**
	 * Later calls only replace the activity and the stored size. The bitmap, key listener, images
	 * and key rectangles stay as the first call made them.
	 */
	public void Create(SmoothDialer a_activity, int a_width, int a_height)
	{	
		iActivity = a_activity;	
		iScreenWidth = a_width;
		iScreenHeight = a_height;
				
		if( !iInitDone )
		{					
			iBitmap = null;
			iCanvas = null;
						
			// Set window pixel format
			iActivity.getWindow().setFormat(PixelFormat.RGB_565);
						
			// Create bitmap and canvas
			iBitmap = Bitmap.createBitmap(iScreenWidth, iScreenHeight, Bitmap.Config.RGB_565);			
			// All drawing in onDraw, DrawKeyboard and DrawShortMenu goes to this canvas, which
			// writes into iBitmap.
			iCanvas = new Canvas();	
			iCanvas.setBitmap(iBitmap);					
										
			setFocusable(true);
			setFocusableInTouchMode(true);
						
			iInitDone = true;
			
			// A SurfaceView skips onDraw by default; without this line nothing would be painted.
			setWillNotDraw(false);		
						
			// On back key
			setOnKeyListener(new OnKeyListener()
			{
				// Back is consumed on both down and up so the system does not act on it. Only the
				// down event does anything.
				public boolean onKey(View a_view, int a_key_code, KeyEvent a_event)
				{
					boolean consumed = false;
		            
					if(a_key_code == KeyEvent.KEYCODE_BACK)
					{	
						if(a_event.getAction() == KeyEvent.ACTION_DOWN)
						{
							final int running_state = iActivity.GetRunningState();
							
							// While any of the low three state bits is set, back ends the call
							// instead of leaving the app.
							if( (running_state & 7) != 0 )
							{
								iActivity.EndCall();
							}
							else
							{
								if( (running_state & SmoothDialer.RUNNING_STATE_SHOULD_CONFIRM_EXIT) != 0 )
								{
									ConfirmExit();	
								}		
								else
								{
									iActivity.ExitApp();
								}							
							}						
						}

						// Other keys return false and go on to normal handling.
						consumed = true; 
					}
					
					return consumed;
				}
			});
			
		
			// Load bitmaps
			iContactsBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.contacts);
			iCallAcceptBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.call_accept);			
			iDialBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.call);
			iDeleteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.delete);
			iTickBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tick);
			
			// Load short menu bitmaps
			iMenuBitmaps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.speaker);
			iMenuBitmaps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.call_end);
			iMenuBitmaps[2] = BitmapFactory.decodeResource(getResources(), R.drawable.bluetooth_in_call);
			
			// Load keyboard row drawables
			iKeyboardRow = getContext().getResources().getDrawable(R.layout.keyboard_row);
			iKeyboardRowFaded = getContext().getResources().getDrawable(R.layout.keyboard_row_faded);
			iKeyboardRowSelected = getContext().getResources().getDrawable(R.layout.keyboard_row_selected);		
			
			// Positions the keys for the size given to Create; onSizeChanged repeats this on later
			// resizes.
			CalculateKeyRects();
			invalidate();
		}
	}
	
	/**
	 * Sets iQueryID first so that onClick knows this dialog's Yes means exit. Both buttons report
	 * to this view's onClick.
	 */
	public void ConfirmExit()
	{
		iQueryID = QUERY_MAIN_EXIT;
		
		Dialog dlg = new AlertDialog.Builder(getContext())        
        .setTitle("Confirmation")         
        .setPositiveButton("Yes", MainView.this)
        .setNegativeButton("No", MainView.this)
        .setMessage("Do you want to exit?")
        .create();
		
		dlg.show();		
	}
	
	/**
	 * Resizes only the stored size and key rectangles. iBitmap keeps the size it was created with.
	 */
	@Override    
	protected void onSizeChanged(int a_width, int a_height, int a_old_width, int a_old_height) 
	{   	
		// Set new dimensions
		iScreenWidth = a_width;
		iScreenHeight = a_height;
	    
		CalculateKeyRects();
		invalidate();
	}
	
	/**
	 * The Rect objects are created once and updated in place on each call. This also works if
	 * onSizeChanged runs before Create.
	 */
	private void CalculateKeyRects()
	{
		int i;
		if( iKeyboardKeyRects == null )
		{		
			iKeyboardKeyRects = new Rect[iKeyboardKeyCount];
			for( i=0; i<iKeyboardKeyCount; i++ )
			{
				iKeyboardKeyRects[i] = new Rect(0, 0, 0, 0);
			}
		}
		if( iMenuRects == null )
		{		
			iMenuRects = new Rect[3];
			for( i=0; i<3; i++ )
			{
				iMenuRects[i] = new Rect(0, 0, 0, 0);
			}
		}
		
		// Multiply the default font size according to the screen height
		if( iScreenHeight > 640 ) iItemFontMultiply = 20;
		else if( iScreenHeight > 480 ) iItemFontMultiply = 15;
		else iItemFontMultiply = 10;		
				
		// The keypad takes the bottom five tenths of the screen. At 320x480: key_height 48,
		// key_width 106, iKeyboardTop 480 - 240 = 240.
		final int key_height = iScreenHeight / 10;
		final int key_width = iScreenWidth / 3;
		iKeyboardTop = iScreenHeight - key_height * 5;
		for( i=0; i<iKeyboardKeyCount; i++ )
		{
			// Centers the three columns in the width. At width 320, column 0 starts at 160 - 159 =
			// 1 and column 2 at 213, so key 14 spans x 213-319 and y 432-480.
			final int key_x = ( iScreenWidth / 2 ) - ( ( key_width * 3 ) / 2 ) + ( ( i % 3) * key_width );
			final int key_y = iKeyboardTop + ( ( i / 3) * key_height );
			iKeyboardKeyRects[i].left = key_x;
			iKeyboardKeyRects[i].top = key_y;			
			iKeyboardKeyRects[i].right = key_x + key_width;
			iKeyboardKeyRects[i].bottom = key_y + key_height;
		}
		for( i=0; i<3; i++ )
		{
			iMenuRects[i].left = iKeyboardKeyRects[i].left;
			// Each menu rect is one column tall enough to cover keypad rows 3 and 4 (keys 9+i to
			// 12+i); at 320x480 that is y 384-480.
			iMenuRects[i].top = iKeyboardKeyRects[i + 9].top;
			iMenuRects[i].right = iKeyboardKeyRects[i].right;
			iMenuRects[i].bottom = iKeyboardKeyRects[i + 12].bottom;
		}
	}
		
	/**
	 * Returns true for every event, so the view keeps receiving the rest of each gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent a_event)
	{   
		if( iInitDone )
		{
			final int x = (int)a_event.getX();		
			final int y = (int)a_event.getY();
	
			final int event_type = a_event.getAction(); // MotionEvent.ACTION_MOVE, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP
			
			// Uses the same baseline as the phone number in onDraw. A tap on ACTION_DOWN within 25
			// pixels of it and above the keypad moves the cursor; at height 480 that band is y
			// 170-219.
			final int input_y = (iItemY[5] * iScreenHeight) / 200 + 15;
	
			// Input touch
			if( y <= iKeyboardTop && y >= input_y - 25 && y < input_y + 25 && event_type == MotionEvent.ACTION_DOWN )
			{
				// Widths are measured at the phone number's text size, as onDraw draws it.
				iPaint.setTextSize(iItemFontSize[5] * iItemFontMultiply / 10);
				iPaint.getTextWidths(iPhoneNoStr, iTextWidths);
	
				int phone_no_w = 0;
				int i;
				for( i=0; i<iPhoneNoStr.length(); i++ ) 
				{
					phone_no_w += iTextWidths[i];				
				}
			
				// Walks right from the centered text's left edge. The cursor goes before the first
				// character whose right edge lies past x, or to the end if none does. For "123" at
				// 10 pixels each on width 320, the start is 145 and a tap at x 152 gives position
				// 0.
				int tmp_x = ( iScreenWidth / 2 ) - ( phone_no_w / 2 );
												
				boolean b_found = false;
				for( i=0; i<iPhoneNoStr.length(); i++ ) 
				{
					tmp_x += iTextWidths[i];
					if( x < tmp_x )
					{
						iCursorPos = i;
						b_found = true;
						break;
					}				
				}	
				
				if( !b_found )
				{
					iCursorPos = iPhoneNoStr.length();
				}
					
				// Makes the next onDraw toggle the cursor to black, so it shows at once where it
				// was placed.
				iCursorState = false;
							
				invalidate();
				
				return true;
			}
			
			// Short menu
			int running_state = iActivity.GetRunningState();
			// During a call, taps in the bottom two keypad rows go to the short menu, and the rest
			// of the keypad still edits the number.
			if( (running_state & 0xf) != 0 && y >= iMenuRects[0].top && y <= iMenuRects[0].bottom )
			{	
				// If no state bit but 2 is set, a tap anywhere in the menu rows ends the call,
				// whatever column it hits.
				if( event_type == MotionEvent.ACTION_DOWN )
				{
					// Only the end call button is active
					if( (running_state & 0xd) == 0 )
					{
						// End call button
						iActivity.EndCall();
					}
					else
					{
						// End call button
						if( x >= iMenuRects[1].left && x < iMenuRects[1].right )
						{
							iActivity.EndCall();
						}
						// Speaker button
						else if( x < iMenuRects[0].right )
						{
							// Incoming
							if( (running_state & SmoothDialer.RUNNING_STATE_ACCEPT_INCOMING_CALL) != 0 )
							{
								// An empty number passed to Call is used for the accept action
								// while an incoming call waits.
								iActivity.Call("");
							}
							else
							{
								iActivity.SetLoudSpeaker(!iActivity.IsLoudSpeaker());	
							}
						}
						// Bluetooth button
						else
						{			
							// Reached for the third column, since the first two columns are tested
							// before it.
							iActivity.SetBlueToothSpeaker(!iActivity.IsBlueToothSpeaker());				
						}
						
						invalidate();		
					}
				}					
			}
			// Input buttons
			else if( y > iKeyboardTop && event_type == MotionEvent.ACTION_DOWN )
			{
				// Hit-tests all 15 key rectangles; a touch in a gap between keys selects nothing
				// and leaves the number unchanged.
				iKeyboardSelectedKey = -1;
				int i;
				for( i=0; i<iKeyboardKeyCount; i++ )
				{
					if( iKeyboardKeyRects[i].contains(x, y) )
					{
						iKeyboardSelectedKey = i;
						break;
					}
				}
				
				if( iKeyboardSelectedKey >= 0 )
				{
					// Delete button
					if( iKeyboardSelectedKey == iKeyboardKeyCount - 1 )
					{
						// Clamps the cursor first, because iPhoneNoStr is public and may have
						// changed since the cursor was set.
						if( iCursorPos < 0 ) iCursorPos = 0;
						if( iCursorPos > iPhoneNoStr.length() ) iCursorPos = iPhoneNoStr.length();
												
						if( iPhoneNoStr.length() > 0 )
						{
							if( iCursorPos > 0 )
							{
								if( iCursorPos >= iPhoneNoStr.length() )
								{
									iPhoneNoStr = iPhoneNoStr.substring(0, iPhoneNoStr.length()-1);
								}
								else
								{
									// Removes the character before the cursor: "1234" with the
									// cursor at 2 becomes "134" with the cursor at 1.
									iPhoneNoStr = iPhoneNoStr.substring(0, iCursorPos - 1) + iPhoneNoStr.substring(iCursorPos);	
								}
							}
							
							// With the cursor at 0 nothing is removed, and the clamp below keeps
							// it at 0.
							iCursorPos--;
							if( iCursorPos < 0 ) iCursorPos = 0;
						}
					}
					else if( iKeyboardSelectedKey == iKeyboardKeyCount - 3 )
					{
						// The selection is cleared at once, so the contacts key is not drawn
						// highlighted.
						iActivity.ShowContacts();
						iKeyboardSelectedKey = -1;
					}
					// Dial button
					else if( iKeyboardSelectedKey == iKeyboardKeyCount - 2 )
					{
						// Returns before the tone and redraw, so the dial key gives no beep.
						iActivity.Call(iPhoneNoStr);
						iKeyboardSelectedKey = -1;
						return true;
					}				
					// Key press
					else 
					{
						// A 21st digit is ignored without notice, though the key still beeps.
						if( iPhoneNoStr.length() < 20 )
						{
							if( iCursorPos <= 0 )
							{
								iPhoneNoStr = iKeyboardText[iKeyboardSelectedKey] + iPhoneNoStr;
							}
							else if( iCursorPos >= iPhoneNoStr.length() )
							{
								iPhoneNoStr += iKeyboardText[iKeyboardSelectedKey];	
							}
							else
							{
								// Inserts at the cursor: "12" with the cursor at 1 plus "5" gives
								// "152" with the cursor at 2.
								iPhoneNoStr = iPhoneNoStr.substring(0, iCursorPos) + iKeyboardText[iKeyboardSelectedKey] + iPhoneNoStr.substring(iCursorPos);	
							}		
							
							iCursorPos++;
						}
					}
					
					// Plays for each key handled here, including delete and contacts.
					iToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
					
					invalidate();
				}
			}
			else if( y > iKeyboardTop && event_type == MotionEvent.ACTION_UP )
			{
				// Deselect button
				iKeyboardSelectedKey = -1;
				// Clearing on ACTION_UP removes the key highlight drawn by DrawKeyboard.
				invalidate();
			}
		}
		
		// Returning true before Create as well means touches are swallowed until then.
		return true; 
	}
		
	/**
	 * Draws icons centered in the three menu columns, on top of the faded rows that DrawKeyboard
	 * leaves for them.
	 */
	private void DrawShortMenu()
	{
		final int running_state = iActivity.GetRunningState();
		// Draws nothing unless state bit 2 or 4 is set.
		if( (running_state & 6) != 0 )
		{
			// Draw end call only
			if( (running_state & SmoothDialer.RUNNING_STATE_AUDIO_SETTINGS) == 0 && (running_state & SmoothDialer.RUNNING_STATE_ACCEPT_INCOMING_CALL) == 0 )
			{			
				// Without the audio settings and incoming-call flags, only the end-call icon is
				// shown, in the middle column.
				if( iMenuBitmaps[1] != null )
				{
					iCanvas.drawBitmap(iMenuBitmaps[1],
					    	   					   iMenuRects[1].centerX() - iMenuBitmaps[1].getWidth() / 2, 
					    	   					   iMenuRects[1].centerY() - iMenuBitmaps[1].getHeight() / 2, 
					    	   					   iPaint);
				}
			}
			else
			{			
				// Column 0 shows the accept icon while an incoming call waits, or else the speaker
				// icon. Columns 1 and 2 show their usual icons.
				for( int i=0; i<3; i++ )
				{	
					// Incoming, accept button
					if( ( running_state & SmoothDialer.RUNNING_STATE_ACCEPT_INCOMING_CALL ) != 0 && i == 0 )
					{  
						iCanvas.drawBitmap(iCallAcceptBitmap,
			 	   					   				iMenuRects[i].centerX() - iCallAcceptBitmap.getWidth() / 2, 
			 	   					   				iMenuRects[i].centerY() - iCallAcceptBitmap.getHeight() / 2, 
			 	   					   				iPaint);
					}
					// Default image
					else
					{	    
						if( iMenuBitmaps[i] != null )
						{				    	   			    
							iCanvas.drawBitmap(iMenuBitmaps[i],
						    	   					   iMenuRects[i].centerX() - iMenuBitmaps[i].getWidth() / 2, 
						    	   					   iMenuRects[i].centerY() - iMenuBitmaps[i].getHeight() / 2, 
						    	   					   iPaint);
						}
						// Check mark
						if( i == 0 && iActivity.IsLoudSpeaker() )
						{
							// The tick sits at the top right of the speaker column while the
							// loudspeaker is on.
							if( iTickBitmap != null )
							{
								iCanvas.drawBitmap(iTickBitmap,
				    	   					   			   iMenuRects[i].right - iTickBitmap.getWidth(), 
				    	   					   			   iMenuRects[i].top,
				    	   					   			   iPaint);					
							}
						}
					}
				}
			}
		}
	}	
	
	/**
	 * With no call bits set, all five rows and 15 keys are drawn. Otherwise the first three rows
	 * are faded and only keys 0-8 get labels, leaving rows 3-4 for the short menu.
	 */
	private void DrawKeyboard()
	{
		int key_count;
		// Only the call bits fade the keypad, as in onTouchEvent; the exit flag alone leaves it whole.
		final int running_state = iActivity.GetRunningState() & 0xf;
				
		// Draw background
		if( running_state != 0 )
		{
			// Limits the label loop below to the digits 1-9.
			key_count = 9;
			for( int i=0; i<3; i++ )
			{		
				iKeyboardRowFaded.setBounds(0, iKeyboardKeyRects[i * 3].top, iScreenHeight, iKeyboardKeyRects[i * 3].bottom);
				iKeyboardRowFaded.draw(iCanvas);
			}
			// Draw short menu bottom row
			iKeyboardRowFaded.setBounds(0, iKeyboardKeyRects[9].top, iScreenHeight, iKeyboardKeyRects[12].bottom);
			// One faded block covers rows 3 and 4, where DrawShortMenu then draws its icons.
			iKeyboardRowFaded.draw(iCanvas);			
		}
		else
		{
			// The whole count lets the loop reach the contacts, dial and delete keys at indices
			// 12-14.
			key_count = iKeyboardKeyCount;
			for( int i=0; i<5; i++ )
			{		
				iKeyboardRow.setBounds(0, iKeyboardKeyRects[i * 3].top, iScreenHeight, iKeyboardKeyRects[i * 3].bottom);
				iKeyboardRow.draw(iCanvas);
			}
		}
		
		// Draw selected key
		if( iKeyboardSelectedKey >= 0 && iKeyboardSelectedKey < iKeyboardKeyCount )
		{
			// Drawn before the labels and lines so they stay visible on top of the highlight.
			iKeyboardRowSelected.setBounds(iKeyboardKeyRects[iKeyboardSelectedKey]);
			iKeyboardRowSelected.draw(iCanvas);
		}
						
		// Draw separator lines		
		iPaint.setColor(running_state == 0 ? Color.GRAY : Color.LTGRAY);	
		// Draw vertical lines demarcating button row
		int y2 = iScreenHeight;
		// While ringing without audio settings, the column lines stop at the bottom of row 2 and
		// do not cross the menu rows.
		if( (running_state & SmoothDialer.RUNNING_STATE_AUDIO_SETTINGS) == 0 && (running_state & SmoothDialer.RUNNING_STATE_RINGING) != 0 )
		{
			y2 = iKeyboardKeyRects[6].bottom;
		}
		// The lines are at thirds of the full width, matching the key columns when the width
		// divides by 3.
		iCanvas.drawLine(iScreenWidth / 3, iKeyboardKeyRects[0].top, iScreenWidth / 3, y2, iPaint); 
		iCanvas.drawLine(iScreenWidth * 2 / 3, iKeyboardKeyRects[0].top, iScreenWidth * 2 / 3, y2, iPaint); 
		
		// Draw buttons
		iPaint.setTextAlign(Paint.Align.CENTER);
		// Key labels use the state label's font size. The +8 below lowers the baseline toward the
		// key's center.
		iPaint.setTextSize(iItemFontSize[1] * iItemFontMultiply / 10);	
		iPaint.setAntiAlias(true);
		// Index 12 only reaches the contacts branch when key_count is 15.
		for( int i=0; i<key_count; i++ )
		{	
			// Draw control buttons
			if( i == iKeyboardKeyCount-3 )
			{
				// Draw contacts key
				if( iContactsBitmap != null )
				{
					iCanvas.drawBitmap(iContactsBitmap,
								 iKeyboardKeyRects[i].centerX() - iContactsBitmap.getWidth() / 2, 
								 iKeyboardKeyRects[i].centerY() - iContactsBitmap.getHeight() / 2,
								 iPaint);	
				}
			}
			else if( i == iKeyboardKeyCount-2 )
			{
				// Draw dial key
				if( iDialBitmap != null )
				{				
					iCanvas.drawBitmap(iDialBitmap,
					  						 iKeyboardKeyRects[i].centerX() - iDialBitmap.getWidth() / 2, 
					  						 iKeyboardKeyRects[i].centerY() - iDialBitmap.getHeight() / 2,
					  						 iPaint);	
				}
			}
			else if( i == iKeyboardKeyCount-1 )
			{
				// Draw delete button
				if( iDeleteBitmap != null )
				{	
					iCanvas.drawBitmap(iDeleteBitmap, 
	  						 				 iKeyboardKeyRects[i].centerX() - iDeleteBitmap.getWidth() / 2, 
	  						 				 iKeyboardKeyRects[i].centerY() - iDeleteBitmap.getHeight() / 2,
	  						 				 iPaint);			
				}
			}
			// Draw standard button
			else
			{
				iPaint.setColor(running_state == 0 ? Color.BLACK : Color.LTGRAY);				
				// Faded digits are light gray while a call bit is set.
				iCanvas.drawText(iKeyboardText[i], iKeyboardKeyRects[i].centerX(), iKeyboardKeyRects[i].centerY() + 8, iPaint);
			}
		}

		iPaint.setAntiAlias(false);
	}

	/**
	 * Steps run in a fixed order: clear to white, draw labels, contact name, number and cursor,
	 * then the keypad and menu on top. Last, the whole bitmap is copied to a_canvas, so nothing
	 * reaches the screen until that copy.
	 */
	@Override
	public void onDraw(Canvas a_canvas) 
	{   	
		super.onDraw(a_canvas);			
		
		// Clear background
		iPaint.setColor(Color.WHITE);
		// Clears the whole offscreen bitmap, so nothing from the last frame remains.
		iCanvas.drawRect(0, 0, iScreenWidth, iScreenHeight, iPaint);		
		
		iPaint.setAntiAlias(true);
		iPaint.setTextAlign(Paint.Align.CENTER);
			
		// Draw labels in order
		for( int i=0; i<7; i++ )
		{
			String s;
			// Brand name
			if( i == 0 ) s = iBrandNameStr;
			// State
			else if( i == 1 ) s = iStateStr;
			// Status
			else if( i == 2 ) s = iStatusStr;
			// Balance
			else if( i == 3 ) s = iBalanceStr;
			// Call/time duration
			else if( i == 4 ) s = iCallDurationStr;
			// Phone no label. Draw it together with phone no instead.
			else if( i == 5 ) continue;
			// Footer
			else s = iFooterStr; 
			
			if( s.length() > 0 )
			{
				iPaint.setColor(iItemColor[i]);
				iPaint.setTextSize(iItemFontSize[i] * iItemFontMultiply / 10);		
				// Each label is centered horizontally at its iItemY baseline. Item 5 is skipped
				// here and drawn with the cursor below.
				iCanvas.drawText(s, iScreenWidth / 2, (iItemY[i] * iScreenHeight) / 200 + 15, iPaint);
			}
		}
		
		// Display contact name if there is match
		if( iActivity.iContactNoCache.length() > 3 &&
				iPhoneNoStr.endsWith(iActivity.iContactNoCache) )
		{
			// The contact name is drawn 20 pixels above the number only when the cached number has
			// more than 3 characters and the typed number ends with it.
			iPaint.setColor(Color.BLUE);
			iPaint.setTextSize(12);
			iCanvas.drawText(iActivity.iContactNameCache, iScreenWidth / 2, (iItemY[5] * iScreenHeight) / 200 + 15 - 20, iPaint);							
		}
		
		// Draw phone number with label
		iPaint.setColor(Color.BLACK);
		iPaint.setTextSize(iItemFontSize[5] * iItemFontMultiply / 10);		

		// The widths are measured at the size the number is drawn with, so the cursor sums below
		// line up with the drawn characters.
		iPaint.getTextWidths(iPhoneNoStr, iTextWidths);		
		iCanvas.drawText(iPhoneNoStr, iScreenWidth / 2, (iItemY[5] * iScreenHeight) / 200 + 15, iPaint);
		
		// Draw cursor
		if( iCursorPos < 0 ) iCursorPos = 0;
		// Clamped here as well, because iPhoneNoStr can be replaced from outside this view.
		if( iCursorPos > iPhoneNoStr.length() ) iCursorPos = iPhoneNoStr.length();
		
		int cursor_x = 0;
		int phone_no_w = 0;
		int i;
		for( i=0; i<iCursorPos; i++ ) 
		{
			cursor_x += iTextWidths[i];						
		}
		for( i=0; i<iPhoneNoStr.length(); i++ ) 
		{
			phone_no_w += iTextWidths[i];
		}

		// Adds the left edge of the centered number. For "123" at 10 pixels per digit on width 320
		// with the cursor at 1, that is 10 + 145 = 155.
		cursor_x += (( iScreenWidth - phone_no_w ) / 2);
		
		// Drawing it white on alternate frames erases it, which makes it blink as redraws arrive.
		iCursorState = !iCursorState;
		int cursor_y = (iItemY[5] * iScreenHeight) / 200 + 15 - 2;
		iPaint.setColor(iCursorState ? Color.BLACK : Color.WHITE);
		iCanvas.drawText("|", cursor_x, cursor_y, iPaint);
		
		iPaint.setAntiAlias(false);
		
		// Draw keyboard
		DrawKeyboard();
		
		// Draw short menu
		DrawShortMenu();
		
		// Draw root image
		a_canvas.drawBitmap(iBitmap, 0, 0, iPaint);
	}
	
	/**
	 * Runs on the thread of iRefreshFromThreadHandler. It redraws, then handles a pending event at
	 * most once: call complete adds a call log, auth error or SIP settings shows settings, and
	 * resize passes the param on.
	 */
	private final Runnable iRefreshRunnable = new Runnable() 
	{
		public void run() 
		{
			invalidate();		
			
			// Several if blocks, not else-if, so one event could match more than one branch if the
			// constants were equal.
			if( prev_callback_event != SmoothDialer.CALLBACK_EVENT_NONE )
			{
				// Add call log
				if( prev_callback_event == SmoothDialer.CALLBACK_EVENT_CALL_COMPLETE || prev_callback_event == SmoothDialer.CALLBACK_EVENT_INCOMING_CALL_COMPLETE )
				{
					iActivity.AddCallLog(prev_callback_event == SmoothDialer.CALLBACK_EVENT_INCOMING_CALL_COMPLETE, prev_callback_param1, prev_callback_param);
				}
				// Show settings
				if( prev_callback_event == SmoothDialer.CALLBACK_EVENT_AUTH_ERROR || prev_callback_event == SmoothDialer.CALLBACK_EVENT_COMPLETE_SIP_SETTINGS )
				{
					iActivity.ShowSettingsForm();
				}
				// Resize audio buffer
				if( prev_callback_event == SmoothDialer.CALLBACK_EVENT_RESIZE_AUDIO_BUF )
				{
					iActivity.ResizeAudioBuf(prev_callback_param);
				}		
				
				// Reset to NONE, so the same event arriving again later counts as a change in
				// update_view.
				prev_callback_event = SmoothDialer.CALLBACK_EVENT_NONE;
			}
		}
	};
	
	/**
	 * a_display_items needs at least six non-null entries, and a_callback_param1 must be non-null,
	 * since compareTo is called on them. The checks stop at the first difference found. With no
	 * difference nothing is posted and the view is not redrawn.
	 */
	public void update_view(String[] a_display_items,
			int a_state, 
			int a_callback_event,
			int a_callback_param,
			String a_callback_param1)
	{	
		// Check if there are changes
		boolean has_changed = false;
		if( a_state != prev_running_state ) 
		{
			has_changed = true;
		}
		else if( a_callback_event != prev_callback_event ) 
		{
			has_changed = true;
		}
		else if( a_callback_param != prev_callback_param )
		{ 
			has_changed = true;
		}
		else if( a_callback_param1.compareTo(prev_callback_param1) != 0 )
		{ 
			has_changed = true;
		}
		else if( a_display_items[0].compareTo(iBrandNameStr) != 0 ) 
		{
			has_changed = true;
		}
		else if( a_display_items[1].compareTo(iStateStr) != 0 ) 
		{
			has_changed = true;
		}
		else if( a_display_items[2].compareTo(iStatusStr) != 0 )
		{ 
			has_changed = true;
		}
		else if( a_display_items[3].compareTo(iBalanceStr) != 0 )
		{
			has_changed = true;
		}
		else if( a_display_items[4].compareTo(iCallDurationStr) != 0 ) 
		{
			has_changed = true;
		}
		else if( a_display_items[5].compareTo(iFooterStr) != 0 ) 
		{
			has_changed = true;
		}
				
		// Draw onscreen image only if there are changes (reduces CPU usage)
		if( has_changed )
		{
			// The display fields below change at once on the calling thread; the redraw and event
			// handling happen later, when the handler runs iRefreshRunnable.
			prev_running_state = a_state;
			// A NONE event never overwrites a pending one, so an update with no event cannot drop
			// an event the runnable has not yet handled.
			if( a_callback_event != SmoothDialer.CALLBACK_EVENT_NONE )
			{
				prev_callback_event = a_callback_event; 
				prev_callback_param = a_callback_param;
				prev_callback_param1 = a_callback_param1;
			}
			
			// Update display items
			iBrandNameStr = a_display_items[0];
			iStateStr = a_display_items[1];
			iStatusStr = a_display_items[2];
			iBalanceStr = a_display_items[3];
			iCallDurationStr = a_display_items[4];
			iFooterStr = a_display_items[5];
			
			// Post request to refresh view from main thread
			iRefreshFromThreadHandler.post(iRefreshRunnable);
		}
	}
	
    /**
     * The dialog sets no buttons or listener, so onClick is not called for it. The stored
     * a_query_id stays until the next query sets it.
     */
    public void ShowMessage(String a_title, String a_message, int a_query_id)
    {
		iQueryID = a_query_id;
	
		Dialog dlg = new AlertDialog.Builder(getContext())
	        .setTitle(a_title)
	        .setMessage(a_message)
	        .create();

		dlg.show();		
    }
}
