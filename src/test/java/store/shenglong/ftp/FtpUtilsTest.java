/*
 * Exercises FtpUtils against a real embedded Apache FtpServer on the loopback address, started
 * once per class with one writable user whose home is a temporary folder. Before each test,
 * connection settings are reloaded through a Spring context scan. Results are then checked both
 * through FtpUtils and by reading the home folder on disk directly. Settings live in static
 * FtpConstant fields shared by every test, so tests that change them rely on the @Before reload to
 * restore valid values.
 */
package store.shenglong.ftp;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;

public class FtpUtilsTest {
    private static final String DOMAIN = "http://files.test";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static File home;
    private static FtpServer server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // Every FTP path in the tests resolves under this folder, so files can be seeded and
        // checked on disk without going through FTP.
        home = tmp.newFolder("home");
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("ftpuser");
        user.setPassword("ftppass");
        user.setHomeDirectory(home.getPath());
        // Write permission is needed for storing, renaming, deleting and creating directories.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        users.save(user);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port; the real one can only be read back from the
        // listener after start.
        listener.setPort(0);
        FtpServerFactory factory = new FtpServerFactory();
        factory.setUserManager(users);
        factory.addListener("default", listener.createListener());
        server = factory.createServer();
        server.start();
        port = factory.getListener("default").getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    // 与程序一样由 InitFTP 填入 FtpConstant
    private static void load(int ftpPort, String password) {
        Properties p = new Properties();
        p.setProperty("ftp.server", "127.0.0.1");
        p.setProperty("ftp.port", String.valueOf(ftpPort));
        p.setProperty("ftp.username", "ftpuser");
        p.setProperty("ftp.password", password);
        p.setProperty("ftp.domain", DOMAIN);
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // addFirst ranks these values above system and environment properties, so the test
        // settings win over anything else defined.
        context.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("ftp", p));
        context.scan("store.shenglong.ftp");
        // Refreshing runs the scanned initializer; the values it copies into static fields stay
        // after the context is closed.
        context.refresh();
        context.close();
    }

    @Before
    public void loadSettings() {
        // Restores valid settings before each test, because the constants test and errorPaths
        // overwrite the shared static values.
        load(port, "ftppass");
    }

    private static void put(String path, String content) throws Exception {
        File file = new File(home, path);
        // Seeds files straight into the server home on disk, so only the operation under test goes
        // through FtpUtils.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static ByteArrayInputStream abc() {
        // A fresh stream per call, so no upload gets a stream another call has already read.
        return new ByteArrayInputStream("abc".getBytes());
    }

    @Test
    public void initFtpFillsConstantsAndPortZeroMeans21() {
        load(0, "secret");
        assertEquals("127.0.0.1", FtpConstant.SERVER);
        // A port of 0 in the settings is turned into the default FTP port 21 rather than kept.
        assertEquals(21, FtpConstant.PORT);
        assertEquals("ftpuser", FtpConstant.USERNAME);
        assertEquals("secret", FtpConstant.PASSWORD);
        assertEquals(DOMAIN, FtpConstant.DOMAIN);
    }

    @Test
    public void uploadStoresOncePerContentUnderMd5() throws Exception {
        new File(home, "up").mkdir();
        // A 32-character hex name plus the .txt extension; a.txt and b.txt, having equal content,
        // both map to it.
        String name = "900150983cd24fb0d6963f7d28e17f72.txt";
        assertEquals(DOMAIN + "/up/" + name, FtpUtils.upload("/up", "a.txt", abc()));
        assertEquals(DOMAIN + "/up/" + name, FtpUtils.upload("/up", "b.txt", abc()));
        // Two uploads leave exactly one file, so equal content never produces a second stored
        // copy.
        assertArrayEquals(new String[]{name}, new File(home, "up").list());
        assertEquals("abc", read(new File(home, "up/" + name)));
        // 服务器拒绝保存，或目录不存在
        new File(home, "in/" + name).mkdirs();
        assertEquals("上传失败，FTPUtil@line38", FtpUtils.upload("/in", "a.txt", abc()));
        // A missing directory yields the same failure string instead of an exception.
        assertEquals("上传失败，FTPUtil@line38", FtpUtils.upload("/none", "a.txt", abc()));
    }

    @Test
    public void download() throws Exception {
        put("dl/d.bin", "data");
        File local = tmp.newFolder("local");
        assertTrue(FtpUtils.download("/dl", "d.bin", local.getPath()));
        assertEquals("data", read(new File(local, "d.bin")));
        // A missing remote file gives false rather than an exception.
        assertFalse(FtpUtils.download("/dl", "missing.bin", local.getPath()));
    }

    @Test
    public void renameAndRemoveFile() throws Exception {
        put("f/old.txt", "x");
        assertTrue(FtpUtils.rename("/f", "old.txt", "new.txt"));
        // The listing holds only the new name, so the file was renamed, not copied.
        assertArrayEquals(new String[]{"new.txt"}, new File(home, "f").list());
        assertTrue(FtpUtils.remove("/f", "new.txt"));
        assertEquals(0, new File(home, "f").list().length);
    }

    @Test
    public void makeRenameAndRemoveDir() {
        assertTrue(FtpUtils.makeDir("/", "made"));
        assertTrue(new File(home, "made").isDirectory());
        assertTrue(FtpUtils.renameDir("/", "made", "renamed"));
        assertTrue(new File(home, "renamed").isDirectory());
        assertTrue(FtpUtils.removeDir("/", "renamed"));
        assertFalse(new File(home, "renamed").exists());
    }

    @Test
    public void list() throws Exception {
        put("ls/x.txt", "x");
        put("ls/y.txt", "y");
        String[] names = FtpUtils.list("/ls");
        // Sorted first because the test does not depend on the order the server lists names in.
        Arrays.sort(names);
        assertArrayEquals(new String[]{"x.txt", "y.txt"}, names);
    }

    @Test
    public void errorPaths() throws Exception {
        // A wrong password makes upload throw, unlike the unreachable-server case below, where
        // calls return values.
        load(port, "wrong");
        try {
            FtpUtils.upload("/", "a.txt", abc());
            fail();
        } catch (RuntimeException e) {
            assertEquals("FTP未能成功连接，请检查账户信息", e.getMessage());
        }
        int closed;
        // Binding port 0 and closing the socket leaves a port with, most likely, nothing
        // listening, so connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        load(closed, "ftppass");
        assertEquals("上传失败，FTPUtil@line38", FtpUtils.upload("/", "a.txt", abc()));
        // With no connection, list gives an empty array and makeDir false, not exceptions.
        assertEquals(0, FtpUtils.list("/").length);
        assertFalse(FtpUtils.makeDir("/", "never"));
    }
}
