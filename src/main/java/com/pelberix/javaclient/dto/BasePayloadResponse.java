package com.pelberix.javaclient.dto;

/**
 * A reply that carries a payload. Subclass it for each reply type, e.g.
 * {@code class ProjectReply extends BasePayloadResponse<Project>}, and hand that class to the client.
 */
public class BasePayloadResponse<T> extends BaseResponse {
    private T payload;

    public T getPayload() {
        return payload;
    }
}
