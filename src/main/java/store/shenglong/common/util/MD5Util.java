/*
 * Hashes a stream with Spring's DigestUtils, reading it to its end, so the same stream cannot be
 * read again afterwards.
 */
package store.shenglong.common.util;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.util.DigestUtils;

public class MD5Util {

    /**
     * 流中字节的MD5，32位小写十六进制
     */
    public static String MD5(InputStream is) throws IOException {
        return DigestUtils.md5DigestAsHex(is);
    }
}
