package ru.zendevia.android.Transport.data;

/**
 * Called once loading has finished and work can continue.
 */
public interface ILoadCompleteHandler {
	
	/*
	  загрузка завершена, можно продолжать работу
	 */
	void onCompleted();

}
