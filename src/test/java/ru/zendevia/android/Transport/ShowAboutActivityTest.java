/*
 * Starts ShowAboutActivity under Robolectric and checks the full text of its version label, prefix
 * and version number together.
 */
package ru.zendevia.android.Transport;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowAboutActivityTest {

	@Test
	public void showsTheVersionFromTheManifest() {
		ShowAboutActivity activity = Robolectric.setupActivity(ShowAboutActivity.class);
		TextView version = (TextView) activity.findViewById(R.id.versionTextView);
		assertEquals("Версия: 0.3.12", version.getText().toString());
	}
}
