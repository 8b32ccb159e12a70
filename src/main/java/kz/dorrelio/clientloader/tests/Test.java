/*
 * Implements StartModule by printing each callback's name to the console and answering parameter
 * lookups from a Properties object. The constructor passes this instance to GlobalLogger.init and
 * HttpClient.init. The dialog is only stored and returned, and main does nothing.
 */
package kz.dorrelio.clientloader.tests;

import java.net.URL;
import java.util.Properties;

import kz.dorrelio.clientloader.GlobalLogger;
import kz.dorrelio.clientloader.MainDialog;
import kz.dorrelio.clientloader.StartModule;
import kz.dorrelio.clientloader.download.HttpClient;

public class Test implements StartModule {

	MainDialog mainDialog;
	Properties props;
	
	public Test(Properties props) {
		this.props = props;
		
		GlobalLogger.init(this);
		HttpClient.init(this);
	}
	
	@Override
	public String getParam(String name) {
		System.out.println("getParam:" + name);
		// Returns null for a name absent from props; the name is printed first either way.
		return props.getProperty(name);
	}

	@Override
	public void log(String val) {
		System.out.println("log:" + val);
	}

	@Override
	public void logStackTrace(Throwable ex) {
		System.err.println("logStackTrace");
		ex.printStackTrace();
	}

	@Override
	public void log(int i) {
		System.out.println("log:" + i);
	}

	@Override
	public String getLang() {
		System.out.println("getLang");
		// The language is fixed at "ru" regardless of props.
		return "ru";
	}

	@Override
	public void setDialog(MainDialog dialog) {
		System.out.println("setDialog");
		mainDialog = dialog;
	}

	@Override
	public MainDialog getDialog() {
		System.out.println("getDialog");
		return mainDialog;
	}
	
	@Override
	public boolean stopPAThreads() {
		System.out.println("stopPAThreads");
		// Reports success without stopping anything.
		return true;
	}
	
	@Override
	public void showDocument(URL url) {
		System.out.println("showDocument:" + url.toString());
	}
	
	public static void main(String[] args) {
	}

}
