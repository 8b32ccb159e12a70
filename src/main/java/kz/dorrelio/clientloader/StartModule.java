/*
 * Contract for a start module: parameter lookup by key, logging, language, a settable dialog,
 * thread stopping and URL display.
 */
package kz.dorrelio.clientloader;

import java.net.URL;

public interface StartModule {
	
	public String getParam(String key);

	public void log(String msg);
	public void logStackTrace(Throwable ex);
	
	/**
	 * Overload that logs an int message resource instead of text.
	 */
	public void log(int msgRes);
	
	public String getLang();
	
	public void setDialog(MainDialog dialog);
	
	public MainDialog getDialog();
	
	public boolean stopPAThreads();
	
	
	public void showDocument(URL url);
	
}
