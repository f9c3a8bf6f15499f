/*
 * Starts a Spring context that scans the FTP package so connection settings get loaded, then
 * uploads the file named by the first argument to the server root, prints the returned result and
 * then each name listed in the root. The context is refreshed before any FtpUtils call and closed
 * in finally even when the upload throws.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.io.support.ResourcePropertySource;

import store.shenglong.ftp.FtpUtils;

public class Example {

    public static void main(String[] args) throws Exception {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // 系统属性优先，其次是 application.properties
        context.getEnvironment().getPropertySources().addAfter(StandardEnvironment.SYSTEM_PROPERTIES_PROPERTY_SOURCE_NAME,
                new ResourcePropertySource("classpath:application.properties"));
        context.scan("store.shenglong.ftp");
        context.refresh();
        // The first argument is used twice: opened as the upload stream, and reduced to its bare
        // file name for the remote name.
        try (InputStream is = new FileInputStream(args[0])) {
            System.out.println(FtpUtils.upload("/", new File(args[0]).getName(), is));
            for (String name : FtpUtils.list("/")) {
                System.out.println(name);
            }
        } finally {
            context.close();
        }
    }
}
