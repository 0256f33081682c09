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
     * @param sentAction
     *            callback when on sent
     * @param deliveredAction
     *            callback when on delivered
     */
    public static void sendSMS(String phoneNumber, String message, String sentAction, String deliveredAction) {
        ((BFPlayer) UnityPlayer.currentActivity ).sendSMS(phoneNumber, message,sentAction, deliveredAction);
    } 
    
    public static boolean canSendSMS() {
        return ((BFPlayer) UnityPlayer.currentActivity ).canSendSMS();
    }
    
}
