package com.pelberix.javaclient.utils;

import com.google.api.client.auth.oauth.OAuthParameters;
import com.google.api.client.auth.oauth.OAuthRsaSigner;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * Builds the OAuth 1.0a parameters that sign every request with RSA-SHA1.
 */
public class OAuthParamsBuilder {

    /**
     * @param privateKey the PKCS#8 RSA private key as base64 text; line breaks are allowed
     */
    public static OAuthParameters buildParameters(String token, String consumerKey, String consumerSecret, String privateKey) {
        OAuthRsaSigner signer = new OAuthRsaSigner();
        try {
            byte[] encodedKey = Base64.getMimeDecoder().decode(privateKey);
            signer.privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new PluginClientException("Specified private key is not a valid RSA private key", e);
        }

        OAuthParameters parameters = new OAuthParameters();
        parameters.consumerKey = consumerKey;
        parameters.token = token;
        // RSA-SHA1 signs with the private key alone, so the consumer secret goes as the verifier.
        parameters.verifier = consumerSecret;
        parameters.signer = signer;
        return parameters;
    }
}
