/*
 * Hosts the Unity player and passes results from activities it launches back into the game.
 * Facebook results go to the shared Facebook instance, and SMS composer returns are reported to a
 * Unity object. sendSMS stores the Unity target in fields that onActivityResult later reads.
 */
package ch.calmetix.moskito;

import java.util.List;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import ch.selrovio.android.engine.social.BFFacebook;

import com.facebook.android.Facebook;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class BFPlayer extends UnityPlayerActivity 
{
	/**
	 * Request codes tell onActivityResult which launched activity has returned, so each must be
	 * distinct.
	 */
	public static final int FACEBOOK_REQUEST_CODE = 133778;
	public static final int SMS_REQUEST_CODE = 133780;
	public static final int EMAIL_REQUEST_CODE = 133779;

	/**
	 * Passed as the message argument to the Unity callback method.
	 */
	public static final String SMS_CANCEL = "SMS Send CANCEL";
	public static final String SMS_OK = "SMS Send OK";
	public static final String SMS_FAILED = "SMS Send FAILED";
	public static final String SMS_NOT_POSSIBLE = "SMS Send NOT POSSIBLE"; 

	/**
	 * Stays null until the first SMS is actually launched, so SMS results before that send no
	 * message.
	 */
	private String smsCallbackObj = null;
	private String smsCallbackFunction = null;

	protected void onStart()
	{
		super.onStart();
	}

	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);	
		switch(requestCode)
		{
		case FACEBOOK_REQUEST_CODE:
		{			
			Facebook facebook = BFFacebook.getFacebookInstance();
			if(facebook != null)
			{					
				facebook.authorizeCallback(requestCode, resultCode, data);
			}
			break;
		}
		case SMS_REQUEST_CODE:
			{
				// The SMS app's result code is not reliable, so any return counts as sent
				Log.i("test", "callbackResult: " + resultCode);
				if(smsCallbackObj != null)
				{
					UnityPlayer.UnitySendMessage(smsCallbackObj, smsCallbackFunction, SMS_OK); 
				}
				break;
			}
		// Email results are matched but trigger no callback.
		case EMAIL_REQUEST_CODE:
		{
			break;
		}	
		}
	}

	public void sendSMS(String targetNum, String smsBody, final String callbackObj, final String callbackFunction)
	{
		// Check if SMS functionality is available
		if(canSendSMS()){
			smsCallbackObj = callbackObj;
			smsCallbackFunction = callbackFunction;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.putExtra("address", targetNum);
			intent.putExtra("sms_body", smsBody);
			intent.setType("vnd.android-dir/mms-sms");
			startActivityForResult(intent, SMS_REQUEST_CODE);
		}
		else{
			// With no SMS app, the caller is answered at once and the stored callback fields stay
			// unchanged.
			UnityPlayer.UnitySendMessage(callbackObj, callbackFunction, SMS_NOT_POSSIBLE);
		}
	}

	public boolean canSendSMS()
	{
	    PackageManager manager = this.getPackageManager();
	    Uri number = Uri.parse("sms:");
		Intent test = new Intent(Intent.ACTION_VIEW,number);
		test.putExtra("sms_body", "");
		test.setType("vnd.android-dir/mms-sms");
	    @SuppressWarnings("deprecation")
	    List<ResolveInfo> list = manager.queryIntentActivities(test, PackageManager.MATCH_DEFAULT_ONLY);
	    // Any matching activity counts, so one installed SMS app gives true and an empty list
	    // gives false.
	    return list.size() > 0;
	}
}
