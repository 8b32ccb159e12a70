/*
 * Loads launcher settings from the StartModule's parameters into static state and builds the
 * command line that starts the client jar in a separate JVM. init must run before any getter: it
 * resolves the per-user data folder, picks UI strings for a locale, reads the base URL list and
 * flags, checks whether the client folder is populated, and finally assembles runCommand. The
 * client's own arguments travel hex-encoded inside that command, and getEssParams turns them back
 * into key/value properties through argSplit. isProgrammStarted probes a file lock in the home
 * folder, and parseCommand splits a command string into arguments while keeping double-quoted text
 * together.
 */
package kz.dorrelio.clientloader;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class ApplicationProps {
	public static final String TITLE="Ak Kamal e-Security Client";
	
	/**
	 * Localized UI strings, filled by initResources; getResource returns null for any key until
	 * init has run.
	 */
	private static final Properties resources=new Properties();
	/**
	 * Per-client folder ending in the separator, built as APPDATA plus the folder parameter, e.g.
	 * "/home/u/.ess/client/" on a non-Windows system.
	 */
	private static String HOME;
	private static String APPDATA;
	private static String FS;
	private static String FOLDER_NAME;
	
	private static String JAVA_HOME;
	/**
	 * True when HOME is an existing directory with more than one entry; isProgrammStarted skips
	 * the lock probe when this is false.
	 */
	private static boolean cliInstalled;
	private static String proxyPort=null;
	private static ArrayList<String> baseUrl;
	private static String propsLocation;
	private static String runCommand;
	/**
	 * Holds the client arguments as plain text while makeRunCommand edits them, and their hex form
	 * afterwards, which is what getEssParams decodes.
	 */
	private static String essparams;
	private static boolean closeOnUpdate;
	private static boolean showRegisterProfile; 
	private static boolean lsMode;
	
	
	public static void init(StartModule app){
		GlobalLogger.log("ApplicationProps.init");
		// Must come first: initResources reads the locale file from APPDATA, the installed check
		// needs HOME, and makeRunCommand needs FOLDER_NAME and JAVA_HOME.
		initHomeFolders(app);
		GlobalLogger.log("after initHomeFolders");

		// home folder not readable on a non-Windows system: show instructions
		if(!System.getProperty("os.name").toLowerCase().contains("windows")){
			File f= new File(System.getProperty("user.home"));
			if(f.list()==null){
				JPanel jp= new JPanel(new GridLayout(2,1));
				jp.add(new JLabel("Нет доступа к файловой системе, если вы используете Safari,воспользуйтесь инструкцией: "));
				final JTextField jtf= new JTextField("http://www.vendor.example/system/files/Ak%20Kamal%20e-Security%20Client%20-%20%D0%98%D0%BD%D1%81%D1%82%D1%80%D1%83%D0%BA%D1%86%D0%B8%D1%8F%20%D0%BF%D0%BE%20%D0%B7%D0%B0%D0%BF%D1%83%D1%81%D0%BA%D1%83%20%D0%BF%D0%BE%D0%B4%20%D1%83%D0%BF%D1%80%D0%B0%D0%B2%D0%BB%D0%B5%D0%BD%D0%B8%D0%B5%D0%BC%20OS%20X%20Mavericks%20%D0%B8%20Safari%207.0.pdf");
				jtf.setPreferredSize(new Dimension(200, (int)jtf.getSize().getHeight()));
				jtf.setEditable(false);
				// Only mouseClicked acts, selecting the whole text so it can be copied from the
				// read-only field.
				jtf.addMouseListener(new MouseListener() {

					@Override
					public void mouseReleased(MouseEvent e) {
					}
					
					@Override
					public void mousePressed(MouseEvent e) {
					}
					
					@Override
					public void mouseExited(MouseEvent e) {
					}
					
					@Override
					public void mouseEntered(MouseEvent e) {
					}
					
					@Override
					public void mouseClicked(MouseEvent e) {
						jtf.selectAll();
					}
				});
				jp.add(jtf);
				DialogUtils.showMessageDialog(jp, JOptionPane.WARNING_MESSAGE);
			}
		}
	
		initResources(app.getLang());
		GlobalLogger.log("After initResources");
		proxyPort=app.getParam("proxy_port");
		GlobalLogger.log("proxyPort:"+proxyPort);
		
		// Reset first so a missing lsMode parameter leaves it false; a present value is trimmed,
		// so " true " still parses as true.
		lsMode=false;
		String lm=app.getParam("lsMode");
		if(lm!=null)
			lsMode=Boolean.parseBoolean(lm.trim());
		
		// Reads url, url1, url2 and so on, stopping at the first missing one, so url2 is never
		// read if url1 is absent. One trailing slash is stripped from each, e.g. "a/" becomes "a".
		baseUrl= new ArrayList<String>();
		int i=0;
		String bu=app.getParam("url");
		while(bu!=null){
			if(bu.endsWith("/"))
				bu=bu.substring(0,bu.length()-1);
			GlobalLogger.log("BASE URL"+Integer.toString(i)+": "+bu);
			baseUrl.add(bu);
			i++;
			bu=app.getParam("url"+i);
		}
		propsLocation="/p.props";

		try {
			// Boolean.parseBoolean gives true only for "true" in any letter case; any other value,
			// including an absent one, gives false.
			closeOnUpdate=Boolean.parseBoolean(app.getParam("close_on_update"));
		} catch (Exception e) {
			closeOnUpdate=false;
		}
		
		try {
			showRegisterProfile=Boolean.parseBoolean(app.getParam("show_register_onstart"));
		} catch (Exception e) {
			showRegisterProfile=false;
		}
		
		
        File f=new File(HOME);
		// More than one entry is required, so a folder holding a single file still counts as not
		// installed.
		cliInstalled=f.exists()&&f.isDirectory()&&(f.list().length>1);
		
		makeRunCommand(app);
	}

	
	private static void initHomeFolders(StartModule app){
		FS=System.getProperty("file.separator");
		// Windows uses the APPDATA environment folder directly; other systems use a hidden ".ess"
		// folder under the user's home. Both paths end with the separator so names can be appended
		// without one.
		if(System.getProperty("os.name").toLowerCase().contains("windows")){
			APPDATA=System.getenv("APPDATA");
			if(!APPDATA.endsWith(FS))
				APPDATA+=FS;
		}else{
			APPDATA=System.getProperty("user.home");
			if(!APPDATA.endsWith(FS))
				APPDATA+=FS;
			APPDATA+=".ess"+FS;
		}

		FOLDER_NAME=app.getParam("folder");

		HOME=APPDATA+FOLDER_NAME+FS;
		
		JAVA_HOME=System.getProperty("java.home");
		if(!JAVA_HOME.endsWith(FS))
			JAVA_HOME+=FS;
	}
	
	private static void initResources(String locale){
		// A locale given by the caller with at least two characters is used as is; otherwise the
		// first two bytes of ak_locale.cfg are tried, and if that file can't be read, the system's
		// user.language stays in effect.
		if(locale==null||locale.length()<2){
			locale=System.getProperty("user.language");
			FileInputStream fis=null;
			String addr=APPDATA+"ak_locale.cfg";
			try {
				byte[] data=new byte[2];
				fis=new FileInputStream(addr);
				fis.read(data);
				locale=new String(data);
				GlobalLogger.log("Locale: "+locale);
			} catch (Exception e) {
				GlobalLogger.logStackTrace(e);
			} finally {
				try {
					fis.close();
				} catch (Exception e) {}
			}
			if(locale==null)
				locale="ru";
		}
		
		// "en" and "kk" are matched ignoring case; any other locale gets the third, default set.
		// Each branch also sets the OK and Cancel texts on UIManager, which changes those buttons
		// for every later option pane in this JVM.
		if(locale.equalsIgnoreCase("en")){
			resources.setProperty("program.started", "<html>The program is already running.<br/> Use tray icon to access the program</html>");
			resources.setProperty("button.retry","Try Again");
			resources.setProperty("button.install","Install");
			resources.setProperty("button.cancel", "Cancel");
			resources.setProperty("dialog.update", "<html>Update available for Ak Kamal e-Security Client.<br/> To install the update, stop Ak Kamal e-Security Client, <br/> and click \"Try Again\"<br/> WARNING: All connections to the protected resources will be lost</html>");
			resources.setProperty("dialog.install", "Ak Kamal e-Security Client installation required.");
			resources.setProperty("status.download", "Downloading update files");
			resources.setProperty("status.runprog", "Starting application");
			resources.setProperty("error.runprog", "Unable to start the program: " );
			resources.setProperty("error.connect", "Unable to connect to: " );
			UIManager.put("OptionPane.okButtonText", "OK");
			UIManager.put("OptionPane.cancelButtonText", "Cancel");
		}else if(locale.equalsIgnoreCase("kk")){
			resources.setProperty("program.started", "<html>Бағдарлама іске қосылған.<br/> Бағдарламаның функцияларына қол жеткізу үшін трейдегі суретті пайдаланыңыз</html>");
			resources.setProperty("button.retry","Қайтадан талпыну");
			resources.setProperty("button.install","Орнату");
			resources.setProperty("button.cancel", "Болдырмау");
			resources.setProperty("dialog.update", "<html>Ak Kamal e-Security Client бағдарламалық қамтамасы үшін жаңартулар қолжітімді.<br/> Жаңартуларды орнату үшін Ak Kamal e-Security Client бағдарламадан шығып<br/> \"Қайтадан талпыну\" пернені басыңыз.<br/> НАЗАР АУДАРЫҢЫЗ: Осыдан кейін қорғалынған ресурстармен қосылысы жыртылады");
			resources.setProperty("dialog.install", "Әрі қарай жұмыс істеу үшін Ak Kamal e-Security Client бағдарламалық қамтаманы орнату керек");
			resources.setProperty("status.download", "Файлды жүктеу");
			resources.setProperty("status.runprog", "Бағдарламны іске қосу");
			resources.setProperty("error.runprog", "Бағдарлама іске қосылған жоқ: ");
			resources.setProperty("error.connect", "Байланыс орнатылған жоқ: " );
			UIManager.put("OptionPane.okButtonText", "Дұрыс");
			UIManager.put("OptionPane.cancelButtonText", "Болдырмау");
		}else{
			resources.setProperty("program.started", "<html>Программа уже запущена.<br/> Воспользуйтесь иконкой в трее для доступа к функциям программы</html>");
			resources.setProperty("button.retry", "Попробовать снова");
			resources.setProperty("button.install", "Установить");
			resources.setProperty("button.cancel", "Отмена");
			resources.setProperty("dialog.update", "<html>Доступно обновление программного обеспечения Ak Kamal e-Security Client.<br/> Для того, чтобы установить обновление, выйдите из программы<br/> Ak Kamal e-Security Client и нажмите кнопку \"Попробовать снова\".<br/> ВНИМАНИЕ: соединения с защищенными ресурсами при этом будут разорваны");
			resources.setProperty("dialog.install", "Для дальнейшей работы необходима установка программного обеспечения Ak Kamal e-Security Client.");
			resources.setProperty("status.download", "Загрузка файла");
			resources.setProperty("status.runprog", "Запуск программы");
			resources.setProperty("error.runprog", "Не удалось запустить программу: ");
			resources.setProperty("error.connect", "Не удалось подключиться к: " );
			UIManager.put("OptionPane.okButtonText", "OK");
			UIManager.put("OptionPane.cancelButtonText", "Отмена");
		}
		
	}
	

	/**
	 * Reverses makeRunCommand's encoding: hex to UTF-8 text, split into tokens, then tokens taken
	 * in pairs as key and value, so "k1 v1 folder.name \"x\"" yields k1=v1 and folder.name=x.
	 */
	public static Properties getEssParams() throws Exception{
		String t=new String(Encoders.decodeHex(essparams),"UTF8");
		Properties props= new Properties();
		String[] args=argSplit(t);
		GlobalLogger.log("essparams decode: "+t);
		for(int i=0;i<args.length;i+=2)
			props.setProperty(args[i], args[i+1]);
		return props;
			
	}
	
	/**
	 * Splits on spaces, keeping double-quoted tokens whole without their quotes. For a "b c" d:
	 * "a" ends at the space, the quote moves idx0 past it and "\" " closes "b c", leaving idx2 on
	 * the following space, which the leading-space skip passes over, and "d" ends at the string's
	 * end, giving [a, b c, d]. A quoted token with no closing quote-space pair is accepted only if
	 * the whole string ends with a quote; otherwise it throws.
	 */
	public static String[] argSplit(String a) throws Exception{
        int idx0=0; 
        int idx1=0;
        int idx2=0;
        boolean f=true;
        ArrayList<String> list= new ArrayList<String>();
        while(f){
            if(a.charAt(idx0)==' '){
            	idx0++;
            	continue;
            }
            if(a.charAt(idx0)=='\"'){
                idx0++;
                idx1=a.indexOf("\" ", idx0);
                if(idx1==-1){
                	if(a.endsWith("\"")){
                		idx1=a.length()-1;
                		f=false;
                	}else{
                		throw new Exception("Can't parse args");
                	}
                }else{
                    idx2=idx1+1;
                }
            }else{
                idx1=a.indexOf(" ", idx0); 
                if(idx1==-1){
                	idx1=a.length();
                	f=false;
                }else{
                    idx2=idx1+1;
                }
            }
           list.add(a.substring(idx0, idx1));

            idx0=idx2;
        }
        return list.toArray(new String[1]);
	}
	
	private static void makeRunCommand(StartModule app){
		essparams=app.getParam("ess_arguments");
		String jarname="ESSClient.jar";
		
		// Single quotes become double quotes here so argSplit can group quoted values, and the
		// folder name is appended as one more pair before encoding.
		essparams=essparams.replaceAll("'", "\"");
		essparams+=" folder.name \""+FOLDER_NAME+"\"";
		GlobalLogger.log("essparams: "+essparams);

		String java_args="-Dfile.encoding=UTF-8";
		// This check runs on the plain text, so it must stay before the hex encoding below.
		if(!essparams.contains("prefipv4 \"0\""))
			java_args+=" -Djava.net.preferIPv4Stack=true";
		
		if(isJava9()){
			java_args+=" --add-modules jdk.crypto.cryptoki,java.smartcardio,java.xml.bind --add-exports=jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED --add-exports=jdk.crypto.cryptoki/sun.security.pkcs11=ALL-UNNAMED";
		}
		
		
		try {
			// Hex encoding turns all client arguments into one space-free token, so quotes and
			// spaces inside them can't break up the JVM command line.
			essparams=Encoders.encodeHex(essparams.getBytes("UTF8"));
		} catch (UnsupportedEncodingException ex) {
			DialogUtils.showMessageDialog(ex.toString(), JOptionPane.ERROR_MESSAGE);
		}
		GlobalLogger.log("java_args: "+java_args);
		String debug_java=app.getParam("debug_java");
		if(debug_java!=null&&!isDebugOptions(debug_java)){
			GlobalLogger.log("debug_java doesn't match, ignored: "+debug_java);
			debug_java=null;
		}
		// The alternative splash name is used only if it passes hasAlternativeSplash; on macOS no
		// splash option is passed at all.
		String splashArg=" -splash:\"splash.jpg\"";
		if(hasAlternativeSplash(app)){
			splashArg=" -splash:\""+app.getParam("splash_file_name")+"\"";
		}
		if(System.getProperty("os.name").toLowerCase().contains("mac")){
			splashArg="";
		}
		// Both forms end with the hex arguments and the literal "stub". With JAVA_HOME "/j/" the
		// default form is "\"/j/bin/java\" -Dfile.encoding=UTF-8 -Djava.net.preferIPv4Stack=true
		// -splash:\"splash.jpg\" -jar \"ESSClient.jar\" <hex> stub".
		if(debug_java!=null)
			runCommand="\""+JAVA_HOME+"bin"+FS+"java\" "+debug_java+" "+java_args+splashArg+" -jar \""+jarname+"\" "+essparams+" stub";
		else
			runCommand="\""+JAVA_HOME+"bin"+FS+"java\" "+java_args+splashArg+" -jar \""+jarname+"\" "+essparams+" stub";

	}
	
	public static boolean isJava9() {
		try {
			String versProp=System.getProperty("java.version");
			if(versProp!=null){
				// Matches only version strings starting with "9" or "1.9", so "9.0.4" gives true
				// while "1.8.0" and "11" give false.
				if(versProp.startsWith("9")||versProp.startsWith("1.9")){
					return true;
				}
				return false;
			}
		} catch (Exception ex) {
			return false;
		}
		return false;
	}
	
	// debug_java may only start the JDWP debugger on this machine: other JVM options (an agent,
	// a class path, launch=) would run code that the signed file list doesn't hold
	private static boolean isDebugOptions(String debug_java){
		String jdwp="(transport=dt_socket|server=[yn]|suspend=[yn]|address=((localhost|127\\.0\\.0\\.1):)?\\d+)";
		Pattern p=Pattern.compile("-Xdebug|(-Xrunjdwp:|-agentlib:jdwp=)"+jdwp+"(,"+jdwp+")*");
		for(String option: debug_java.trim().split(" +")){
			if(!p.matcher(option).matches())
				return false;
		}
		return true;
	}
	
	private static boolean hasAlternativeSplash(StartModule app){
		String splashName=app.getParam("splash_file_name");
		if(splashName!=null){
			GlobalLogger.log("Alternative splash: "+splashName);
			// Only letters, digits, underscore, dot and hyphen are allowed, so names with spaces,
			// slashes or quotes are rejected before being put inside the -splash quotes.
			Pattern p=Pattern.compile("[A-Za-z0-9_\\.\\-]+");
			Matcher m=p.matcher(splashName);
			if(m.matches()){
				GlobalLogger.log("Alternative splash matchs!!!");
				return true;
			}
		}
		GlobalLogger.log("Alternative splash doesn't match!!!");
		return false;
	}
	
	
	public static String getResource(String key){
		return resources.getProperty(key);
	}



	public static boolean isProgrammStarted(){
		if(!cliInstalled)
			return false;
		RandomAccessFile tempRaf = null;
		FileLock lock = null;
		try {
			String lockPath = HOME+".lock";
			GlobalLogger.log("Lock FILE: "+lockPath);
			tempRaf = new RandomAccessFile(lockPath, "rw");
			GlobalLogger.log("Lock opened");
			// tryLock returns null when another process holds the lock, which is read as already
			// running. Any exception is also read as running. The lock is released in finally, so
			// this check never keeps it.
			lock = tempRaf.getChannel().tryLock();
			if (lock != null) {
				GlobalLogger.log("Lock locked");
				return false;
			} else {
				GlobalLogger.log("Lock NOT locked");

				return true;
			}
		} catch (Exception rafExc) {
			GlobalLogger.logStackTrace(rafExc);
			return true;
		} finally {
			try {
				lock.release();
			} catch (Exception ex1) {
			}
			try {
				tempRaf.close();
			} catch (Exception ex2) {
			}
		}
	}
	
	/**
	 * Quoted text is added to whatever precedes it in the same token and ends that token at the
	 * closing quote, so -splash:"splash.jpg" becomes -splash:splash.jpg and "" yields an empty
	 * argument. Text inside quotes keeps its spaces.
	 */
	public static String[] parseCommand(String command){
		ArrayList<String> list=new ArrayList<String>();
		char c;
		String arg="";
		for(int i=0;i<command.length();i++){
			c=command.charAt(i);
			if(c==' '){
				if(arg.length()!=0){
					list.add(arg);
					arg="";
				}
			}else if(c=='"'){
				while(true){
					i++;
					c=command.charAt(i);
					if(c=='"'){
						list.add(arg);
						arg="";
						break;
					}else{
						arg+=c;
					}
				}
			}else{
				arg+=c;
			}
		}
		if(arg.length()!=0)
			list.add(arg);
		String[] result= new String[list.size()];
		for(int i=0;i<result.length;i++)
			result[i]=list.get(i);
		return result;
	}

	/**
	 * Both paths sit inside HOME, so they are only meaningful after init.
	 */
	public static String getCommunicationFile(){
		return HOME+"comm.pipe";
	}
	public static String getLockFile(){
		return HOME+"loader.lock";
	}
	
	public static String getHome(){
		return HOME;
	}
	public static boolean isCliInstalled() {
		return cliInstalled;
	}
	

	public static String getJavaHome() {
		return JAVA_HOME;
	}

	public static String getRunCommand() {
		return runCommand;
	}


	/**
	 * Returns the list built in init itself, so changes made by a caller are seen by every other
	 * caller.
	 */
	public static ArrayList<String> getBaseUrl(){
		return baseUrl;
	}
	
	public static String getPropsLocation(){
		return propsLocation;
	}


	public static boolean isCloseOnUpdate() {
		return closeOnUpdate;
	}


	public static boolean isShowRegisterProfile() {
		return showRegisterProfile;
	}


	public static boolean isLsMode() {
		return lsMode;
	}
	
	/**
	 * Final and set to null, so every read of it gives null.
	 */
	public static final JFrame stubFrame=null;


}
