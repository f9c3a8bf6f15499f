/*
 * Spring component that copies the ftp.* properties into FtpConstant's static fields once, after
 * injection, giving FtpUtils its connection settings.
 */
package store.shenglong.ftp;

import javax.annotation.PostConstruct;

import org.apache.commons.net.ftp.FTP;
import org.junit.Assert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class InitFTP {
    private Logger logger = LoggerFactory.getLogger(InitFTP.class);

    @Value("${ftp.server}")
    private String server;
    @Value("${ftp.port}")
    private int port;
    @Value("${ftp.username}")
    private String username;
    @Value("${ftp.password}")
    private String password;
    @Value("${ftp.domain}")
    private String domain;

    @PostConstruct
    public void init() {
        logger.info("正在加载FTP常量...");
        // Each assertNotNull throws AssertionError on a null value, stopping bean creation before
        // the later fields are set.
        Assert.assertNotNull(server);
        FtpConstant.SERVER = server;
        // A port of 0 counts as unset and becomes FTP.DEFAULT_PORT, which is 21.
        if (port == 0) {
            port = FTP.DEFAULT_PORT;
        }
        FtpConstant.PORT = port;
        Assert.assertNotNull(username);
        FtpConstant.USERNAME = username;
        Assert.assertNotNull(password);
        FtpConstant.PASSWORD = password;
        Assert.assertNotNull(domain);
        FtpConstant.DOMAIN = domain;
        logger.info("加载FTP常量结束");
    }
}
