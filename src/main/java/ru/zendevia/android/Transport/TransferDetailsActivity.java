/*
 * Shows one transfer taken from the launching intent: its from and to stop names, the two route
 * names, and its cross stops listed through CrossStopsArrayAdapter.
 */
package ru.zendevia.android.Transport;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.ListView;
import android.widget.TextView;

import ru.zendevia.android.Transport.data.CrossStopsArrayAdapter;
import ru.zendevia.android.Transport.data.FoundTransfer;

public class TransferDetailsActivity extends ActionBarActivity
{
    /**
     * Intent extra key under which the launcher puts the FoundTransfer parcelable.
     */
    public static final String TRANSFER_KEY = "transfer";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.transferdetails);

        Intent intent = getIntent();

        // The intent must carry extras holding a FoundTransfer under TRANSFER_KEY, since every
        // view below reads from it directly.
        FoundTransfer foundTransfer = intent.getExtras().getParcelable(TRANSFER_KEY);

        TextView fromTextView = (TextView) findViewById(R.id.fromStopTextView);
        fromTextView.setText(foundTransfer.getFromStopName());

        TextView toTextView = (TextView) findViewById(R.id.toStopTextView);
        toTextView.setText(foundTransfer.getToStopName());

        TextView firstRouteTextView = (TextView) findViewById(R.id.firstRouteTextView);
        firstRouteTextView.setText(foundTransfer.getFirstRouteName());

        TextView secondRouteTextView = (TextView) findViewById(R.id.secondRouteTextView);
        secondRouteTextView.setText(foundTransfer.getSecondRouteName());

        ListView crossStopsListView = (ListView) findViewById(R.id.crossStopsListView);
        CrossStopsArrayAdapter crossStopsAdapter = new CrossStopsArrayAdapter(this, foundTransfer.getCrossStops());
        crossStopsListView.setAdapter(crossStopsAdapter);
    }
}
