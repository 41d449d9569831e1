/*
 * Robolectric tests that drive MainActivity as a user would. Each test resets TestData, starts the
 * screen and waits for loading to enable the search button. It then types text, clicks buttons and
 * menu items, and feeds picker screens' results back through the shadow's receiveResult. The
 * static helpers start and click are package-visible, so other tests can start a screen from a
 * recorded intent and pick a list row.
 */
package ru.zendevia.android.Transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ru.zendevia.android.Transport.data.BusStop;
import ru.zendevia.android.Transport.data.DataProvider;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity m_main;

	@Before
	public void startFresh() throws Exception {
		// Resetting before the activity starts leaves the loading to the activity's own
		// DataInitializer, which is what these tests exercise.
		TestData.reset();
		m_main = Robolectric.setupActivity(MainActivity.class);
	}

	private void awaitLoaded() throws InterruptedException {
		// MainActivity enables the button only in onCompleted, so this waits for the whole load.
		TestData.await(() -> m_main.findViewById(R.id.searchButton).isEnabled());
	}

	private AutoCompleteTextView field(int id) {
		return (AutoCompleteTextView) m_main.findViewById(id);
	}

	/** Starts the screen the main screen asked for, as the system would, and waits for its list. */
	static <T extends Activity> T start(Class<T> type, Intent intent, int listId) throws InterruptedException {
		final T activity = Robolectric.buildActivity(type, intent).setup().get();
		// Lists fill in the background, so a non-null adapter is the sign the screen is ready.
		TestData.await(() -> ((ListView) activity.findViewById(listId)).getAdapter() != null);
		return activity;
	}

	static void click(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		// Uses performItemClick with a view built by the adapter, so the screen's item-click
		// listener runs as it would for a real tap.
		list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
	}

	@Test
	public void startsLoadsDataAndEnablesSearch() throws Exception {
		awaitLoaded();
		// Loading must fill DataProvider with the test data's stops and route types.
		assertEquals(12, DataProvider.getStops().size());
		assertEquals("Троллейбус", DataProvider.getRouteType(3).getName());
	}

	@Test
	public void typingPartOfANameInAnyCaseOffersTheStopsThatContainIt() throws Exception {
		awaitLoaded();
		final AutoCompleteTextView from = field(R.id.fromStopText);
		// Upper-case input still matches: the three stops whose names contain those letters in any
		// case are offered, in the order the adapter keeps.
		from.setText("ТЕ");
		TestData.await(() -> from.getAdapter().getCount() > 0);
		assertEquals(3, from.getAdapter().getCount());
		assertEquals("Библиотека", ((BusStop) from.getAdapter().getItem(0)).getStopName());
		assertEquals("Университет", ((BusStop) from.getAdapter().getItem(2)).getStopName());
	}

	@Test
	public void aStopPickedFromTheListFillsTheFieldItWasOpenedFor() throws Exception {
		awaitLoaded();
		m_main.findViewById(R.id.toStopButton).performClick();
		// The to button starts StopsListActivity under REQUEST_TO_STOP. Picking row 1 finishes
		// that screen, and passing its result back fills only the destination field.
		ShadowActivity.IntentForResult request = shadowOf(m_main).getNextStartedActivityForResult();
		StopsListActivity stops = start(StopsListActivity.class, request.intent, R.id.stopsListView);
		click((ListView) stops.findViewById(R.id.stopsListView), 1);
		assertTrue(stops.isFinishing());
		shadowOf(m_main).receiveResult(request.intent, shadowOf(stops).getResultCode(), shadowOf(stops).getResultIntent());
		assertEquals("Больница", field(R.id.toStopText).getText().toString());
		assertEquals("", field(R.id.fromStopText).getText().toString());
	}

	@Test
	public void searchStartsFoundRoutesWithBothStopsAndTheTransferFlag() throws Exception {
		awaitLoaded();
		// Lower-case "вокзал" still resolves to stop 1. A name with no stop gives a null
		// STOP_TO_KEY extra, and the checked box arrives as true.
		field(R.id.fromStopText).setText("вокзал");
		field(R.id.toStopText).setText("Нигде");
		((CheckBox) m_main.findViewById(R.id.transferCheckBox)).setChecked(true);
		m_main.findViewById(R.id.searchButton).performClick();
		Intent intent = shadowOf(m_main).getNextStartedActivity();
		assertEquals(FoundRoutesActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, ((BusStop) intent.getParcelableExtra(FoundRoutesActivity.STOP_FROM_KEY)).getStopId());
		assertNull(intent.getParcelableExtra(FoundRoutesActivity.STOP_TO_KEY));
		assertTrue(intent.getBooleanExtra(FoundRoutesActivity.TRANSFER_KEY, false));
	}

	@Test
	public void historyListsSearchesNewestFirstAndAPickFillsTheForm() throws Exception {
		awaitLoaded();
		// Two searches a second apart; the later one, stop 3 to stop 7 with a change, must be
		// listed first.
		DataProvider.addHistory(m_main, new Date(1000), DataProvider.getStopById(1), DataProvider.getStopById(5), false);
		DataProvider.addHistory(m_main, new Date(2000), DataProvider.getStopById(3), DataProvider.getStopById(7), true);
		// as after a restart: the history is read back from its database
		TestData.reset();
		DataProvider.initHistory(RuntimeEnvironment.getApplication());

		shadowOf(m_main).clickMenuItem(R.id.action_history);
		ShadowActivity.IntentForResult request = shadowOf(m_main).getNextStartedActivityForResult();
		HistoryActivity history = start(HistoryActivity.class, request.intent, R.id.historyListView);
		ListView list = (ListView) history.findViewById(R.id.historyListView);
		assertEquals(2, list.getAdapter().getCount());
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("Рынок", ((TextView) row.findViewById(R.id.fromStopNameText)).getText().toString());
		assertEquals("Стадион", ((TextView) row.findViewById(R.id.toStopNameText)).getText().toString());
		assertEquals("С пересадкой", ((TextView) row.findViewById(R.id.hasTransferText)).getText().toString());
		// Both timestamps lie within seconds of the epoch, so the row's date text is expected to
		// end with that day.
		assertTrue(((TextView) row.findViewById(R.id.historyEntryDate)).getText().toString().endsWith("01.01.1970"));
		row = list.getAdapter().getView(1, null, list);
		assertEquals("Без пересадки", ((TextView) row.findViewById(R.id.hasTransferText)).getText().toString());

		// Clicking the row view itself, not performing an item click, is enough for
		// HistoryActivity to set its result. Fed back under REQUEST_HISTORY, that result refills
		// both fields and checks the transfer box.
		list.getAdapter().getView(0, null, list).performClick();
		shadowOf(m_main).receiveResult(request.intent, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
		assertEquals("Рынок", field(R.id.fromStopText).getText().toString());
		assertEquals("Стадион", field(R.id.toStopText).getText().toString());
		assertTrue(((CheckBox) m_main.findViewById(R.id.transferCheckBox)).isChecked());
	}
}
