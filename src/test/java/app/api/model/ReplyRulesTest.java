package app.api.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.Rule;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.AppConfig;
import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.dto.MediaReference;
import com.telriria.trackingservice.dto.UserMessage;
import com.telriria.trackingservice.service.FreshProcess;

/** How replies and the DTOs the server exchanges read and write their JSON. */
@RunWith(RobolectricTestRunner.class)
public class ReplyRulesTest {
	@Rule
	public final FreshProcess fresh = new FreshProcess();

	@Test
	public void resultCodeDecidesOkAndTheErrorText() throws Exception {
		AppConfig.init(RuntimeEnvironment.getApplication());
		GeneralResponse ok = new GeneralResponse().fromJson(new JSONObject("{resultCode:'ok',loggedIn:true}"));
		assertTrue(ok.isOk());
		assertTrue(ok.isLoggedIn());
		GeneralResponse refused = new GeneralResponse().fromJson(new JSONObject("{resultCode:'invalid_username_or_password',error:'no'}"));
		assertFalse(refused.isOk());
		assertEquals("no", refused.errorMessage);
		assertEquals(AppConfig.appContext.getString(R.string.invalid_username_or_password), refused.getTranslationString());
		GeneralResponse unknown = new GeneralResponse().fromJson(new JSONObject("{resultCode:'no_such_code'}"));
		assertEquals(R.string.general_error, unknown.getTranslationResource());
	}

	@Test
	public void mediaReferenceKeepsItsFieldsThroughJson() throws Exception {
		MediaReference ref = new MediaReference();
		ref.telririaId = "addfriend";
		ref.url = "http://127.0.0.1/help.mp4";
		ref.mimetype = "video/mp4";
		MediaReference back = MediaReference.fromJSON(ref.toJSON().toString());
		assertEquals("addfriend", back.telririaId);
		assertEquals("http://127.0.0.1/help.mp4", back.url);
		assertEquals("video/mp4", back.mimetype);
	}

	@Test
	public void userMessageKeepsItsFieldsThroughJson() {
		UserMessage msg = new UserMessage();
		msg.username = "anna";
		msg.userId = 7;
		msg.message = "hi";
		msg.clientTime = new java.util.Date(1000);
		msg.serverTime = new java.util.Date(2000);
		UserMessage back = UserMessage.fromJSON(msg.toJSON(), UserMessage.MessageStatus.values()[0]);
		assertEquals("anna", back.username);
		assertEquals(7, back.userId);
		assertEquals("hi", back.message);
		assertEquals(2000, back.serverTime.getTime());
	}
}
