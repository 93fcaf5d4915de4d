/*
 * Performs one HTTP request on an AsyncTask worker thread and reports the outcome to an
 * ApiCallback on the main thread. The constructors chain: the longest adds a body and the middle
 * one adds headers to the URL, method and listener. doInBackground delegates to executeRequest,
 * which leaves the response code and cookies in fields. onPostExecute delegates to deliverResult,
 * which reads those fields to choose between onFailure and onSuccess. AsyncTask lets an instance
 * execute only once, so these fields describe a single request.
 */
package jp.co.a.a.a.h.task;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import jp.co.vendor.sdk.core.network.type.HttpMethod;
import jp.co.vendor.sdk.core.network.model.ApiResponse;
import jp.co.a.a.a.h.callback.ApiCallback;
import jp.co.vendor.sdk.core.network.connection.HttpConnectionFactory;

/**
 * Runs one HTTP request off the main thread. A null result means failure; otherwise it is the body
 * of an HTTP 200, or "" on HTTP 400, which responseCode tells apart from an empty 200 body.
 */
public class ApiRequestTask extends AsyncTask<String, String, String> {
    private URL url;
    /**
     * Values of the "set-cookie" response header, filled only after a 200 body has been read;
     * otherwise null.
     */
    private List<String> cookies;
    /**
     * Stays 0 when no response arrives, for example when the factory returns no connection or an
     * IOException occurs, so onFailure then receives 0.
     */
    private int responseCode;

    private HttpMethod method;
    private String body;
    private Map<String, String> headers;

    private ApiCallback listener;

    public ApiRequestTask(URL url, HttpMethod method, Map<String, String> headers, String body, ApiCallback listener) {
        this(url, method, headers, listener);
        this.body = body;
    }

    public ApiRequestTask(URL url, HttpMethod method, Map<String, String> headers, ApiCallback listener) {
        this(url, method, listener);
        this.headers = headers;
    }

    public ApiRequestTask(URL url, HttpMethod method, ApiCallback listener) {
        this.listener = listener;
        this.method = method;
        this.url = url;
    }

    /**
     * The params from execute are ignored; the request is built only from the constructor fields.
     */
    protected String executeRequest(String... params) {
        String result = null;

        InputStream in = null;
        OutputStream out = null;

        try {
            HttpURLConnection connection = HttpConnectionFactory.open(url);
            if (connection == null) {
                return null;
            }

            // Setup connection
            connection.setRequestMethod(method.getValue());
            // Both timeouts are 10,000 ms; exceeding either throws an IOException, which yields a
            // null result.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(10000);

            // Setup header
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // Getting the output stream connects implicitly; with a null body, getResponseCode
            // below makes the connection instead.
            if (method == HttpMethod.POST) {
                connection.setDoOutput(true);

                // Set params to body
                if (body != null) {
                    out = connection.getOutputStream();
                    // getBytes uses the platform default charset.
                    out.write(body.getBytes());
                    out.flush();
                }
            } else {
                // Send request without body
                connection.connect();
            }

            // Check response code
            responseCode = connection.getResponseCode();
            Log.d("SampleBonusKit", "API response code: " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = connection.getInputStream();
            } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                // The empty string, with responseCode, lets deliverResult tell a 400 apart from
                // other failures.
                return "";
            } else {
                // Any other code returns null; for example, a 404 makes deliverResult call
                // onFailure(404, "Connection failed").
                return null;
            }

            // Read response
            byte[] buffer = new byte[8096];
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            int size = 0;
            // Copies the body in chunks of up to 8096 bytes until read returns no more data.
            while ((size = in.read(buffer)) > 0) {
                bout.write(buffer, 0, size);
            }

            cookies = connection.getHeaderFields().get("set-cookie");

            result = new String(bout.toByteArray());
        } catch (IOException ex) {
            Log.d("SampleBonusKit", "Connection failed");
        } finally {
            // Close failures are only logged and never change the returned result.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    Log.d("SampleBonusKit", "OutputStream close failed");
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    Log.d("SampleBonusKit", "InputStream close failed");
                }
            }
        }

        return result;
    }

    /**
     * With no listener, every branch does nothing; a 400 reaches onFailure(400, "Bad Request"),
     * and a 200 reaches onSuccess with the cookies, URL and body.
     */
    protected void deliverResult(String result) {
        super.onPostExecute(result);

        if (result == null) {
            if (this.listener != null) {
                listener.onFailure(responseCode, "Connection failed");
            }
        } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST && this.listener != null) {
            listener.onFailure(HttpURLConnection.HTTP_BAD_REQUEST, "Bad Request");
        } else {
            if (this.listener != null) {
                ApiResponse response = new ApiResponse();
                response.setCookies(cookies);
                response.setUrl(url);
                response.setBody(result);

                listener.onSuccess(response);
            }
        }

        // Clearing the listener drops the reference once the outcome has been delivered.
        this.listener = null;
    }

    @Override
    protected String doInBackground(String... params) {
        return executeRequest(params);
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
