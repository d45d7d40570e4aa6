/*
 * Sends any uncaught thread exception to the application's error display.
 */
package gui;

final class ExceptionHandler implements Thread.UncaughtExceptionHandler
{
	public final void uncaughtException(final Thread thread, final Throwable e)
	{
		TheApp.showError(e);
	}
}
