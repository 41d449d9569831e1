/*
 * Loads the stored search history on a background task while a progress dialog is shown, then
 * lists the entries. Tapping an entry returns that HistoryRecord to the caller under
 * RESULT_HISTORY_KEY with RESULT_OK and finishes the activity. m_task stays non-null until loading
 * ends, and show and dismiss use it with m_dialog so that pausing hides the dialog and resuming
 * brings it back only while loading continues.
 */
package ru.zendevia.android.Transport;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

import ru.zendevia.android.Transport.data.DataProvider;
import ru.zendevia.android.Transport.data.HistoryArrayAdapter;
import ru.zendevia.android.Transport.data.HistoryRecord;
import ru.zendevia.android.Transport.data.IArrayAdapterItemClickListener;

public class HistoryActivity extends ActionBarActivity
{
	
	public static final String RESULT_HISTORY_KEY = "history_result";
	private AsyncTask<Object, Object, Object> m_task;
	private ListView m_listView;
	private ProgressDialog m_dialog;
	/**
	 * Written by doInBackground on the worker thread, then read on the UI thread in onPostExecute
	 * and in the click handler.
	 */
	private List<HistoryRecord> m_history;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.historylayout);
		AdView adViewBannerTop = (AdView) findViewById(R.id.adView);
		AdRequest adRq = new AdRequest.Builder().build();
		adViewBannerTop.loadAd(adRq);
		m_listView = (ListView)findViewById(R.id.historyListView);

		m_task = new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				m_history = DataProvider.getHistory();
				return null;
			}
			
			@Override
            protected void onPreExecute ()
			{
				super.onPreExecute();
				// onPreExecute runs on the UI thread before doInBackground, so the dialog appears
				// before loading starts.
				show();
			}
			
			@Override
            protected void onPostExecute(Object result)
			{
				super.onPostExecute(result);
				
				// dismiss runs before m_task is cleared, because dismiss does nothing once m_task
				// is null.
				dismiss();
				m_task = null;		
				
				HistoryArrayAdapter adapter = new HistoryArrayAdapter(HistoryActivity.this, m_history);
				
				adapter.setClickListener(new IArrayAdapterItemClickListener() {
					@Override
					public void OnItemClick(int index) 
					{
						// The adapter was built on this same list, so the clicked index selects
						// the matching record.
						HistoryRecord result = m_history.get(index);
						final Intent returnIntent = new Intent();
						returnIntent.putExtra(RESULT_HISTORY_KEY,result);
						setResult(RESULT_OK,returnIntent);
						finish();
					}
				});
				
				m_listView.setAdapter(adapter);						
			}
		};
		m_task.execute(null, null, null);
	}

	@Override
	protected void onPause()
	{
		dismiss();
		super.onPause();
	}
	
	private void dismiss()
	{
		if(m_task != null && m_dialog != null)
		{
			m_dialog.dismiss();
			m_dialog = null;
		}
	}

	@Override
	protected void onResume()
	{
		if(m_task != null && m_task.getStatus() == AsyncTask.Status.RUNNING)
		{
			show();
		}
		super.onResume();
	}
	
	private void show()
	{
		// Only one dialog is created, so calls from both onPreExecute and onResume never stack two
		// of them.
		if(null == m_dialog)
		{
			m_dialog = ProgressDialog.show(this, "", "Список маршрутов");
		}
	}
}
