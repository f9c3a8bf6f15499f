/*
 * Reads a stream fully into a new byte array via Spring's StreamUtils; an empty stream gives an
 * empty array.
 */
package store.shenglong.common.util;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.util.StreamUtils;

public class StringUtil {

    /**
     * 读出流中全部字节
     */
    public static byte[] copyBytes(InputStream is) throws IOException {
        return StreamUtils.copyToByteArray(is);
    }
}
