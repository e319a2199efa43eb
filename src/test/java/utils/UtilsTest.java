/*
 * Checks the Utils formatting helpers on fixed inputs. Server date strings are reformatted into
 * display patterns, and counts become a zero message or a singular or plural label. JSON phone
 * arrays are split into strings, and byte counts are scaled to whole units.
 */
package utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {
	/**
	 * Lower-case hh is a 12-hour field and there is no zone, so "09:30:00" reads as 9:30 in the
	 * morning.
	 */
	private static final String SERVER_DATE = "EEE, dd MMM yyyy hh:mm:ss";

	@Test
	public void reformatsServerDatesAndBlanksBadOnes() {
		assertEquals("Dec 13, 2026 09:30 AM", Utils.getFormatedDate("Sun, 13 Dec 2026 09:30:00", SERVER_DATE, "MMM dd, yyyy hh:mm a"));
		// A date not matching the pattern gives an empty string, while "false" and null give null.
		assertEquals("", Utils.getFormatedDate("2026-12-13 09:30", SERVER_DATE, "MMM dd, yyyy"));
		assertNull(Utils.getFormatedDate("false", SERVER_DATE, "MMM dd, yyyy"));
		assertNull(Utils.getFormatedDate(null, SERVER_DATE, "MMM dd, yyyy"));
	}

	@Test
	public void formatsCountsPhoneNumbersAndSizes() {
		assertEquals("Post a comment", Utils.getFormatedCountMessage(0, "Post a comment", " Comment", " Comments"));
		assertEquals("1 Comment", Utils.getFormatedCountMessage(1, "Post a comment", " Comment", " Comments"));
		assertEquals("3 Comments", Utils.getFormatedCountMessage(3, "Post a comment", " Comment", " Comments"));
		assertArrayEquals(new String[] {"022 555 0105", "022 555 0106"},
				Utils.getFormatedPhoneNumbers("[\"022 555 0105\",\"022 555 0106\"]"));
		// The literal "false" is treated like null and yields no array.
		assertNull(Utils.getFormatedPhoneNumbers("false"));
		assertNull(Utils.getFormatedPhoneNumbers(null));
		assertEquals("512 Bytes", Utils.getSize(512));
		// 2148 bytes give "2 KB": the 100-byte remainder is dropped, not rounded.
		assertEquals("2 KB", Utils.getSize(2 * 1024 + 100));
		assertEquals("3 MB", Utils.getSize(3L * 1024 * 1024 + 100));
	}
}
