/*
 * Drives the SMS offer dialog by calling World.requestSms and pressing soft keys, then reads World
 * fields after each key to check dialogState and the unlock flags. Each test sets SmsSender.paid
 * itself, and the paid test sets it back to false in a finally block so that later tests get the
 * unpaid answer.
 */
package legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The SMS offer dialog: the billing stand-in answers unpaid unless the test itself sets it paid.
public class PurchaseTest {
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	@BeforeClass
	public static void boot() throws Exception {
		Game.start();
	}

	@Test
	public void unpaidOfferFailsAndCancelCloses() throws Exception {
		// Set explicitly so the result does not depend on which test in this class ran first.
		Game.set("app.sms.SmsSender", "paid", Boolean.FALSE);
		Game.call(null, "World", "requestSms", 3, 1);
		assertEquals(Boolean.TRUE, Game.get("World", "choiceMade"));
		// State 0 is the offer on screen before any key; after left soft, 2 means the sending
		// failed.
		assertEquals(0, Game.getInt("World", "dialogState"));
		Game.key(LEFT_SOFT);
		assertEquals(2, Game.getInt("World", "dialogState"));
		assertEquals(Boolean.FALSE, Game.get("World", "pay2Q"));
		// retry fails again, cancel closes the offer and the feature stays locked
		Game.key(LEFT_SOFT);
		assertEquals(2, Game.getInt("World", "dialogState"));
		Game.key(RIGHT_SOFT);
		assertEquals(Boolean.FALSE, Game.get("World", "choiceMade"));
		assertEquals(Boolean.FALSE, Game.get("World", "pay2Q"));
	}

	@Test
	public void paidOfferGrantsAndSavesItsFlag() throws Exception {
		Game.set("app.sms.SmsSender", "paid", Boolean.TRUE);
		try {
			Game.call(null, "World", "requestSms", 4, 1);
			Game.key(LEFT_SOFT);
			// State 1 means the messages went out; the next left soft closes the dialog and grants
			// payTag.
			assertEquals(1, Game.getInt("World", "dialogState"));
			Game.key(LEFT_SOFT);
			assertFalse(((Boolean) Game.get("World", "choiceMade")).booleanValue());
			assertTrue(((Boolean) Game.get("World", "payTag")).booleanValue());
			// Clearing payTag in memory and reloading the flags stored under xiyou shows the grant
			// was saved as well as set.
			Game.set("World", "payTag", Boolean.FALSE);
			Game.call(null, "ResourceLoader", "loadFlags", "xiyou");
			assertTrue(((Boolean) Game.get("World", "payTag")).booleanValue());
		} finally {
			Game.set("app.sms.SmsSender", "paid", Boolean.FALSE);
		}
	}
}
