package com.pelberix.javaclient.utils;

import com.google.api.client.util.Key;
import com.pelberix.javaclient.dto.BasePayloadResponse;
import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.Scanner;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class HttpRequestHelperTest {

    static class Item {
        @Key
        String name;
    }

    static class ItemReply extends BasePayloadResponse<Item> {
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final HttpRequestHelper helper = HttpRequestHelper.withUsernamePassword("user", "secret");
    private HttpServer server;
    private String authorization;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow")) {
                return; // no reply at all
            }
            String body = path.equals("/error") ? "{\"kind\":\"error\",\"message\":\"Project not found\"}"
                    : "{\"kind\":\"success\",\"payload\":" + (path.equals("/echo")
                    ? new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next() : "{\"name\":\"alpha\"}") + "}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.equals("/denied") ? 401 : path.equals("/created") ? 201 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void getReturnsThePayloadAndSendsBasicCredentials() {
        assertEquals("alpha", helper.getFromUrl(url("/items"), ItemReply.class).getPayload().name);
        assertEquals("Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8)), authorization);
    }

    @Test
    public void postSendsThePayloadAsJsonAndReturnsTheReply() {
        Item item = new Item();
        item.name = "beta";
        assertEquals("beta", helper.postToUrl(url("/echo"), item, ItemReply.class).getPayload().name);
    }

    @Test
    public void eachFailureHasItsOwnMessage() {
        assertEquals("Failed to receive a valid response for url - '" + url("/error")
                + "'\nError message was - \"Project not found\"", failureOf("/error"));
        assertEquals("Http request call for URL - '" + url("/denied")
                + "' returned code - 401. Are user credentials specified valid?", failureOf("/denied"));
        assertTrue(failureOf("/created").startsWith("Failed to receive a successful response for url - '"
                + url("/created") + "'. Response code was - 201"));
        helper.setReadTimeout(1500);
        assertEquals("Response was not received within the configured timeout of 1 seconds", failureOf("/slow"));
    }

    private String failureOf(String path) {
        return assertThrows(PluginClientException.class, () -> helper.getFromUrl(url(path), ItemReply.class)).getMessage();
    }

    @Test
    public void oauthWithPemKeyFileSignsRequestsWithRsaSha1() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        File keyFile = folder.newFile("key.pem");
        Files.write(keyFile.toPath(), ("-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(
                keys.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n").getBytes(StandardCharsets.UTF_8));
        HttpRequestHelper.withOauthAccessToken("consumer", "secret", "token", keyFile).getFromUrl(url("/items"), ItemReply.class);

        Map<String, String> params = new TreeMap<>();
        Matcher param = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization);
        while (param.find()) {
            params.put(param.group(1), param.group(2));
        }
        assertEquals("RSA-SHA1", params.get("oauth_signature_method"));
        assertEquals("consumer", params.get("oauth_consumer_key"));
        assertEquals("token", params.get("oauth_token"));
        byte[] signature = Base64.getDecoder().decode(URLDecoder.decode(params.remove("oauth_signature"), "UTF-8"));
        StringJoiner normalized = new StringJoiner("&");
        params.forEach((name, value) -> normalized.add(name + "=" + value));
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(keys.getPublic());
        verifier.update(("GET&" + encode(url("/items")) + "&" + encode(normalized.toString())).getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(signature));
    }

    private static String encode(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
    }

    @Test
    public void oauthWithMissingKeyFileOrKeyTextThatIsNoKeyFails() {
        File missing = new File(folder.getRoot(), "absent.pem");
        assertEquals("Specified private key file does not exist - " + missing.getAbsolutePath(), assertThrows(PluginClientException.class,
                () -> HttpRequestHelper.withOauthAccessToken("consumer", "secret", "token", missing)).getMessage());
        assertNotNull(assertThrows(PluginClientException.class,
                () -> HttpRequestHelper.withOauthAccessToken("consumer", "secret", "token", "bm90IGEga2V5")).getCause());
    }
}
