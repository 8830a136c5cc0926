package eu.europa.ec.ecasmobile.client.http;

import eu.europa.ec.ecasmobile.client.BuildConfig;
import eu.europa.ec.ecasmobile.client.exception.EcasUnrecoverableRestException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP access to the ECAS server
 */
public class EcasRestService {

    /**
     * Performs a GET request. The status and the body are returned for every status; an error
     * status's body is read from the error stream.
     *
     * @param url the url to call
     * @return the status code and the body of the response
     * @throws EcasUnrecoverableRestException when the server cannot be reached or read
     */
    public HttpResult get(URL url) throws EcasUnrecoverableRestException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(BuildConfig.HTTP_CONNECTION_TIMEOUT);
            connection.setReadTimeout(BuildConfig.HTTP_CONNECTION_TIMEOUT);
            int status = connection.getResponseCode();
            InputStream body = status < HttpURLConnection.HTTP_BAD_REQUEST
                    ? connection.getInputStream() : connection.getErrorStream();
            return new HttpResult(status, read(body));
        } catch (IOException e) {
            throw new EcasUnrecoverableRestException("GET " + url + " failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            stream.close();
        }
    }

    /**
     * The status code and the body of a response
     */
    public static class HttpResult {

        private final int statusCode;
        private final String body;

        public HttpResult(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getBody() {
            return body;
        }

        @Override
        public String toString() {
            return "HTTP " + statusCode;
        }
    }
}
