/*
 * A single argument equal to mode=local1s after trimming starts LocalStarter1s; any other argument
 * list starts ChromeLocalStarter.
 */
package kz.dorrelio.clientloader;

public class LocalStarter {
    public static void main(String[] args) {
        if (args.length == 1 && args[0].trim().equals("mode=local1s"))
            LocalStarter1s.main(args);
        else
            ChromeLocalStarter.main(args);
    }
}
