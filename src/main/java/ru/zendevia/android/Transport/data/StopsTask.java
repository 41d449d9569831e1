/*
 * Adds a one-way stop flag to AsyncTask; it is volatile, so a set on one thread is seen on others.
 */
package ru.zendevia.android.Transport.data;

import android.os.AsyncTask;

public abstract class StopsTask extends AsyncTask<Object, Object, Object>{
	private volatile boolean m_breaked;

	public void setBreaked() {
		m_breaked = true;
	}
	
	public boolean isBreaked() {
		return m_breaked;
	}
}
