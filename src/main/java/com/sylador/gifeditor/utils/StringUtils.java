/*
 * Helpers that read a stream fully into a string and format a clock time.
 */
package com.sylador.gifeditor.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public final class StringUtils {

    public static String streamToString(InputStream inputStreams) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte buf[] = new byte[1024];
        int len;
        // Reads until read returns -1; the input stream is left open for the caller.
        while ( (len = inputStreams.read(buf)) > -1 )
        {
            byteArrayOutputStream.write(buf, 0, len);
        }
        // Decodes with the platform default charset.
        String res = new String(byteArrayOutputStream.toByteArray());
        byteArrayOutputStream.close();
        return res;
    }
    
    /**
     * 24-hour, two digits per field; e.g. 9:05:03 gives "09:05:03".
     */
    public static String timeToString(Calendar time) {
    	return String.format("%02d:%02d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND));
    }
}
