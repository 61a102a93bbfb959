/*
 * Login screen that checks the username and password fields are not empty, then starts a LoginTask
 * against the loginUrl resource and waits for its loginTaskComplete callback. While the task runs,
 * the login button is disabled and hidden and the progress bar is shown; on failure the callback
 * restores them and shows any error text, and on success it calls setTabs(true) on MainActivity.
 * The login button and the password field's done, search or Enter action all lead to login(). The
 * tracker is set at the end of onCreateView, so the signup handler and onPageSelected need the
 * view to exist first.
 */
package com.lorrolor.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class LoginFragment extends Fragment implements LoginTask.LoginTaskDelegate {

	private Tracker myTracker;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.login, container, false);
		
		// If mainLayout exists
		final LinearLayout mainLayout = (LinearLayout)v.findViewById(R.id.mainLayout);
		if (mainLayout != null) {
		
			// On mainLayout touch
			mainLayout.setOnTouchListener(new View.OnTouchListener() {
			
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					// Hide soft keyboard
					InputMethodManager keyboard = (InputMethodManager)v.getContext().getSystemService(MainActivity.INPUT_METHOD_SERVICE);
					keyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);
					
					// Give mainLayout focus
					mainLayout.requestFocus();
				
					return false;
				}
			
			});
		
		}
		
		// If btnSignup exists
		Button btnSignup = (Button)v.findViewById(R.id.btnSignup);
		if (btnSignup != null) {
		
			// On btnSignup click
			btnSignup.setOnClickListener(new View.OnClickListener() {
							
				@Override
				public void onClick(View v) {
					
					// The signup link opens outside the app, and the same link is sent as the
					// analytics event label.
					String signupLink = getResources().getString(R.string.loginSignupLink);
					
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(signupLink));
					startActivity(browserIntent);
					
					// Report event
					myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Signup").setLabel(signupLink).build());
				}
			
			});
		
		}
		
		// If btnLogin exists
		Button btnLogin = (Button)v.findViewById(R.id.btnLogin);
		if (btnLogin != null) {
		
			// On btnLogin click
			btnLogin.setOnClickListener(new View.OnClickListener() {
							
				@Override
				public void onClick(View v) {
					login();
				}
			
			});
		
		}
		
		EditText txtPassword = (EditText)v.findViewById(R.id.txtPassword);

		// On txtPassword key pressed
		txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				
				// Acts on the IME done or search action, or on a hardware Enter key-down; keyEvent
				// is null for IME actions, hence the null check before reading it. Returning true
				// marks the action as handled.
				if (actionId == EditorInfo.IME_ACTION_SEARCH ||
					actionId == EditorInfo.IME_ACTION_DONE ||
					keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					
					// Login
					login();
					
					return true;
					
				}
				
				return false;
			
			}
		
		});

		// Get the tracker object
		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		myTracker = application.getDefaultTracker();

		return v;
		
	}
	
	public void onPageSelected() {
		Log.i(getClass().getSimpleName(),  "onPageSelected: " + getClass().getCanonicalName());

		// With no view, keyboard and focus handling are skipped but the analytics hits are still
		// sent.
		if (this.getView() != null) {
			
			// Hide soft keyboard
			InputMethodManager keyboard = (InputMethodManager)getActivity().getSystemService(MainActivity.INPUT_METHOD_SERVICE);
			keyboard.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
		
			LinearLayout mainLayout = (LinearLayout)this.getView().findViewById(R.id.mainLayout);
			mainLayout.requestFocus();
			
		}
		
		// Report view to analytics
		myTracker.setScreenName(getResources().getString(R.string.app_name));
		// Each selection sends one screen view and one "Login" event.
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// Report event to analytics
		myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Login").setLabel(null).build());
		
	}
	
	public void onPageUnselected() {
		Log.i(getClass().getSimpleName(), "onPageUnselected: " + getClass().getCanonicalName());

		// Uses getView() with no null check, so this must only be called while the fragment's view
		// exists.
		EditText txtUsername = (EditText)this.getView().findViewById(R.id.txtUsername);
		InputMethodManager keyboard = (InputMethodManager)getActivity().getSystemService(MainActivity.INPUT_METHOD_SERVICE);
		keyboard.hideSoftInputFromWindow(txtUsername.getWindowToken(), 0);
		
	}
	
	/**
	 * Checks username first, then password; a field counts as empty only when it has no
	 * characters, so spaces pass. Each failed check shows an alert whose Ok button moves focus
	 * back to that field.
	 */
	private void login() {
		 
		// If txtUsername exists
		final EditText txtUsername = (EditText)getView().findViewById(R.id.txtUsername);
		if (txtUsername != null && txtUsername.getText() != null &&
				!txtUsername.getText().toString().equalsIgnoreCase("")) {
	
			// If txtPassword exists
			final EditText txtPassword = (EditText)getView().findViewById(R.id.txtPassword);
			if (txtPassword != null && txtPassword.getText() != null &&
					!txtPassword.getText().toString().equalsIgnoreCase("")) {

				// Hide soft keyboard
				InputMethodManager keyboard = (InputMethodManager)getActivity().getSystemService(MainActivity.INPUT_METHOD_SERVICE);
				keyboard.hideSoftInputFromWindow(txtPassword.getWindowToken(), 0);
			
				// Hide button
				Button btnLogin = (Button)getView().findViewById(R.id.btnLogin);
				// Disabled and hidden so another tap cannot start a second LoginTask while one
				// runs; only the failure path of loginTaskComplete brings it back.
				btnLogin.setEnabled(false);
				btnLogin.setVisibility(View.INVISIBLE);
				
				// Display progress maybe
				ProgressBar progressLogin = (ProgressBar)getView().findViewById(R.id.progressLogin);
				if (progressLogin != null) {
					progressLogin.setVisibility(View.VISIBLE);
				}
				
				//Authenticate in background
				new LoginTask(getActivity(), this, txtUsername.getText().toString(), txtPassword.getText().toString())
					.execute(new String[] { getActivity().getResources().getString(R.string.loginUrl) });
			
			} else {
			
				AlertDialog.Builder builder;
				
				// Build alert based on api level supported									
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
				} else {
					builder = new AlertDialog.Builder(getActivity());
				}
			 			    
				// Show alert
				builder.setTitle("")
			        .setMessage("Please enter your Password")
			        .setPositiveButton("Ok", new DialogInterface.OnClickListener() { 	
			    	    public void onClick(DialogInterface dialog, int which) { 			    	    	
							// Set focus on txtPassword
			    	        if (txtPassword != null) {        						
			        			txtPassword.requestFocus();		
			        		}		        		 			    	    	
			    	    }
			    					    	
			    	})
			        
			        .show();
		        
			}
			
		} else {
			
			AlertDialog.Builder builder;
			
			// Build alert based on api level supported									
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
			} else {
				builder = new AlertDialog.Builder(getActivity());
			}
		 			    
			// Show alert
			builder.setTitle("")
		        .setMessage("Please enter a valid Username")
		        .setPositiveButton("Ok", new DialogInterface.OnClickListener() { 	
		    	    public void onClick(DialogInterface dialog, int which) { 			    	    	
						// Set focus on txtUsername
		    	        if (txtUsername != null) {        						
		        			txtUsername.requestFocus();		
		        		}		        		 			    	    	
		    	    }
		    					    	
		    	})
		        
		        .show();
	        
		}
         
	}

	@Override
	public void loginTaskComplete(Boolean b, String sErr) {
		Log.i(getClass().getSimpleName(), "loginTaskCompleted: " + b);

		if (b) {
			
			((MainActivity)getActivity()).setTabs(true);
			
		} else {
			
			// A null or empty error shows no alert, but the button and progress bar are still
			// restored below.
			if (sErr != null && !sErr.equalsIgnoreCase("")) {
				
				// If txtUsername exists
				final EditText txtUsername = (EditText)getView().findViewById(R.id.txtUsername);
					
				AlertDialog.Builder builder;
				
				// Build alert based on api level supported									
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
				} else {
					builder = new AlertDialog.Builder(getActivity());
				}
			 			    
				// Show alert
				builder.setTitle("")
			        .setMessage(sErr)
			        
			        // On click Ok
			        .setPositiveButton("Ok", new DialogInterface.OnClickListener() { 	
			    	    // Ok returns focus to the username field and asks for the soft keyboard so
			    	    // the user can retry at once.
			    	    public void onClick(DialogInterface dialog, int which) {  	    				    		
	    	            	
				    	    // Set focus on txtUsername
				    	    if (txtUsername != null) {
				    	    	txtUsername.requestFocus();
				    	    	
				    	    	// Show keyboard
				    	        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(MainActivity.INPUT_METHOD_SERVICE);
				    	        imm.showSoftInput(txtUsername, InputMethodManager.SHOW_IMPLICIT);
				    	    }
			    		
			    	    }
			    					    	
			    	})
			        
			        .show();

			}
									
			Button btnLogin = (Button)getView().findViewById(R.id.btnLogin);
			// The progress bar is reset only when the login button is found.
			if (btnLogin != null) {
				btnLogin.setEnabled(true);
				btnLogin.setVisibility(View.VISIBLE);
				
				// Hide progress maybe
				ProgressBar progressLogin = (ProgressBar)getView().findViewById(R.id.progressLogin);
				if (progressLogin != null) {
					progressLogin.setVisibility(View.INVISIBLE);
				}
			}
			
		}
		
	}

}
