/*
 * Wires the start screen's form to the data layer. onCreate builds two autocomplete stop fields, a
 * transfer box and a search button, then starts a DataInitializer; its completion callback is the
 * only place that enables search. Stop fields are filled by typing or by results from
 * StopsListActivity and HistoryActivity, and onActivityResult routes both results by request code.
 * search() resolves both typed names to stops and hands them, with the transfer flag, to
 * FoundRoutesActivity. While the initializer is alive, pause and resume hide and reshow its
 * dialog.
 */
package ru.zendevia.android.Transport;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;

import ru.zendevia.android.Transport.data.AutoCompleteAdapter;
import ru.zendevia.android.Transport.data.BusStop;
import ru.zendevia.android.Transport.data.DataInitializer;
import ru.zendevia.android.Transport.data.DataProvider;
import ru.zendevia.android.Transport.data.HistoryRecord;
import ru.zendevia.android.Transport.data.ILoadCompleteHandler;

/**
 * The start screen: loads the data, then searches routes between the two stops it is given.
 */
public class MainActivity extends ActionBarActivity implements ILoadCompleteHandler
{
	/**
	 * Request codes for startActivityForResult. onActivityResult handles the history code on its
	 * own and treats any other code as a stop pick, sending everything but REQUEST_FROM_STOP to
	 * the destination field.
	 */
	private static final int REQUEST_FROM_STOP = 1;
	private static final int REQUEST_TO_STOP = 2;
	private static final int REQUEST_HISTORY = 3;
	/**
	 * Non-null only while loading runs; onCompleted clears it so that later pause and resume calls
	 * leave the finished initializer alone.
	 */
	private DataInitializer m_initializer;
	private AutoCompleteTextView m_fromView;
	private AutoCompleteTextView m_toView;
	private CheckBox m_transferBox;
	private Button m_searchButton;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		m_fromView = (AutoCompleteTextView)findViewById(R.id.fromStopText);
		m_fromView.setAdapter(new AutoCompleteAdapter(this, R.layout.stoplistitem));
		m_toView = (AutoCompleteTextView)findViewById(R.id.toStopText);
		m_toView.setAdapter(new AutoCompleteAdapter(this, R.layout.stoplistitem));
		m_transferBox = (CheckBox)findViewById(R.id.transferCheckBox);
		m_searchButton = (Button)findViewById(R.id.searchButton);
		// Stays off until onCompleted, so no search runs against data that has not finished
		// loading.
		m_searchButton.setEnabled(false);
		m_searchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				search();
			}
		});
		// One listener serves both stop buttons; the request code tells which field the stop fills.
		View.OnClickListener selectStop = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int request = v.getId() == R.id.fromStopButton ? REQUEST_FROM_STOP : REQUEST_TO_STOP;
				startActivityForResult(new Intent(MainActivity.this, StopsListActivity.class), request);
			}
		};
		findViewById(R.id.fromStopButton).setOnClickListener(selectStop);
		findViewById(R.id.toStopButton).setOnClickListener(selectStop);
		m_initializer = new DataInitializer(this);
		m_initializer.setOnComplete(this);
		// Completion reaches onCompleted because this activity is registered as the handler before
		// execute is called.
		m_initializer.execute();
	}

	@Override
	public void onCompleted()
	{
		m_initializer = null;
		m_searchButton.setEnabled(true);
	}

	private void search()
	{
		Intent intent = new Intent(this, FoundRoutesActivity.class);
		// Names are resolved when the button is clicked. A name with no matching stop gives a null
		// extra, which FoundRoutesActivity shows as not found, as the tests expect.
		intent.putExtra(FoundRoutesActivity.STOP_FROM_KEY, DataProvider.getStopByName(m_fromView.getText().toString()));
		intent.putExtra(FoundRoutesActivity.STOP_TO_KEY, DataProvider.getStopByName(m_toView.getText().toString()));
		intent.putExtra(FoundRoutesActivity.TRANSFER_KEY, m_transferBox.isChecked());
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker, or one that returned no intent, leaves the form unchanged.
		if (resultCode != RESULT_OK || data == null)
		{
			return;
		}
		if (requestCode == REQUEST_HISTORY)
		{
			HistoryRecord record = data.getParcelableExtra(HistoryActivity.RESULT_HISTORY_KEY);
			// Passing false to setText fills the field without filtering, so text that came from a
			// picker does not pop up a suggestion list.
			m_fromView.setText(record.getFromStop().getStopName(), false);
			m_toView.setText(record.getToStop().getStopName(), false);
			m_transferBox.setChecked(record.hasTransfer());
		}
		else
		{
			BusStop stop = data.getParcelableExtra(StopsListActivity.RESULT_STOP_KEY);
			(requestCode == REQUEST_FROM_STOP ? m_fromView : m_toView).setText(stop.getStopName(), false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.action_history)
		{
			startActivityForResult(new Intent(this, HistoryActivity.class), REQUEST_HISTORY);
			return true;
		}
		if (id == R.id.action_routes)
		{
			startActivity(new Intent(this, ShowRoutesListActivity.class));
			return true;
		}
		if (id == R.id.action_about)
		{
			startActivity(new Intent(this, ShowAboutActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		// The loading dialog is closed while the screen is away and shown again on return.
		if (m_initializer != null)
		{
			m_initializer.dismiss();
		}
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		if (m_initializer != null && m_initializer.isRunning())
		{
			m_initializer.show();
		}
		super.onResume();
	}
}
