package ch.selrovio.android.engine.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import ch.calmetix.moskito.BFPlayer;
import ch.calmetix.moskito.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class BFSmsTest {

    private BFPlayer player;

    @Before
    public void launch() {
        player = UnityHost.launch();
    }

    @Test
    public void smsAppIsStartedAndAnyReturnCountsAsSent() throws Exception {
        UnityHost.installSmsApp(player);
        assertTrue(BFSms.canSendSMS());
        BFSms.sendSMS("+41790000000", "Join my game", "Game", "OnSms");
        IntentForResult started = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(BFPlayer.SMS_REQUEST_CODE, started.requestCode);
        assertEquals("+41790000000", started.intent.getStringExtra("address"));
        assertEquals("Join my game", started.intent.getStringExtra("sms_body"));
        assertNull(UnityHost.lastMessage());

        shadowOf(player).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Game.OnSms: SMS Send OK", UnityHost.lastMessage());
    }

    @Test
    public void withoutSmsAppNothingCanBeSent() {
        assertFalse(BFSms.canSendSMS());
        BFSms.sendSMS("+41790000000", "Join my game", "Game", "OnSms");
        assertEquals("Game.OnSms: SMS Send NOT POSSIBLE", UnityHost.lastMessage());
        assertNull(shadowOf(player).getNextStartedActivityForResult());
    }
}
