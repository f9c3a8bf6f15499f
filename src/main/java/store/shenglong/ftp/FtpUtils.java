/*
 * Static helpers that each run a single FTP operation against the server configured in
 * FtpConstant. Every public method opens its own connection through getClient, which logs in and
 * changes into the given directory. It then performs one command relative to that directory and
 * disconnects. Failures surface as false, an empty array or a fixed message string after the
 * IOException is printed, so callers cannot tell the cause. FtpConstant must be populated before
 * any call, since getClient reads the server, port and credentials from it.
 */
package store.shenglong.ftp;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import store.shenglong.common.util.MD5Util;
import store.shenglong.common.util.StringUtil;

public class FtpUtils {

    /**
     * Stores the stream's bytes under a name derived from their content and returns DOMAIN + dir +
     * name; the same bytes uploaded twice map to one remote file, so the second call only returns
     * the URL.
     */
    public static String upload(String dir, String filename, InputStream is) {
        try {
            final FTPClient client = getClient(dir);
            // Read fully into memory because the bytes are consumed twice: once to build the name
            // and once for the store.
            byte[] bs = StringUtil.copyBytes(is);
            // Keeps the dot, so "photo.jpg" gives ".jpg"; a filename without a dot makes
            // lastIndexOf return -1 and substring throw StringIndexOutOfBoundsException, which is
            // not caught here.
            String suffix = filename.substring(filename.lastIndexOf("."));
            final String renamed = MD5Util.MD5(new ByteArrayInputStream(bs))+suffix;
            // Probes for an existing file of that name; a null stream or a FILE_UNAVAILABLE reply
            // counts as absent, and only then is the file stored.
            InputStream ins = client.retrieveFileStream(renamed);
            //没有此文件才进行上传
            if (ins == null || client.getReplyCode() == FTPReply.FILE_UNAVAILABLE) {
                client.setBufferSize(1024);
                client.setControlEncoding("UTF-8");
                // Binary type keeps the bytes unchanged during the transfer.
                client.setFileType(FTPClient.BINARY_FILE_TYPE);
                boolean isStore = client.storeFile(renamed, new ByteArrayInputStream(bs));
                // Disconnects before checking the result, so the connection is closed even when
                // the store failed.
                client.disconnect();
                if (!isStore) {
                    throw new IOException("FTP保存文件失败：" + renamed);
                }
            } else {
                client.disconnect();
            }

            // For example dir "images" becomes "images/", so the result is DOMAIN + "images/" +
            // renamed.
            if (!dir.endsWith("/")) {
                dir += "/";
            }
            return FtpConstant.DOMAIN + dir + renamed;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On IOException the caller receives this fixed message instead of a URL.
        return "上传失败，FTPUtil@line38";
    }

    /**
     * Copies remoteFileName from dir into localDir under the same name; returns retrieveFile's
     * result, or false when an IOException occurs.
     */
    public static boolean download(String dir, String remoteFileName, String localDir) {
        try {
            final FTPClient client = getClient(dir);
            client.setBufferSize(1024);
            client.setFileType(FTPClient.BINARY_FILE_TYPE);

            System.out.println("downloading filename:" + remoteFileName);
            // The local file is created before the transfer, so it exists, possibly empty, even
            // when retrieveFile returns false; try-with-resources closes it on every path.
            try (FileOutputStream os = new FileOutputStream(localDir + "/" + remoteFileName)) {
                boolean isDownload = client.retrieveFile(remoteFileName, os);
                client.disconnect();
                return isDownload;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 重命名文件
     */
    public static boolean rename(String dir, String oldName, String newName) {
        try {
            // As in the single-command methods below, names are resolved relative to dir because
            // getClient has already changed into it.
            final FTPClient client = getClient(dir);
            boolean isRename = client.rename(oldName, newName);
            client.disconnect();
            return isRename;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 删除文件
     */
    public static boolean remove(String dir, String fileName) {
        try {
            final FTPClient client = getClient(dir);
            boolean isRemove = client.deleteFile(fileName);
            client.disconnect();
            return isRemove;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 创建目录
     */
    public static boolean makeDir(String rootDir, String newDir) {
        try {
            final FTPClient client = getClient(rootDir);
            boolean isMake = client.makeDirectory(newDir);
            client.disconnect();
            return isMake;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 重命名目录
     */
    public static boolean renameDir(String rootDir, String oldDirName, String newDirName) {
        try {
            final FTPClient client = getClient(rootDir);
            boolean isRename = client.rename(oldDirName, newDirName);
            client.disconnect();
            return isRename;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 删除目录
     */
    public static boolean removeDir(String rootDir, String delDirName) {
        try {
            final FTPClient client = getClient(rootDir);
            boolean isRemove = client.removeDirectory(delDirName);
            client.disconnect();
            return isRemove;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 列出目录下所有文件
     */
    public static String[] list(String rootDir) {
        try {
            // Returns the names in rootDir, or an empty array only when an IOException is thrown;
            // whatever listNames returns is passed through unchanged.
            final FTPClient client = getClient(rootDir);
            // Overrides the UTF-8 set in getClient so listed names are decoded as gbk.
            client.setControlEncoding("gbk");
            client.changeWorkingDirectory(rootDir);
            client.enterLocalPassiveMode();
            String[] files = client.listNames();
            client.disconnect();
            return files;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new String[0];
    }

    /**
     * Connects, logs in and enters rootDir; the caller owns the returned connection and must
     * disconnect it.
     */
    private static FTPClient getClient(String rootDir) throws IOException {
        final FTPClient client = new FTPClient();
        client.connect(FtpConstant.SERVER, FtpConstant.PORT);
        boolean isLogin = client.login(FtpConstant.USERNAME, FtpConstant.PASSWORD);
        // Thrown unchecked, so it passes through the IOException handlers of the public methods to
        // their callers.
        if (!isLogin) {
            throw new RuntimeException("FTP未能成功连接，请检查账户信息");
        }
        // In passive mode the client opens each data connection to the address the server
        // announces.
        client.enterLocalPassiveMode();
        client.setControlEncoding("UTF-8");
        if (!client.changeWorkingDirectory(rootDir)) {
            // Closes the connection before throwing, since the caller never receives a client to
            // disconnect.
            client.disconnect();
            throw new IOException("FTP无法进入目录：" + rootDir);
        }
        return client;
    }
}
