package ch.selrovio.android.engine.social;

import ch.calmetix.moskito.BFPlayer;

import com.unity3d.player.UnityPlayer;

/**
 * These static forwarders require the current Unity activity to be a BFPlayer; otherwise the cast
 * throws ClassCastException.
 */
public class BFSms {

    /**
     * Send sms message to gsm device.
     * 
     * @param phoneNumber
     *            the phonenumber which will receive the sms.
     * @param message
     *            body of the sms
     * @param callbackObject
     *            the callback to the unity gameobject
     * @param callbackMethod
     *            the callback to the unity gameobject method
     */
    public static void sendSMS(String phoneNumber, String message, String callbackObject, String callbackMethod) {
        ((BFPlayer) UnityPlayer.currentActivity ).sendSMS(phoneNumber, message,callbackObject, callbackMethod);
    } 
    
    public static boolean canSendSMS() {
        return ((BFPlayer) UnityPlayer.currentActivity ).canSendSMS();
    }
    
}
