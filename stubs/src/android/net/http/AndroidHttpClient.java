/*
 * Stand-in for android.net.http.AndroidHttpClient, a legacy Android class that no package registry
 * serves. newInstance gives a client from Apache HttpClient 4.5 that sends the given user agent.
 */
package android.net.http;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public final class AndroidHttpClient {

    private AndroidHttpClient() {
    }

    public static HttpClient newInstance(String userAgent) {
        return HttpClientBuilder.create().setUserAgent(userAgent).build();
    }
}
