package gui;

final class AppStarter implements Runnable
{
	public final void run()
	{
		// name the current thread
		Thread.currentThread().setName("main");

		// setup default exception handler
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());

		// now construct the main application
		new TheApp();
	}
}
