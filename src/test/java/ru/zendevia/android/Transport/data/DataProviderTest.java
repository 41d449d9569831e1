/*
 * Tests stop lookup by text, the checkpoint lookup's fallback between pointer keys, and history
 * storage. The history check writes records, resets the cached history, and reads it back from the
 * database to see the cap on stored rows.
 */
package ru.zendevia.android.Transport.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zendevia.android.Transport.TestData;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

	private final Context m_context = RuntimeEnvironment.getApplication();

	@Before
	public void load() throws Exception {
		TestData.load();
	}

	@Test
	public void emptyTextMatchesEveryStopAndAnUnknownNameNone() {
		// An empty filter returns all 12 stops, and a name matching no stop returns an empty list.
		assertEquals(12, DataProvider.getStopsFiltered("").size());
		assertEquals(0, DataProvider.getStopsFiltered("Нигде").size());
		// An exact name match ignores letter case, while a mere prefix of a name gives null.
		assertEquals(3, DataProvider.getStopByName("рЫНОК").getStopId());
		assertNull(DataProvider.getStopByName("Рын"));
	}

	@Test
	public void checkPointsFallBackToThePlainStopPairKeyOrNone() {
		CheckPoint[] points = DataProvider.getCheckPoints(m_context, RouteTest.pointer("8_0"), RouteTest.pointer("2_1"));
		assertEquals(1, points.length);
		assertEquals(47.24, points[0].getLong(), 1e-9);
		// When no checkpoints exist for a pair, the result is an empty array, not null.
		assertEquals(0, DataProvider.getCheckPoints(m_context, RouteTest.pointer("2_0"), RouteTest.pointer("9_0")).length);
		// the key with point indexes holds only for those points
		assertEquals(0, DataProvider.getCheckPoints(m_context, RouteTest.pointer("1_1"), RouteTest.pointer("8_0")).length);
	}

	@Test
	public void historyKeepsTheNewestFirstWithRisingIdsAndAtMostThirtyRows() throws Exception {
		// Writes 32 records dated 1 to 32 seconds; the destinations cycle through stops 2 to 12
		// and then 1, and even values of i set the transfer flag.
		for (int i = 1; i <= 32; i++)
			DataProvider.addHistory(m_context, new Date(i * 1000L), RouteTest.stop(1), RouteTest.stop(1 + i % 12), i % 2 == 0);
		// A search with no start stop leaves the head of the list unchanged, as the next asserts
		// show: record 32 dated 32000 is still first.
		DataProvider.addHistory(m_context, new Date(), null, RouteTest.stop(1), false);
		List<HistoryRecord> history = DataProvider.getHistory();
		assertEquals(32, history.get(0).getId());
		assertEquals(32000, history.get(0).getDateLong());

		// read back from the database, as after a restart
		TestData.reset();
		DataProvider.initHistory(m_context);
		history = DataProvider.getHistory();
		assertEquals(30, history.size());
		assertEquals(32, history.get(0).getId());
		// 30 rows remain, with ids 32 down to 3, so the two oldest records (ids 1 and 2) were
		// dropped.
		assertEquals(3, history.get(29).getId());
	}
}
