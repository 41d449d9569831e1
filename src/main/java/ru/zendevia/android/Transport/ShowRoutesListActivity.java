/*
 * Loads all routes on a background task while a progress dialog is shown, then shows them in a
 * grid split across three action bar tabs. Each tab position 0–2 keeps the routes whose type
 * DataProvider returns for id position + 1. The task also fills m_skip so a tapped grid index maps
 * back into the shared m_routes list. Tapping a route opens ShowRouteStopsActivity with it as the
 * "route" extra.
 */
package ru.zendevia.android.Transport;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.widget.GridView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import ru.zendevia.android.Transport.data.DataProvider;
import ru.zendevia.android.Transport.data.IArrayAdapterItemClickListener;
import ru.zendevia.android.Transport.data.Route;
import ru.zendevia.android.Transport.data.RouteType;
import ru.zendevia.android.Transport.data.RoutesArrayAdapter;

public class ShowRoutesListActivity extends ActionBarActivity implements ActionBar.TabListener {

    private GridView m_gridView;

    private List<Route> m_routes;
    private ProgressDialog m_dialog;
    /**
     * Set to null once loading ends; dismiss and onResume test it to tell whether loading is still
     * in progress.
     */
    private AsyncTask<Object, Object, Object> m_task;
    private int[] m_skip = new int[3];

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.routeslist);

        AdView adView = (AdView) this.findViewById(R.id.adView);
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);

        m_gridView = (GridView) findViewById(R.id.routeGridView);

        m_task = new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                m_routes = DataProvider.getRoutes(ShowRoutesListActivity.this);
                int currentSkip = 0;
                // Running total of earlier types' counts: with 5 routes of the first type and 3 of
                // the second, m_skip becomes {0, 5, 8}.
                for (int i = 0; i < 3; i++) {
                    m_skip[i] = currentSkip;
                    currentSkip += getRoutesByType(i).size();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // Runs while m_task is still set, because dismiss does nothing once m_task is
                // null.
                dismiss();
                m_task = null;
                setPage(0);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                show();
            }
        };
        m_task.execute(null, null, null);

        // Tab order gives the positions 0, 1, 2 used by setPage and getRoutesByType.
        this.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        ActionBar.Tab tab = getSupportActionBar().newTab();
        tab.setText("Автобус");
        tab.setTabListener(this);
        getSupportActionBar().addTab(tab);
        tab = getSupportActionBar().newTab();
        tab.setText("Маршрутка");
        tab.setTabListener(this);
        getSupportActionBar().addTab(tab);
        tab = getSupportActionBar().newTab();
        tab.setText("Троллейбус");
        tab.setTabListener(this);
        getSupportActionBar().addTab(tab);
    }

    @Override
    protected void onPause() {
        // Nulls m_dialog so onResume can show a fresh dialog.
        dismiss();
        super.onPause();
    }

    private void dismiss() {
        // Nothing to do once loading has finished or no dialog is showing.
        if (m_task == null || m_dialog == null)
            return;

        m_dialog.dismiss();
        m_dialog = null;
        DataProvider.closeDb();
    }

    @Override
    protected void onResume() {
        // Restores the dialog taken down in onPause if loading has not finished.
        if (m_task != null && m_task.getStatus() == AsyncTask.Status.RUNNING)
            show();
        super.onResume();
    }

    private void show() {

        // Keeps repeated calls from stacking several dialogs.
        if (m_dialog == null)
            m_dialog = ProgressDialog.show(this, "", "Список маршрутов");

    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        setPage(tab.getPosition());
    }

    private void setPage(final int position) {
        RoutesArrayAdapter adapter = new RoutesArrayAdapter(this, getRoutesByType(position));
        adapter.setClickListener(new IArrayAdapterItemClickListener() {
            @Override
            public void OnItemClick(int index) {
                // The index is relative to this tab's filtered list, so the tab offset is added;
                // index 2 on tab 1 with offset 5 reads m_routes[7].
                Route route = m_routes.get(index + m_skip[position]);
                Intent intent = new Intent(ShowRoutesListActivity.this, ShowRouteStopsActivity.class);
                intent.putExtra("route", route);
                startActivity(intent);
            }
        });
        m_gridView.setAdapter(adapter);
    }

    private List<Route> getRoutesByType(final int position) {
        RouteType type = DataProvider.getRouteType(position + 1);
        List<Route> result = new ArrayList<>();
        // Before the task has loaded routes, any tab gets an empty list.
        if (m_routes == null)
            return result;
        for (int i = 0; i < m_routes.size(); i++) {
            if (m_routes.get(i).getRouteType() == type)
                result.add(m_routes.get(i));
        }
        return result;
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
