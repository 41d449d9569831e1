/*
 * Abstract callback with one method, onBeforeDown, that subclasses must implement.
 */
package ru.zendevia.android.Transport.data;

public abstract class OnBeforeDownListener {
	
	public abstract void onBeforeDown();
}
