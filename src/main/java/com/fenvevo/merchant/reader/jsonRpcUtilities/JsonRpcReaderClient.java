package com.fenvevo.merchant.reader.jsonRpcUtilities;

import org.json.JSONObject;

/**
 * Sends one JSON-RPC request to the backend and returns its JSON answer; failures are thrown as
 * {@link JsonRpcException}.
 */
public abstract class JsonRpcReaderClient {

    /**
     * @param url the backend's base URL, to which {@code host} is appended
     * @param authorizationKey the Authorization header, or null for none
     */
    public abstract JSONObject doJSONRequest(JSONObject postData, String host, String function, String url, String authorizationKey);
}
