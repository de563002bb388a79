/*
 * Builds Apache DefaultHttpClient instances with one timeout applied to both connecting and
 * reading, plus a fixed socket buffer size. The static instance holds no state; both static
 * methods forward to internalCreate.
 */
package com.belbelix.androidsdk.common;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientFactory {

    /**
     * In milliseconds, as HttpConnectionParams expects, so this is 10 seconds.
     */
    public static final int DEFAULT_TIMEOUT = 10000;
    /**
     * The socket buffer size, in bytes.
     */
    public static final int DEFAULT_SOCKET_SIZE = 8192;
    private static HttpClientFactory instance = new HttpClientFactory();

    public static DefaultHttpClient create() {
        return instance.internalCreate(DEFAULT_TIMEOUT);
    }

    public static DefaultHttpClient createWithTimeout(int timeout) {
        return instance.internalCreate(timeout);
    }

    private DefaultHttpClient internalCreate(int timeout) {
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
        HttpConnectionParams.setSoTimeout(httpParameters, timeout);
        HttpConnectionParams.setSocketBufferSize(httpParameters, DEFAULT_SOCKET_SIZE);

        return new DefaultHttpClient(httpParameters);
    }
}
