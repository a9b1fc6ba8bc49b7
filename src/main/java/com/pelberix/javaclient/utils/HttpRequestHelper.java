/*
 * Sends authenticated GET and POST calls through the Google HTTP client and turns JSON replies
 * into typed response objects. A static factory picks the authentication (basic credentials, or
 * OAuth from a key string or a key file), and the private constructor binds it to one request
 * factory used for all later calls. postToUrl and getFromUrl only build the request. sendRequest
 * then applies the read timeout, runs the request and rejects any status other than 200. It parses
 * the body once as a BaseResponse to check its kind, and only on success parses the same text
 * again into the requested type. Failures in building, sending or parsing are rethrown as
 * PluginClientException.
 */
package com.pelberix.javaclient.utils;

import com.google.api.client.auth.oauth.OAuthParameters;
import com.google.api.client.http.BasicAuthentication;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpMediaType;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelberix.javaclient.dto.BasePayloadResponse;
import com.pelberix.javaclient.dto.BaseResponse;
import com.pelberix.javaclient.dto.ResponseKind;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRequestHelper {
    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * The initializer given to the constructor is applied by this factory to every request it
     * builds, so each call carries the chosen credentials.
     */
    private final HttpRequestFactory requestFactory;
    private final JsonFactory jacksonFactory;

    //Default read time out to 20 seconds
    private int readTimeout = 20000;

    private HttpRequestHelper(HttpRequestInitializer httpRequestInitializer) {
        // Each helper instance creates its own transport; instances share no connection state.
        this.requestFactory = new NetHttpTransport().createRequestFactory(httpRequestInitializer);
        this.jacksonFactory = new JacksonFactory();
    }

    public static HttpRequestHelper withUsernamePassword(String username, String password) {
        HttpRequestInitializer requestInitializer = new BasicAuthentication(username, password);
        return new HttpRequestHelper(requestInitializer);
    }

    public static HttpRequestHelper withOauthAccessToken(String consumerKey, String consumerSecret, String token, File privateKeyFilePath) {

        // Checked before reading, so a missing file gives a message with the absolute path instead
        // of a lower-level IO error.
        if (!privateKeyFilePath.exists()) {
            throw new PluginClientException("Specified private key file does not exist - " + privateKeyFilePath.getAbsolutePath());
        }

        StringBuilder contentBuilder = new StringBuilder();

        // Lines are read as UTF-8, lines starting with five dashes are dropped and the rest are
        // joined with newlines; a file of header, "A", "B", footer yields "A\nB" after the trim
        // below.
        try (Stream<String> stream = Files.lines(Paths.get(privateKeyFilePath.toURI()), StandardCharsets.UTF_8)) {
            stream.forEach(s -> {
                //exclude start / end markers
                if (!s.startsWith("-----")) {
                    contentBuilder.append(s).append("\n");
                }
            });
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, because a read failure inside the stream's forEach
            // surfaces as an unchecked exception rather than IOException.
            throw new PluginClientException("An error occurred while attempting to read the private key file using path - " + privateKeyFilePath, e);
        }

        // Trim removes the newline appended after the last kept line.
        String readPrivateKey = contentBuilder.toString().trim();

        return withOauthAccessToken(consumerKey, consumerSecret, token, readPrivateKey);
    }

    public static HttpRequestHelper withOauthAccessToken(String consumerKey, String consumerSecret, String token, String privateKey) {
        OAuthParameters requestInitializer = OAuthParamsBuilder.buildParameters(token, consumerKey, consumerSecret, privateKey);
        return new HttpRequestHelper(requestInitializer);
    }

    public <R extends BasePayloadResponse> R postToUrl(String url, Object postPayloadObject, Class<R> returnType) {

        GenericUrl postUrl = new GenericUrl(url);

        // The payload object is serialized with Jackson and labelled application/json; nothing is
        // sent until sendRequest executes the request.
        HttpContent jsonContent = new JsonHttpContent(jacksonFactory, postPayloadObject).setMediaType(new HttpMediaType("application/json"));

        HttpRequest postRequest = null;
        try {
            postRequest = requestFactory.buildPostRequest(postUrl, jsonContent);
        } catch (IOException | RuntimeException e) {
            throw new PluginClientException(e);
        }

        return sendRequest(postRequest,returnType);
    }

    public <R extends BasePayloadResponse> R getFromUrl(String url, Class<R> returnType) {

        GenericUrl getUrl = new GenericUrl(url);

        HttpRequest getRequest = null;
        try {
            getRequest = requestFactory.buildGetRequest(getUrl);
        } catch (IOException | RuntimeException e) {
            throw new PluginClientException(e);
        }
        return sendRequest(getRequest,returnType);
    }

    private <T extends BasePayloadResponse> T sendRequest(HttpRequest request, Class<T> responseType) {
        // The body is later read as a string and handed to Gson, so this parser is not what
        // produces the returned object.
        request.setParser(new JsonObjectParser(jacksonFactory));

        HttpResponse httpResponse;
        try {
            // The timeout is read at send time, so setReadTimeout affects every request sent after
            // it is called.
            request.setReadTimeout(readTimeout);
            httpResponse = request.execute();
        } catch (SocketTimeoutException e) {
            // The message converts milliseconds to whole seconds by truncation, so 20000 shows as
            // 20 and 1500 as 1.
            throw new PluginClientException("Response was not received within the configured timeout of " + TimeUnit.MILLISECONDS.toSeconds(readTimeout) + " seconds", e);
        } catch (HttpResponseException e) {
            int statusCode = e.getStatusCode();
            // Only 401 and 403 get the credentials hint; any other error code is wrapped as-is.
            if (statusCode == HttpStatusCodes.STATUS_CODE_FORBIDDEN || statusCode == HttpStatusCodes.STATUS_CODE_UNAUTHORIZED) {
                throw new PluginClientException("Http request call for URL - '" + request.getUrl() + "' returned code - " + statusCode + ". Are user credentials specified valid?");
            } else {
                throw new PluginClientException(e);
            }
        } catch (IOException | RuntimeException e) {
            throw new PluginClientException(e);
        }

        int statusCode = httpResponse.getStatusCode();
        // Only exactly 200 is accepted, so a success code such as 204 that the client does not
        // throw for is still rejected here.
        if (statusCode != HttpStatusCodes.STATUS_CODE_OK) {
            try {
                // Releases the connection before throwing; a failure to disconnect is ignored so
                // it cannot replace the status error.
                httpResponse.disconnect();
            } catch (IOException e) {
                // The failure below is what the caller needs to see.
            }
            throw new PluginClientException("Failed to receive a successful response for url - '" + request.getUrl() + "'. Response code was - " + statusCode + " and message - '" + httpResponse.getStatusMessage());
        }

        Gson gson = new GsonBuilder().create();

        String responseJson;
        BaseResponse baseResponse;
        try {
            responseJson = httpResponse.parseAsString();
            // The first pass reads only the shared envelope (kind and message); the raw string is
            // kept so it can be parsed a second time.
            baseResponse = gson.fromJson(responseJson, BaseResponse.class);
        } catch (IOException | RuntimeException ex) {
            throw new PluginClientException(ex);
        }

        // Gson returns null for an empty body, so the null check sends that case to the generic
        // failure branch.
        if (baseResponse != null && ResponseKind.success == baseResponse.getKind()) {
            //parse again to specific response object
            T entity;
            try {
                entity = gson.fromJson(responseJson, responseType);
            } catch (RuntimeException ex) {
                // The raw body and target type are logged before wrapping, since the exception
                // message carries neither.
                logger.error("Failed to convert string response: {}", responseJson);
                logger.error("To required type - {}", responseType);
                throw new PluginClientException("An exception occurred while attempting to convert string payload response to required type", ex);
            }

            return entity;
        } else {
            StringBuilder sb = new StringBuilder("Failed to receive a valid response");
            sb.append(" for url - '" + request.getUrl() + "'");
            // The server message is added only when present; otherwise the text names just the
            // URL.
            if (baseResponse != null && baseResponse.getMessage() != null) {
                sb.append("\nError message was - \"" + baseResponse.getMessage() + "\"");
            }

            throw new PluginClientException(sb.toString());
        }
    }

    /**
     * Specify how long in milliseconds to wait for a response to be received before timing out and throwing an exception
     *
     * @param readTimeout in milliseconds
     */
    public void setReadTimeout(int readTimeout) {
        // No validation is done here; the client treats zero as waiting without limit.
        this.readTimeout = readTimeout;
    }
}
