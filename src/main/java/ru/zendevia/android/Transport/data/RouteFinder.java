/*
 * Runs a route search as an AsyncTask. onPreExecute shows a progress dialog, doInBackground stores
 * the result in m_result, and onPostExecute dismisses the dialog, closes the database through
 * DataProvider and hands m_result to the handler set by setOnComplete. Routes that reach the
 * destination directly become FoundRoute entries; when transfers are requested, routes without a
 * direct trip feed a pairwise transfer search.
 */
package ru.zendevia.android.Transport.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

public class RouteFinder extends AsyncTask<Object, Object, Object> {
	private BusStop m_from;
	private BusStop m_to;
	private FoundResult m_result;
	private boolean m_transfer;
	private Context m_context;
	private ISearchCompleteHandler m_completeHandler;
	private ProgressDialog m_dialog;

	public RouteFinder(Context context, BusStop from, BusStop to, boolean needTransfer) {
		m_context = context;
		m_from = from;
		m_to = to;
		m_transfer = needTransfer;
		m_result = new FoundResult();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		show();
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		m_result = foundRoutes(m_from, m_to);
		return null;
	}

	private FoundResult foundRoutes(BusStop from, BusStop to) {
		FoundResult result = new FoundResult();

		ArrayList<Route> routes = DataProvider.getRoutes(m_context);
		ArrayList<Route> nearestRoutesFrom = new ArrayList<Route>();
		ArrayList<Route> nearestRoutesTo = new ArrayList<Route>();

		for (int i = 0; i < routes.size(); i++) {
			Route route = routes.get(i);
			int count = route.stopsCount(from, to);
			// stopsCount is -1 or at least 1, so routes with a direct trip never enter the
			// transfer lists.
			if (count > 0) {
				result.addRoute(new FoundRoute(route, count));
			}

			if (m_transfer && count < 0) {
				if (route.hasStop(from))
					nearestRoutesFrom.add(route);
				if (route.hasStop(to))
					nearestRoutesTo.add(route);

			}
		}

		if (!m_transfer || nearestRoutesFrom.size() == 0 || nearestRoutesTo.size() == 0) 
			return result;
			
		
		for (int f=0; f<nearestRoutesFrom.size(); f++) {
			Route from1 = nearestRoutesFrom.get(f);
			for (int t=0; t<nearestRoutesTo.size(); t++) {
				Route to1 = nearestRoutesTo.get(t);
				// Identity check that stops a route from being paired with itself; a route in both
				// lists can be paired with another in both orders.
				if (from1 != to1) {
					result.addAllTransfers(from1.getTransfers(to1, from, to));
				}
			}

		}
			
		return result;
	}

	@Override
	protected void onPostExecute(Object ret) {
		super.onPostExecute(ret);

		dismiss();
		
		if (m_completeHandler != null) {
			m_completeHandler.onCompleted(m_result);
		}

	}

	public void setOnComplete(ISearchCompleteHandler handler) {
		m_completeHandler = handler;
	}

	/**
	 * The dialog is nulled so a second call skips it, but the database is closed on every call.
	 */
	public void dismiss() {
		if (m_dialog != null) {
			m_dialog.dismiss();
			m_dialog = null;
		}
		
		DataProvider.closeDb();
	}
	
	public boolean isRunning() {
		return getStatus() == Status.RUNNING;
	}

	public void show() {
		if (m_dialog != null)
			return;
		
		m_dialog = ProgressDialog.show(m_context, "Поиск", "Поиск маршрутов");
	}
	


}
