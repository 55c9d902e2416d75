/*
 * Base activity that keeps the shared Registry pointing at whichever activity is being created,
 * started or resumed, and forwards permission results to it. On top of the NFC reader base it
 * offers UI helpers: a three-button alert dialog that calls back a named method, and a custom
 * toast with an icon chosen by ToastType. It also styles the status bar and action bar from
 * resource ids, and sizes a ListView to fit all its rows so the list need not scroll by itself.
 */
package general;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import exceptions.ExceptionManager;

import nfc.NfcReaderActivity;

import tracking.solutions.framework.R;

import utilities.Delegator;
import utilities.Utilities;

public class ActivityBase extends NfcReaderActivity
{
	public ProgressDialog progressDialog;
	
	//Toast types
	public enum ToastType
	{
		/**
		 * The numbers are what ShowToast switches on: 1 picks the success icon, 2 the warning
		 * icon, 3 the error icon.
		 */
		Succeed(1),
		Warning(2),
		Error(3);
		
		private int value;
		
		public int getValue()
		{ return this.value; }

		private ToastType(int value)
		{
			this.value=value;
		}
	}
	
	@Override
	protected void onStart() 
	{		
		super.onStart();
		Registry r = Registry.GetInstance();
		// Set again on start and resume as well as on create, so after returning from another
		// activity the Registry holds this one.
		r.SetAttribute("CurrentContext",this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Registry r = Registry.GetInstance();
		r.SetAttribute("CurrentContext",this);
	}
	
	@Override
	protected void onResume() 
	{		
		super.onResume();
		
		Registry r = Registry.GetInstance();
		r.SetAttribute("CurrentContext",this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The Registry gets the result after the framework's own handling, with this activity
		// passed as the one that asked.
		Registry.GetInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}
	
	//To show dialog messages
	protected void ShowMsg(String title,String msg,String txtButtonOk,String txtButtonNeutral,String txtButtonCancel,final Object target,final  String methodName)
	{
		try
		{
			//Create a alertdialog with Message
		    AlertDialog.Builder alert = new AlertDialog.Builder(this);
		    alert.setTitle(title);
		    alert.setMessage(msg);
		    
		    // An empty label leaves that button out; a null label throws here and the exception is
		    // published instead of showing the dialog.
		    if(!txtButtonOk.equals(""))
	    	{
		    	//Set button Ok
			    alert.setPositiveButton(txtButtonOk,  new DialogInterface.OnClickListener() 
			    	{ 
			    		public void onClick(DialogInterface dialog, int whichButton)
			    		{   
			    			// All three buttons share the same target and methodName, so the
			    			// callback cannot tell which button was pressed; with no target the
			    			// button only cancels the dialog.
			    			if(target != null)
			    				Delegator.buildRunnable(target, methodName); 
			    			else
			    				dialog.cancel();			    	            	
			    		}
			    	});
	    	}
			
			if(!txtButtonNeutral.equals(""))
		    {
		    	//Set button neutral
				alert.setNeutralButton(txtButtonNeutral,   new DialogInterface.OnClickListener() 
				{ 
					public void onClick(DialogInterface dialog, int whichButton) 
					{   
						if(target != null)
		    				Delegator.buildRunnable(target, methodName); 
		    			else
		    				dialog.cancel();	
					}
				});
		    }
				
			if(!txtButtonCancel.equals(""))
		    {
				//set Cancel button
				alert.setNegativeButton(txtButtonCancel,  new DialogInterface.OnClickListener() 
				{ 
					public void onClick(DialogInterface dialog, int whichButton) 
					{   
						if(target != null)
		    				Delegator.buildRunnable(target, methodName); 
		    			else
		    				dialog.cancel();	
					}
			    });
		    }
		    
		    alert.show();											
		}
		catch(Exception exc)
		{
			ExceptionManager.Publish(exc, getClass().getSimpleName(), "ShowMsg");
		}
		
	}
	
	//Displays personalized Toast
    public void ShowToast(String message,ToastType type)
    {
    	try
		{
    		LayoutInflater inflater = getLayoutInflater();
			// The layout is inflated with the custom root as parent, and the toast is built with
			// the application context taken from the Registry rather than this activity.
			View layout = inflater.inflate(R.layout.toast_layuot,(ViewGroup) findViewById(R.id.toast_layout_root));
		 
			TextView text = (TextView) layout.findViewById(R.id.toast_text);
			text.setText(message);
			
			ImageView icon = (ImageView) layout.findViewById(R.id.toast_icon);
			
			switch(type.getValue())
			{
				case 1:
					icon.setImageResource(R.drawable.succeed_toast);
					break;
				case 2:
					icon.setImageResource(R.drawable.warning_toast);
					break;
				case 3:
					icon.setImageResource(R.drawable.error_toast);
					break;
			}					
			
			Toast toast = new Toast(Registry.GetInstance().getApplicationContext());
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);			
			toast.setView(layout);
			toast.show();
		}
		catch(Exception exc)
		{
			ExceptionManager.Publish(exc, getClass().getSimpleName(), "ShowToast");
		}		
    }
    
    public void ToolbarColor(int color)
    {
    	// Only on Lollipop (API 21) and above; older versions leave the status bar unchanged.
    	// color is a colour resource id resolved through ContextCompat, not a colour value.
    	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
	    {
		    Window window = getWindow();		 
		    // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag:
		    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		    // Drawing the system bar background and clearing translucency are both needed for
		    // setStatusBarColor to take effect.
		    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		 
		    // finally change the color
		    window.setStatusBarColor(ContextCompat.getColor(this, color));
	    }
    }
    
    /**
     * The title is always the app name. A non-empty title is added after a space, so "Tracker"
     * with "Orders" shows "Tracker Orders". If the framework title view is not found, only the colour
     * is skipped. title must not be null.
     */
    public void ChangeActionBar(final int icon,final int background,final int color,String title,boolean displayItemMenuHome)
    {
		ActionBar actionBar = getActionBar();
		if(actionBar != null)
		{
			actionBar.setHomeButtonEnabled(displayItemMenuHome);
			
			Drawable bg = new ColorDrawable(Utilities.GetColor(this, background)); 			    
		    actionBar.setBackgroundDrawable(bg);
		    actionBar.setIcon(Utilities.GetDrawable(this, icon));
		    
		    actionBar.setTitle(title.length() > 0 ? getString(R.string.app_name) + " " + title : getString(R.string.app_name));
		    
		    // The title colour is set on the framework's own title TextView, looked up by name in
		    // the android package.
		    int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
			TextView abTitle = (TextView)findViewById(titleId);
			if(abTitle != null)
				abTitle.setTextColor(Utilities.GetColor(this, color));
		}
    }
    
    public void ChangeActionBar(final int icon,final int background,final int color,String title,boolean persistTitle,boolean displayItemMenuHome)
    {
		ActionBar actionBar = getActionBar();
		if(actionBar != null)
		{
			actionBar.setHomeButtonEnabled(displayItemMenuHome);
			
			Drawable bg = new ColorDrawable(Utilities.GetColor(this, background)); 			    
		    actionBar.setBackgroundDrawable(bg);
		    actionBar.setIcon(Utilities.GetDrawable(this, icon));
		    
		    // With persistTitle the app name and a space are always prefixed, so an empty title
		    // shows the app name with a trailing space; without it the title is shown as passed.
		    actionBar.setTitle(persistTitle ? getString(R.string.app_name) + " " + title : title);
		    
		    int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
			TextView abTitle = (TextView)findViewById(titleId);
			if(abTitle != null)
				abTitle.setTextColor(Utilities.GetColor(this, color));
		}
    }
	
	public void setListViewHeightBasedOnChildren(ListView listView) 
    {
		try
		{
		    ListAdapter listAdapter = listView.getAdapter(); 
		    if (listAdapter != null)
		    {
			    int totalHeight = listView.getPaddingTop()+listView.getPaddingBottom(); 
			    // measure(0, 0) gives the list an unconstrained width, which then caps each row's
			    // measurement.
			    listView.measure(0, 0);
			    
			    int totalWidth = listView.getMeasuredWidth();
			    for (int i = 0; i < listAdapter.getCount(); i++) 
			    {
			        View listItem = listAdapter.getView(i, null, listView);
			        if(listItem != null)
			        {
			        	// Only the first row gets explicit layout params of that width with
			        	// wrapped height; later rows are measured with whatever params the adapter
			        	// gave them.
			        	if(i==0)
				            listItem.setLayoutParams(new ViewGroup.LayoutParams(totalWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			        	listItem.measure(View.MeasureSpec.makeMeasureSpec(totalWidth, View.MeasureSpec.AT_MOST),
			        					 View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			            totalHeight += listItem.getMeasuredHeight();
			        }
			    }
	
			    ViewGroup.LayoutParams params = listView.getLayoutParams();
			    // Adds one divider per row plus a fixed 100 pixels; for 3 rows of 50, padding 10
			    // and 10, and divider 2 this gives 20+150+6+100 = 276.
			    params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount())) + 100;			    
			    listView.setLayoutParams(params);
		        listView.requestLayout();
		    }
		}
		catch(Exception exc){}
    }
}
