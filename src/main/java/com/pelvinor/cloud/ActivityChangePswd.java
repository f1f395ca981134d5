/*
 * Screen for changing a password. It is opened with the old password, user id and project id as
 * extras, pre-fills the old-password field, and submits the three field values from the send
 * button or the keyboard's Done action. A static AsyncTask that holds only a weak reference to the
 * activity shows the progress bar and calls CloudApi.changePassword off the main thread. On
 * success it opens ActivityMain with the same user and project ids and finishes; otherwise the
 * response shows its own alert. The back key does nothing on this screen.
 */
package com.pelvinor.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvinor.cloud.utilities.CloudApi;
import com.pelvinor.cloud.utilities.response.test.PswdResponse;

import java.lang.ref.WeakReference;

public class ActivityChangePswd extends Activity {

    private Button sendButton;
    private EditText oldPswdInput, newPswdInput, confirmPswdInput;
    private ProgressBar progressBar;
    private String oldPswd, userId, projectId;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.changepswd);
    	Bundle extras = getIntent().getExtras();
    	// Without extras, oldPswd, userId and projectId stay null: the old-password field starts
    	// empty and null ids are forwarded to ActivityMain.
    	if(extras != null){
    		oldPswd = extras.getString("pswd");
    		userId = extras.getString("user_id");
    		projectId = extras.getString("project_id");
    	}
    	// initViews must run after the extras are read, because it pre-fills oldPswd, and before
    	// setListeners, which attaches listeners to the views it looks up.
    	initViews();
    	setListeners();
    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	// Returning true consumes the back key, so pressing back does not finish this screen.
    	if (keyCode == KeyEvent.KEYCODE_BACK){
    		return true;
    	}else return super.onKeyDown(keyCode, event);
    }    
    
    
    private String getNewPswd(){
    	return newPswdInput.getText().toString();
    }
    
    
    private String getConfirmPswd(){
    	return confirmPswdInput.getText().toString();
    }
    
    
    private String getOldPswdText() {
        return oldPswdInput.getText().toString();
    }
    
    
    private void hideKeyboard(){
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	if(imm != null){
    		imm.hideSoftInputFromWindow(oldPswdInput.getWindowToken(), 0);
    		imm.hideSoftInputFromWindow(newPswdInput.getWindowToken(), 0);
    		imm.hideSoftInputFromWindow(confirmPswdInput.getWindowToken(), 0);
    	}
    }
    
    
    private void initViews(){
    	sendButton = (Button) findViewById(R.id.send);
    	oldPswdInput = (EditText) findViewById(R.id.old_pswd);
    	newPswdInput = (EditText) findViewById(R.id.new_pswd);
    	confirmPswdInput = (EditText) findViewById(R.id.new_pswd_firm);
    	progressBar = (ProgressBar) findViewById(R.id.progressbar);
    	// The field stays editable, and its current text, not oldPswd, is what gets sent.
    	oldPswdInput.setText(oldPswd);
    }
    
    
    private void setListeners(){
    	sendButton.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
            	submitChange();
            }
        });
    	
    	confirmPswdInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {        
    		@Override
    		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    			// Only the Done action submits; other actions return false so their default
    			// handling still happens.
    			if (actionId == EditorInfo.IME_ACTION_DONE) {
    				submitChange();
    				return true;
    			}
    			return false;
    		}
    	});
    }
    
    
    private void submitChange(){
    	hideKeyboard();
    	// Each submission starts a new task, so repeated taps start separate requests.
    	new ChangePswdTask(this).execute();
    }
    
    
    /**
     * Static with a WeakReference so a pending request does not keep the activity reachable; each
     * callback checks for a cleared reference and returns early.
     */
    private static class ChangePswdTask extends AsyncTask<Integer, Integer, PswdResponse>{
    	private final WeakReference<ActivityChangePswd> activityRef;
    	
    	ChangePswdTask(ActivityChangePswd activity){
    		activityRef = new WeakReference<ActivityChangePswd>(activity);
    	}
    	
    	
    	@Override
		protected PswdResponse doInBackground(Integer... params) {
			// Returning null here makes onPostExecute return without navigating or alerting.
			if(activityRef.get() == null) 
				return null;
			
    		// Nothing here compares the new and confirmation values; all three strings go to
    		// CloudApi.changePassword as typed.
    		return CloudApi.changePassword(activityRef.get().getOldPswdText(),
    										activityRef.get().getNewPswd(),
    										activityRef.get().getConfirmPswd());
		}
    	
    	@Override
		protected void onPreExecute() {
			if(activityRef.get() == null) 
				return;
			
			activityRef.get().progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(PswdResponse response) {			
			ActivityChangePswd activity = activityRef.get();
			if (activity == null)
				return;
			
			// Hidden before the null check so a failed request never leaves the progress bar
			// showing.
			activity.progressBar.setVisibility(View.GONE);
			if (response == null)
				return;
			
			// On success the ids from the launching intent are passed on to ActivityMain, and this
			// screen is finished so it does not stay in the back stack.
			if (response.isChangedPswd()) {
				Intent intent = new Intent(activity, ActivityMain.class);
				intent.putExtra("user_id", activity.userId);
				intent.putExtra("project_id", activity.projectId);
				activity.startActivity(intent);
				activity.finish();
				
			} else 
				response.alert(activity);
		}
    }
}
