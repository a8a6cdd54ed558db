/*
 * Shows the message thread with one opponent, named by the "opponent" extra of the launching or
 * new intent. The user can send typed text, insert a template, tap rows to mark them and delete
 * the marked or all messages. update() fetches the list from DrvMessages into the shared messages
 * field, and PMAdapter reads that field by position to draw each row. DrvMessages holds a
 * reference to this activity from onCreate to onDestroy. A delivery broadcast, received only while
 * the activity is resumed, resets the mark counter and the delete button.
 */
package ru.zenrenix.taxi064.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import ru.zenrenix.taxi064.Core;
import ru.zenrenix.taxi064.DrvMessages;
import ru.zenrenix.taxi064.Preferences;
import ru.zenrenix.taxi064.R;
import ru.zenrenix.taxi064.consts.IBroadcast;

public class PersonalMessagesAct extends ListActivity implements IBroadcast
{
	Activity activity;
	EditText editText; 	
	String opponent;
	/**
	 * Counts the rows currently marked. onListItemClick keeps it in step with the del flags, and
	 * it returns to 0 after a deletion or a delivery broadcast.
	 */
	private int mCountDel = 0;
	private Button mDelSelected;
	/**
	 * Replaced on every update(). The adapter, the delete handlers and the row-click handler all
	 * read this same list.
	 */
	ArrayList<DrvMessages.PersonalMessage> messages;
	private PMAdapter msgAdapter;
	int defaultBkColor;
	
	/**
	 * Resets only the counter and the button label; the del flags on the messages are left as they
	 * are.
	 */
	private BroadcastReceiver msgDeliveredReceiver = new BroadcastReceiver()
	{
	 public void onReceive(Context context, Intent intent) 
	    {
	    	mCountDel = 0;
	    	mDelSelected.setEnabled(false);
	        mDelSelected.setText(getString(R.string.s_delete_chedked_msg));
	    }
	};	 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		setTheme( Preferences.getTheme() );

		super.onCreate(savedInstanceState);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		if ( Preferences.getNoScreenTimeout() ) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
        setContentView(R.layout.personal_messages);
        
        activity = this;
        editText = (EditText) findViewById(R.id.editText);

        // The launching intent must carry extras with an "opponent" string.
        opponent = getIntent().getExtras().getString( "opponent" );
        // Runs before any listener exists. It calls DrvMessages.removeUnreadedMessages for the
        // opponent, then loads that opponent's messages.
        update();
        
        findViewById(R.id.sendBtn).setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) 
			{
        		// Empty input sends nothing; after a send, the field is cleared.
        		if( ! editText.getText().toString().equals("") )
        		{
        			DrvMessages.send( opponent ,  editText.getText().toString());
        			editText.setText("");
        		}
			}
        	
        });
        findViewById(R.id.templatesBtn).setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) 
			{
				Intent i = new Intent( activity, TemplatesListAct.class );
				// REORDER_TO_FRONT brings an existing template screen forward instead of stacking
				// a new one. Its result returns through onActivityResult with request code 0.
				i.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
				activity.startActivityForResult( i, 0 );
			}
        	
        });
        
        DrvMessages.setPersonalMessagesActivity( this );
        
		mDelSelected = (Button) findViewById(R.id.delete_checked_btn);
		mDelSelected.setEnabled(false);
        mDelSelected.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) 
			{
				// Each marked message is passed to DrvMessages.deleteMsgs, identified by opponent,
				// direction, text and time.
				for( int i=0; i<messages.size(); i++ ) if( messages.get(i).del ) 
				{
					DrvMessages.deleteMsgs( opponent, messages.get(i).incoming, messages.get(i).text, messages.get(i).ltime);			
				}
		        
	    			// After deleting, the screen refreshes the list, saves, updates through
	    			// DrvMessages, then resets the counter and the button.
	    			msgAdapter.notifyDataSetChanged();
	    			DrvMessages.saveMessages();
	    			DrvMessages.updateMessages();
	    			
				mDelSelected.setEnabled(false);
		        mDelSelected.setText(getString(R.string.s_delete_chedked_msg)); 
				mCountDel = 0;
				
		        // The thread screen closes once no messages remain.
		        if (messages.size() < 1) finish();
					
			}
        	
        });
        
		Button del_all = (Button) findViewById(R.id.delete_all_btn);
		del_all.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) 
			{
		        onCreateDeleteDialog();
			}
        	
        });		
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		DrvMessages.setPersonalMessagesActivity( null );
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
        // Registration happens in onResume and removal in onPause, so the two calls stay paired.
        // Unregistering a receiver that is not registered throws IllegalArgumentException.
        unregisterReceiver(msgDeliveredReceiver);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		registerReceiver(msgDeliveredReceiver, new IntentFilter("ru.zenrenix.taxi064.broadcast.messageisdelivered"));
	}	
	/**
	 * Builds a confirmation dialog that cannot be dismissed with back. Yes deletes every message
	 * in the list, saves, updates and closes the screen; No only cancels the dialog.
	 */
	private void onCreateDeleteDialog()
    {
  	AlertDialog alertDialog; 
  			
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    alertDialogBuilder.setMessage(getString(R.string.s_del_request)).setCancelable(false)
    .setPositiveButton(getString(R.string.s_yes), new DialogInterface.OnClickListener() 
    	{
    	       
		public void onClick(DialogInterface dialog, int id) {
	        for( int i=0; i<messages.size(); i++ )
			{
				DrvMessages.deleteMsgs( opponent, messages.get(i).incoming, messages.get(i).text, messages.get(i).ltime);			
	        }
			DrvMessages.saveMessages();
			DrvMessages.updateMessages();
			finish();
			}
	}
    )
    .setNegativeButton(getString(R.string.s_no), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog,int id) {
			dialog.cancel();
			}
	}
    ); 	 	

    alertDialog = alertDialogBuilder.create();
    alertDialog.show();
         
    }
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		if (messages.size() > 0) 
		{
			// A tap toggles the mark on a message, and the counter never drops below 0. For
			// example, after two marks the button reads the delete label followed by "(2)";
			// unmarking both disables it again.
			if (!messages.get(position).del) 
			{
				messages.get(position).del = true;
				msgAdapter.notifyDataSetChanged();
				mCountDel++;
			} 
			else 
			{
				messages.get(position).del = false;
				msgAdapter.notifyDataSetChanged();
				if (mCountDel > 0) mCountDel--;
			}
			if (mCountDel > 0) 
			{
				mDelSelected.setEnabled(true);
				mDelSelected.setText(getString(R.string.s_delete_chedked_msg)+
						"(" + mCountDel + ")");
			} 
			else 
			{
				mDelSelected.setEnabled(false);
				mDelSelected.setText(getString(R.string.s_delete_chedked_msg));
			}
		}

	}	
	
	@Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) 
	{
    	super.onActivityResult( requestCode, resultCode, data );
    	// Only a RESULT_OK result carrying a "template" string replaces the input text.
    	if( resultCode == RESULT_OK && data != null )
    	{
    		String s = data.getStringExtra("template");
    		if( s != null ) ( (EditText)findViewById(R.id.editText)).setText( s );
    	}
    }
    
    public void update()
    {
		DrvMessages.removeUnreadedMessages( opponent );

    	messages = DrvMessages.getPersonalMessages( opponent );
		// An empty list leaves the current adapter, if any, in place. The adapter gets an array of
		// nulls sized to the list, so its count matches the list, while the row text comes from
		// messages in getView.
		if( messages.size() > 0 )
		{
		    msgAdapter = new PMAdapter(this, new String[messages.size()] );
		    setListAdapter( msgAdapter );
		}
    }
    
    public String getOpponent()
    {
    	return opponent;
    }
	
	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		
		opponent = intent.getExtras().getString( "opponent" );
		
		update();

	}
	
	private class PMAdapter extends ArrayAdapter<String> 
	{
		Activity context;
		
		public PMAdapter(Activity context, String[] emptyItems) {
			super(context, R.layout.personal_message_row, emptyItems);
			this.context = context;
		}

		public View getView( int position, View convertView,
		                     ViewGroup parent )
		{
		    View row = convertView;
		    // Reuses the recycled row when the list passes one in, and inflates a new row only
		    // otherwise.
		    if(row == null)
		    {
		        LayoutInflater inflater = context.getLayoutInflater();
		        row = inflater.inflate(R.layout.personal_message_row, null);
		    }
		    
		    TextView text = (TextView) row.findViewById(R.id.text); 
		    TextView time = (TextView) row.findViewById(R.id.time);
		    
		    // Positions beyond the current list, for example when the list is shorter than the
		    // adapter's fixed count, get blank text.
		    if( position < messages.size() ) 
		    {
		    	
		    	DrvMessages.PersonalMessage message = messages.get(position);
		    	Spannable spText;
		    	if( message.incoming )
		    	{
		    		spText = new SpannableString( opponent+": "+ message.text );
		    		// The bold span covers the opponent name plus ": ". For opponent "12", the
		    		// first 4 characters are bold.
		    		spText.setSpan(new StyleSpan(Typeface.BOLD), 0, opponent.length() + 2,    
		                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    		if(Preferences.isDayTheme()){
		    			row.setBackgroundResource( R.drawable.parks_bg_simple_day );
		    		} else {
		    			row.setBackgroundResource( R.drawable.parks_bg_simple );
		    		}		    		
		    	} else
		    	{
		    		spText = new SpannableString(getString(R.string.s_im)+ message.text );
		    		// Bolds the first 3 characters of the s_im prefix.
		    		spText.setSpan(new StyleSpan(Typeface.BOLD), 0, 3,    
		                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    		if(Preferences.isDayTheme()){
		    			row.setBackgroundResource( R.drawable.parks_bg_green_day );
		    		} else {
		    			row.setBackgroundResource( R.drawable.parks_bg_green );
		    		}		    			
		    	}
		    	text.setText( spText );
		    	time.setText(message.time);
		    	
	    		LinearLayout rowLayout = (LinearLayout) row.findViewById(R.id.mainLayout);
		    	
		    	// The backgrounds are layered and the last call wins. Outgoing rows start white,
		    	// turn orange while undelivered, and turn red when marked. Incoming rows are blue,
		    	// or red inverse when marked.
		    	if( !message.incoming)
		    	{
		    		if(Preferences.isDayTheme()){
						rowLayout.setBackgroundResource(R.drawable.row_white_day);
					} else {
						rowLayout.setBackgroundResource(R.drawable.row_white);
					}	    			    			

		    		if( !message.delivered )
		    		{
		    			if(Preferences.isDayTheme()){
							rowLayout.setBackgroundResource(R.drawable.row_orange_day);
						} else {
							rowLayout.setBackgroundResource(R.drawable.row_orange);
						}						    			
		    			if( message.del ){
		    				if(Preferences.isDayTheme()){
								rowLayout.setBackgroundResource(R.drawable.row_red_day);
							} else {
								rowLayout.setBackgroundResource(R.drawable.row_red);
							}							    				
		    			}
		    		} else
			    		if( message.del ){
			    			if(Preferences.isDayTheme()){
								rowLayout.setBackgroundResource(R.drawable.row_red_day);
							} else {
								rowLayout.setBackgroundResource(R.drawable.row_red);
							}							    			
			    		}	    		

				    // Converts 4 dp to pixels for outgoing rows only. For example, at density 2.0
				    // this gives 8 px of side padding.
				    int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
					rowLayout.setPadding(pad, 0, pad, 0);	    			    		
		    	} else
		    	{
		    		if(Preferences.isDayTheme()){
						rowLayout.setBackgroundResource(R.drawable.row_blue_inverse_day);
					} else {
						rowLayout.setBackgroundResource(R.drawable.row_blue);
					}						    		
		    		if( message.del ){
		    			if(Preferences.isDayTheme()){
							rowLayout.setBackgroundResource(R.drawable.row_red_inverse_day);
						} else {
							rowLayout.setBackgroundResource(R.drawable.row_red_inverse);
						}						    			
		    		}
		    	}
		    }else
		    {
		    	text.setText("");
		    	time.setText("");
		    }
		    return row;
	}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_CAMERA)
		{
			Core.alarm();
			result = true;
		}
		else
			result = super.onKeyDown(keyCode, event);
		return result;
	}
	
	@Override
	protected void onStart() 
	{
		// Without a main context in Core, the process exits before the activity starts.
		if( Core.getMainContext() == null ) System.exit(0); 

		super.onStart(); 
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	 
	@Override
	protected void onStop() 
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
