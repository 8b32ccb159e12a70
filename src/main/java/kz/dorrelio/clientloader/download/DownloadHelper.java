package kz.dorrelio.clientloader.download;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import kz.dorrelio.clientloader.ApplicationProps;
import kz.dorrelio.clientloader.Encoders;
import kz.dorrelio.clientloader.GlobalLogger;
import kz.dorrelio.clientloader.IntException;
import kz.dorrelio.clientloader.MainDialog;
import kz.dorrelio.clientloader.StartModule;

/**
 * Класс для скачки файлов
 * @see StartModule
 */
public class DownloadHelper {
    /**
     * Объект для блокировки dl
     */
    private static RandomAccessFile raf = null;
    private Properties pProps;
    private static final String certData = "MIICWjCCAcOgAwIBAgIJAN30GPO+H8G0MA0GCSqGSIb3DQEBBQUAMCExHzAdBgNVBAMTFkFrIEthbWFsIENsaWVudCBMb2FkZXIwHhcNMTEwMTI1MDkyMzE2WhcNMTUwODAyMDkyMzE2WjAhMR8wHQYDVQQDExZBayBLYW1hbCBDbGllbnQgTG9hZGVyMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDENK6ogBCFWSmtOxoK8Z7XFzYZdXn311fhPyffNlapofegYu+I0RliUuD0bz53OFHlMsWNXdQVOmj6wlauz9PtJTiTMPkYuY13pe7aCK8nz/AfhtpaCqJ2MB9zl8iwAUg/wO6F8r1O9kConrg5l3tt8zKxmYPPFaOrvi6dtomulwIDAQABo4GZMIGWMB0GA1UdDgQWBBSIV+d9sqmGQH62vq4KtjqReu7W3DBRBgNVHSMESjBIgBSIV+d9sqmGQH62vq4KtjqReu7W3KElpCMwITEfMB0GA1UEAxMWQWsgS2FtYWwgQ2xpZW50IExvYWRlcoIJAN30GPO+H8G0MBIGA1UdEwEB/wQIMAYBAf8CAQAwDgYDVR0PAQH/BAQDAgEGMA0GCSqGSIb3DQEBBQUAA4GBAJzn4665y2fOe5lH+0VBkFb2qKTS5n7Grdm9zbZytcb9WI6sUg7RaD6ERorKzpmuyvBnaGoN5lNwLynesFC0zCWc6KapySsGqNUmbf2XT87GpSBlMJXzbtLyx3bXFifXe2JU3UjJLVedbUbM3G9dNXVJP8x2DPIqMrObZOs8/eJE";
    private static X509Certificate certificate;
    /**
     * Список файлов, для которых неизвестен хеш-код (не проверяются)
     */
    private static ArrayList<DFile> noDigestFilesList;
    /**
     *
     * Список файлов, для которых известен хеш-код ( проверяются )
     */
    private static ArrayList<DFile> digestedFilesList;
    /**
     * Создание списков файлов для скачки
     * @param app приложение
     * @throws Exception
     */
    public static synchronized void makeDownloadLists(StartModule app) throws Exception{
        //инициализация списока файлов с неизвестным значением хеша
        noDigestFilesList = new ArrayList<DFile>();
        int i =0;
        GlobalLogger.log("Without hash: ");
        //цикл для заполнения списка файлов, которые скачиваются без проверки хеша
        while(app.getParam("f"+i+"_url") != null){
            DFile df = new DFile();
            df.url = app.getParam("f"+i+"_url");
            df.name = df.url.replaceAll(".*/", "");
            GlobalLogger.log("    "+df.name+" - "+df.url);
            df.hash = null;
            noDigestFilesList.add(df);
            i++;
        }
        app.setDialog(new MainDialog(app, ApplicationProps.stubFrame, ApplicationProps.getResource("button.cancel")));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] data = new byte[4096];
        byte[] sign = new byte[256];


        CertificateFactory cf = CertificateFactory
                .getInstance("x.509");
        certificate = (X509Certificate) cf.generateCertificate(
                new ByteArrayInputStream(Encoders.decodeBase64(certData)) );


        GlobalLogger.log("Downloading p.props");
        
        boolean trustAll = false;
        if(app.getParam("trustAll") != null &&  app.getParam("trustAll").equalsIgnoreCase("true")) trustAll = true;
        if(trustAll) GlobalLogger.log("trustAll enabled");

        DownloadStream ds = HttpClient.downloadFile(ApplicationProps.getBaseUrl(), ApplicationProps.getPropsLocation());
        if(ds == null) throw new Exception("Can't download p.props");
        InputStream is = ds.is;
        try {
            GlobalLogger.log("Skipping #");
            is.skip(1);

            GlobalLogger.log("Reading sign");
            int count = is.read(sign);
        
            for (int offset = count; offset < sign.length && count > 0; offset += count){
                GlobalLogger.log("Offset="+offset+" Count="+count);
                count = is.read(sign,  offset, sign.length - offset);
            }

            is.skip(2);

            String signHex = new String(sign);
            GlobalLogger.log("Decoding sign: " + signHex);
            sign = Encoders.decodeHex(signHex);
            GlobalLogger.log("s2:" + signHex.length());
            GlobalLogger.log("bs: " + sign);

            GlobalLogger.log("Reading properties");
            count = is.read(data);
            while(count > 0){
                if(Thread.interrupted()) throw new IntException("Stopped");
                baos.write(data, 0, count);
                count = is.read(data);
            }
        } finally {
            try {
                is.close();
            } catch (Exception ex) {
            }
        }
        Properties props = new Properties();
        props.load(new ByteArrayInputStream(baos.toByteArray()));
        GlobalLogger.log("-----------------------------");
        GlobalLogger.log(new String(baos.toByteArray()));
        GlobalLogger.log("-----------------------------");
        GlobalLogger.log("Checking signature");

        GlobalLogger.log(certificate);

        GlobalLogger.log(Encoders.encodeHex(sign));

        GlobalLogger.log(Encoders.encodeHex(baos.toByteArray()));

        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(certificate.getPublicKey());
        sig.update(baos.toByteArray());
        if(!sig.verify(sign)){
            throw new Exception("Bad Signature");
        }
        digestedFilesList = new ArrayList<DFile>();
        //Сравнение файлов которые откуда то скачиваются
        //Если совпадает, не заносить в об его в список для 
        //скачки его в будущем
        for (Enumeration e = props.keys(); e.hasMoreElements();) {
            String key = (String)e.nextElement();
            if(key.endsWith(".url")) continue;
            String hash = props.getProperty(key);
            String url = props.getProperty(key+".url");
            //Сравнение и если не пройдет
            if(!checkSum(key, hash, false)){
                DFile f = new DFile();
                f.hash = hash;
                f.name = key;
                f.url = url;
                f.absolute = false;
                digestedFilesList.add(f);
            }
        }
    }

    /**
     * Скачка файлов
     * @param app приложение
     * @throws Exception
     */
    public static synchronized void downloadFiles(StartModule app) throws Exception{
        GlobalLogger.log("Downloading files");
        //Счетчик файлов которые скачиваются
        int i=0;
        //создание директории если этой нет
        new File(ApplicationProps.getHome()).mkdirs();
        //отображение прогресс бара скачки файлов
        app.getDialog().setVisible(true);
        //Размер полосы скачки равен числу проверяемых файлов
        app.getDialog().setMainPbSize(digestedFilesList.size());
        //Проход по списку файлов имеющих хешком и возможность его проверить.
        for(DFile f : digestedFilesList){
            //При скачке одного из файлов увеличивает значение перемнной подсчета скачанных файлов.
            i++;
            //Устанавливает значение строки статуса скачки текущего файла
            app.getDialog().setStatus(ApplicationProps.getResource("status.download")+" ("+i+"/"+digestedFilesList.size()+")");
            if(!download(app, f)){
                throw new Exception("Can't download: "+f.getUrl());
            }
            app.getDialog().setMainPbVal(i);
        }
        app.getDialog().setStatus(ApplicationProps.getResource("status.runprog"));
        GlobalLogger.log("Downloading wd files");
        //проход по списку кто имеет скачиться
        for(DFile f : noDigestFilesList){
            //скачка в любом случае
            if(!download(app, f)){
                throw new Exception("Can't download: "+f.getUrl());
            }
        }
    }


    /**
     * Блокировка dl, чтоб этот только 1 работал
     * @return true если получилось заблокировать
     */
    public static boolean lock(){
        /**
         * Создание деректории homе
         */
        new File(ApplicationProps.getHome()).mkdirs();
        try {
            RandomAccessFile tempRaf = new RandomAccessFile(ApplicationProps.getLockFile(), "rw");
            if(tempRaf.getChannel().tryLock()==null) {
                tempRaf.close();
                return false;
            }
            //если получилось запоняем его
            raf = tempRaf;
            GlobalLogger.log("lock loader");
            return  true;
        } catch (Exception e) {
            GlobalLogger.logStackTrace(e);
        }
        return false;
    }

    /**
     * Разблокирование dl
     */
    public static void unlock(){
        try {
            raf.close();
            GlobalLogger.log("unlock loader");
	} catch (Exception e) {
	    GlobalLogger.logStackTrace(e);
	}
    }
    
    /**
     * Скачка файла
     * @param app ссылка на главный класс
     * @param df скачиваемый файл
     * @return true если скачал
     * @throws Exception
     */
    private static synchronized boolean download(StartModule app, DFile df) throws Exception{
            GlobalLogger.log("Downloading: "+df.name);
            String dest = df.name;
            if(!df.absolute){
                    dest = ApplicationProps.getHome()+dest;
            }
            //Открываем файл
            File f = new File(dest);
            //путь к родительской папке
            String folders = f.getAbsolutePath().substring(0, f.getAbsolutePath().length()-f.getName().length());
            //создание всех папок
            new File(folders).mkdirs();
            GlobalLogger.log(folders);

            FileOutputStream fos = null;
            InputStream is = null;
            byte[] data = new byte[4096];

            try {
                DownloadStream ds = HttpClient.downloadFile(ApplicationProps.getBaseUrl(), df.url);
                if(ds == null) return false;
                is = ds.is;

                fos = new FileOutputStream(dest);

                int summary = 0;
                //скачка файла
                int count = is.read(data);
                app.getDialog().setSubPbSize(ds.size);
                while (count>0){
                        if(Thread.interrupted()) throw new IntException("Stopped");
                        fos.write(data, 0, count);
                        summary+=count;
                        app.getDialog().setSubPbVal(summary);
                        count = is.read(data);
                }
            }finally{
		try {
		    is.close();
		} catch (Exception ex) {
		}
		try {
		    fos.close();
		} catch (Exception ex) {
		}
            }

            if(df.hash != null && !checkSum(df.name, df.hash, df.absolute)){
                    throw new Exception("Bad file: "+df.name);
            }

            return true;
    }

    /**
     * Проверка контрольной суммы
     * @param filename имя файла
     * @param hexSha1 известная сумма 
     * @param absolute абсолютный параметр файла
     * @return true если контрольные суммы совпадают
     * @throws Exception
     */
    protected static boolean checkSum(String filename, String hexSha1, boolean absolute) throws Exception{
            if(!absolute) filename = ApplicationProps.getHome()+filename;
            if(!(new File(filename).exists())) return  false;
            FileInputStream fis = null;
            try {
                MessageDigest dig = MessageDigest.getInstance("SHA-1");
                fis = new FileInputStream(filename);
                byte[] data = new byte[4096];
                int count = fis.read(data);
                while(count > 0){
                    dig.update(data, 0, count);
                    count = fis.read(data);
                }
                String digest = Encoders.encodeHex(dig.digest());
                GlobalLogger.log("Properties digest: "+hexSha1);
                GlobalLogger.log("Downloaded digest: "+digest);
                return hexSha1.equalsIgnoreCase(digest);
            }finally{
		    try {
			fis.close();
		    } catch (Exception ex) {
		    }
            }
    }

	/**
	 * Определяет требуется ли обновление исходя из файлов подлежащих обновлению
	 * имеющих контрольную сумму и не совпавшую с локальной.
	 * @return true если требуется обновление.
	 */
	public static boolean needUpdate() {
		return ! digestedFilesList.isEmpty();
	}
}
