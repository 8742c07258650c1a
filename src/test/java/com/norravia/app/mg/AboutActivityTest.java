/*
 * Builds AboutActivity under Robolectric and checks its list: a Version header and row, then a
 * Contact header and row, with only the contact row enabled. Clicking the version row starts
 * nothing. Clicking the contact row starts an ACTION_SEND mail whose subject carries the version
 * and whose body carries the device maker, model and release.
 */
package com.norravia.app.mg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fentalix.manga.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void listsBothSectionsAndTheContactRowSendsTheFeedbackMail() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		ListView list = about.findViewById(R.id.listView);
		ListAdapter adapter = list.getAdapter();
		// Four rows: a header and an entry for each of the two sections, at positions 0 to 3.
		assertEquals(4, adapter.getCount());
		assertEquals("Version", ((TextView) adapter.getView(0, null, list)).getText().toString());
		View version = adapter.getView(1, null, list);
		assertEquals("Version 1.0.4", ((TextView) version.findViewById(R.id.txtAbtTitle)).getText().toString());
		// The version entry has no description, so its description text is GONE rather than empty.
		assertEquals(View.GONE, version.findViewById(R.id.txtAbtDescription).getVisibility());
		assertEquals("Contact", ((TextView) adapter.getView(2, null, list)).getText().toString());
		View contact = adapter.getView(3, null, list);
		assertEquals("Send feedback", ((TextView) contact.findViewById(R.id.txtAbtDescription)).getText().toString());
		assertFalse(adapter.isEnabled(0) || adapter.isEnabled(1) || adapter.isEnabled(2));
		assertTrue(adapter.isEnabled(3));

		list.performItemClick(version, 1, 1);
		// A click on a disabled row starts no Activity, so the queue of started Intents stays
		// empty.
		assertNull(shadowOf(about).getNextStartedActivity());
		list.performItemClick(contact, 3, 3);
		Intent mail = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "feedback@mangareader.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("[Version 1.0.4] Mobi Manga Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body joins the three build fields with dashes and ends with a newline.
		assertEquals(Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE + "\n",
				mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
