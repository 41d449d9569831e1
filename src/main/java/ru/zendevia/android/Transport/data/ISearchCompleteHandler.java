/*
 * Callback that receives the FoundResult once a search has finished.
 */
package ru.zendevia.android.Transport.data;

public interface ISearchCompleteHandler {

	void onCompleted(FoundResult result);

}
