/*
 * Static FTP connection settings, filled by InitFTP and read by FtpUtils.
 */
package store.shenglong.ftp;

public class FtpConstant {
    public static String SERVER;
    public static int PORT = 0;
    public static String USERNAME;
    public static String PASSWORD;
    public static String DOMAIN;
}
