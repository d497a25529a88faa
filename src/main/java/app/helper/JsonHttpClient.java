/*
 * Posts JSON or multipart forms over OkHttp and turns the replies into JSON, with an offline path
 * through OfflineSyncManager. requestJson and uploadMultipart check network availability first and
 * cache successful replies through cacheAccountInfo. They answer failures either with a local
 * fallback reply or, for the login, register and account-forget URLs, with a synthetic object such
 * as {errcode:404}. postJson, postMultipart and requestJsonArray skip the offline logic and return
 * null or an empty string on failure.
 */
package app.helper;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHttpClient {
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Replaced in the constructor by a client with 30-second connect and read timeouts.
     */
    private OkHttpClient okHttpClient = new OkHttpClient();

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /**
     * Only connection and timeout failures become {errcode:404}, taken from errorCodes[0]; any
     * other exception gives null.
     */
    private JSONObject getErrorResponse(Exception e) {
        if (e instanceof ConnectException || e instanceof SocketTimeoutException) {
            return createErrorJson(AppConstants.errorCodes[0]);
        }

        return null;
    }

    private JSONObject createErrorJson(int errCode) {
        try {
            // The org.json parser accepts the unquoted key, so 503 becomes an object whose errcode
            // is the integer 503.
            return new JSONObject("{errcode:" + errCode + "}");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Parses whatever text OfflineSyncManager produces for this request; a reply that is not a
     * JSON object gives null.
     */
    private JSONObject postOfflineFallback(String url, JSONObject fields, JSONObject files) {
        String offlineResponse = OfflineSyncManager.getInstance().localResponse(url, fields, files);

        try {
            return new JSONObject(offlineResponse);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    private JSONObject errorResponse(int statusCode) {
        // errorCodes always has four entries, so this always builds the error object for the given
        // status.
        if (AppConstants.errorCodes.length > 0) {
            return createErrorJson(statusCode);
        }

        return null;
    }

    /**
     * True for the three account URLs, which get error objects instead of offline fallback
     * replies. Matching uses exact string equality, so a URL with a query string or another host
     * does not match.
     */
    private boolean requiresFallback(String url) {
        return url.equals("https://server.example:8080/login") ||
                url.equals("https://server.example:8080/register") ||
                url.equals("https://server.example:8080/account/forget");
    }

    public JsonHttpClient() {
        okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(30, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(30, TimeUnit.SECONDS);
    }

    /**
     * Returns the body only for a 2xx status; a non-2xx reply or an IOException gives null.
     */
    public String postJson(String url, JSONObject postData) {
        try {
            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, postData.toString());

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            Response response = okHttpClient.newCall(request).execute();

            if (response.isSuccessful()) {
                return response.body().string();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Without files this delegates to postJson and may return null. With files it sends every
     * field as a text part and each path's file as a file part named after the file, returning an
     * empty string on failure.
     */
    public String postMultipart(String url, JSONObject fields, JSONObject files) {
        String responseText = "";

        if (files == null || files.length() == 0) {
            responseText = postJson(url, fields);
        } else {
            try {
                Iterator<String> keys;

                MultipartBuilder multipartBuilder = new MultipartBuilder()
                        .type(MultipartBuilder.FORM);

                keys = fields.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    multipartBuilder.addFormDataPart(key, fields.get(key).toString()
                    );
                }

                keys = files.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    File file = new File(files.get(key).toString());

                    multipartBuilder.addFormDataPart(key, file.getName(),
                            RequestBody.create(null, file)
                    );
                }

                Request request = new Request.Builder()
                        .url(url)
                        .post(multipartBuilder.build())
                        .build();
                Response response = okHttpClient.newCall(request).execute();

                if (response.isSuccessful()) {
                    return response.body().string();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return responseText;
    }

    /**
     * Offline, account URLs get {errcode:404} and others get the fallback. Online, a 2xx body is
     * cached and parsed. A non-2xx status becomes {errcode:status} for account URLs, so 503 gives
     * {errcode:503}, and other URLs get the fallback.
     */
    public JSONObject requestJson(String url, String method, JSONObject postData) {
        if (!OfflineSyncManager.getInstance().isNetworkAvailable()) {
            if (requiresFallback(url))
                return errorResponse(404);

            return postOfflineFallback(url, postData, null);
        }

        try {
            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, postData.toString());

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();

            Response response = okHttpClient.newCall(request).execute();

            if (response.isSuccessful()) {
                String responseText = response.body().string();
                // Caching happens before parsing, so a body that is not a JSON object is still
                // cached before the JSONException sends control to the end of the method.
                OfflineSyncManager.getInstance().cacheAccountInfo(url, postData, responseText);

                return new JSONObject(responseText);
            }

            if (requiresFallback(url))
                return errorResponse(response.code());

            return postOfflineFallback(url, postData, null);
        } catch (IOException e) {
            if (requiresFallback(url)) {
                e.printStackTrace();
                return getErrorResponse(e);
            }
        } catch (JSONException ignored) {
        }

        if (requiresFallback(url))
            return errorResponse(404);

        return postOfflineFallback(url, postData, null);
    }

    /**
     * No offline handling here: a 2xx body is parsed as an array and a ConnectException gives the
     * one-element array [{errcode:404}]. Timeouts, other failures and unparseable bodies give
     * null.
     */
    public JSONArray requestJsonArray(String url, String method, JSONObject postData) {
        try {
            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, postData.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Response response = okHttpClient.newCall(request).execute();

            if (response.isSuccessful()) {
                String responseText = response.body().string();
                return new JSONArray(responseText);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (e instanceof ConnectException) {
                JSONArray resultArray = new JSONArray();

                try {
                    resultArray.put(new JSONObject("{errcode:" + AppConstants.errorCodes[0] + "}"));
                    return resultArray;
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Offline, on a non-2xx status, or on any exception while building or sending the form, the
     * fallback receives both fields and files. With no files the request goes through requestJson
     * and its account-URL rules instead.
     */
    public JSONObject uploadMultipart(String url, JSONObject fields, JSONObject files) {
        if (!OfflineSyncManager.getInstance().isNetworkAvailable())
            return postOfflineFallback(url, fields, files);

        if (files == null || files.length() == 0) {
            return requestJson(url, "POST", fields);
        } else {
            try {
                Iterator<String> keys;

                MultipartBuilder multipartBuilder = new MultipartBuilder()
                        .type(MultipartBuilder.FORM);

                keys = fields.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    multipartBuilder.addFormDataPart(key, fields.get(key).toString()
                    );
                }

                keys = files.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    File file = new File(files.get(key).toString());

                    multipartBuilder.addFormDataPart(key, file.getName(),
                            RequestBody.create(null, file)
                    );
                }

                Request request = new Request.Builder()
                        .url(url)
                        .post(multipartBuilder.build())
                        .build();
                Response response = okHttpClient.newCall(request).execute();

                if (!response.isSuccessful())
                    return postOfflineFallback(url, fields, files);

                String responseText = response.body().string();
                // Only the fields, not the file paths, go to the cache along with the reply.
                OfflineSyncManager.getInstance().cacheAccountInfo(url, fields, responseText);

                return new JSONObject(responseText);
            } catch (Exception e) {
                return postOfflineFallback(url, fields, files);
            }
        }
    }
}
