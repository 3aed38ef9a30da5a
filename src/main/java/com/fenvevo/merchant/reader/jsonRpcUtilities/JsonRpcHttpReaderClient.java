/*
 * Sends JSON-RPC requests as HTTP POSTs through OkHttp and turns each outcome into either a parsed
 * JSONObject or a JsonRpcException. The constructor derives a base client from the injected
 * OkHttpClient, adding an HTTP proxy in proxy mode. doJSONRequest derives a per-call client from
 * that base, with a read timeout chosen from the URL, host and function, plus request
 * interceptors. Each request carries device, client and locale headers, an optional Authorization
 * header and an optional transaction id taken from the shared OrderModel. Responses are checked
 * with resultIsValidJSON, and outcomes are reported to the JSON-RPC logger before the method
 * returns or throws.
 */
package com.fenvevo.merchant.reader.jsonRpcUtilities;

import logging.Logger;

import android.os.Build;
import android.text.TextUtils;

import com.fenvevo.analyticskit.Analytics;
import com.fenvevo.base.common.config.model.DeviceInformation;
import com.fenvevo.base.common.environment.EnvironmentHandler;
import com.fenvevo.merchant.reader.R;
import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.fenvevo.merchant.reader.identitylib.network.LoginInterceptor;
import com.fenvevo.merchant.reader.models.OrderModel;
import com.fenvevo.merchant.reader.monitoring.cube.JsonRpcLogger;
import com.fenvevo.merchant.reader.monitoring.reader.ReaderObservabilityAdapterApi;
import com.fenvevo.merchant.reader.network.ScreenAndReaderCommandsInterceptor;
import com.fenvevo.merchant.reader.tracking.AppMonitoringTracking;
import com.fenvevo.merchant.reader.util.StringUtils;
import com.fenvevo.merchant.reader.util.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.cert.CertificateException;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.net.ssl.SSLException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonRpcHttpReaderClient extends JsonRpcReaderClient {

    private static final String AUTHORIZATION_KEY = "Authorization";

    private final JsonRpcLogger mJsonRpcLogger;

    private final OkHttpClient mHttpClient;

    private final Analytics mAnalyticsTracker;

    private final DeviceInformation mDeviceInformation;

    private final EnvironmentHandler mEnvironmentHandler;

    private final ReaderObservabilityAdapterApi mObservabilityAdapter;

    private static final MediaType MEDIA_TYPE_JSON =
            MediaType.get("application/json; charset=utf-8");

    private static final String CONTENT_TYPE_JSON = "application/json";

    /**
     * Fallback read timeout in milliseconds (10 s), used when no URL-, host- or function-specific
     * rule in doJSONRequest matches.
     */
    private static final int TIMEOUT_WAIT_FOR_DATA_MS_DEFAULT = 10000;
    private static final int JSON_INDENTATION_SPACES = 3;
    /**
     * Computed once when the class loads: a client name chosen by isSDK, a slash, a fixed version,
     * then android/ and the OS release. A later change of SDK mode does not affect it.
     */
    private static final String USER_AGENT_NAME = (ReaderModuleCoreState.Instance().isSDK() ? "sumupsdk" : "sumup") + "/" + "5.0.3" + " android/" + Build.VERSION.RELEASE;

    @Inject
    public JsonRpcHttpReaderClient(Analytics analyticsTracker,
                                   ReaderObservabilityAdapterApi observabilityAdapter,
                                   JsonRpcLogger jsonRpcLogger,
                                   OkHttpClient httpClient,
                                   DeviceInformation deviceInformation,
                                   EnvironmentHandler environmentHandler) {
        mAnalyticsTracker = analyticsTracker;
        mObservabilityAdapter = observabilityAdapter;
        mJsonRpcLogger = jsonRpcLogger;
        mDeviceInformation = deviceInformation;
        mEnvironmentHandler = environmentHandler;

        // newBuilder starts from the injected client's settings, and building from it leaves the
        // injected client unchanged. mHttpClient becomes the shared base for every request.
        final OkHttpClient.Builder builder = httpClient.newBuilder();

        // Configure proxy
        if (ReaderModuleCoreState.isProxyMode()) {
            String sPortString = StringUtils.getAltString("", "8888");
            int sPort = Utils.asInt(sPortString);
            builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("", sPort)));
        }

        mHttpClient = builder.build();
    }


    /**
     * Accepts the result field when it parses as a JSON object or array, when it equals ok in any
     * letter case, or when it can be read as a Boolean; a ClassCastException from the Boolean read
     * marks it invalid. For example, a result of {"a":1} passes at the first parse, while a plain
     * word fails both parses, is not ok, and so depends on the Boolean read.
     */
    public static boolean resultIsValidJSON(JSONObject response) {

        final String result = jsonUtil.getString(response, "result");
        boolean valid = true;
        try {
            final JSONObject jsonObject = new JSONObject(result);
        } catch (JSONException e) {
            try {
                final JSONArray jsonArray = new JSONArray(result);
            } catch (JSONException e0) {
                if (result.equalsIgnoreCase("ok")) {
                    valid = true;
                } else {
                    try {
                        final Boolean aResult = jsonUtil.getBool(response, "result", null);
                        valid = aResult != null;
                    } catch (ClassCastException e1) {
                        valid = false;
                    }
                }
            }
        }
        return valid;
    }

    @Override
    public JSONObject doJSONRequest(JSONObject postData, String host, String function, String url, String authorizationKey) {
        // Per-call builder derived from the base client, so the timeout and interceptors added
        // below apply only to this request and never accumulate on mHttpClient.
        final OkHttpClient.Builder builder = mHttpClient.newBuilder();

        // The host string is appended directly to url with no separator added, so url must already
        // end where the host belongs.
        Request.Builder okRequestBuilder = new Request.Builder()
                .url(url + host)
                .addHeader("Content-Type", CONTENT_TYPE_JSON)
                .addHeader("Accept", CONTENT_TYPE_JSON)
                .addHeader("User-Agent", USER_AGENT_NAME)
                .addHeader("x-sumup-device-id", mDeviceInformation.getDeviceId())
                .addHeader("x-sumup-device-model", mDeviceInformation.getDeviceModel())
                .addHeader("x-sumup-device-manufacturer", mDeviceInformation.getDeviceManufacturer())
                .addHeader("x-sumup-device-system-name", mDeviceInformation.getDeviceName())
                .addHeader("x-sumup-device-system-version", mDeviceInformation.getSystemVersion())
                .addHeader("x-sumup-client-id", ReaderModuleCoreState.Instance().isSDK() ? "com.fenvevo.merchant.reader.sdk" : mDeviceInformation.getBundleIdentifier())
                .addHeader("x-sumup-client-version-code", Integer.toString(mDeviceInformation.getAppVersionCode()))
                .addHeader("x-sumup-client-version-name", ReaderModuleCoreState.Instance().isSDK() ? "5.0.3" : mDeviceInformation.getAppVersionName())
                .addHeader("Accept-Language", Locale.getDefault().toString());

        // Add auth token, in case it is passed as parameter
        if (authorizationKey != null) {
            okRequestBuilder.addHeader(AUTHORIZATION_KEY, authorizationKey);
        }

        // Add checkout reference as transaction id, if it has been set
        String checkoutReference = OrderModel.Instance().getClientUniqueTransactionId();
        if (!TextUtils.isEmpty(checkoutReference)) {
            okRequestBuilder = okRequestBuilder.addHeader("X-Transaction-Id", checkoutReference);
        }


        // The rules are checked in order and the first match wins. A hardware URL gets 60 s
        // whatever the host. Payment with getTransactionStatus gets 20 s, and this rule must come
        // before the broader payment/checkout rule or those calls would get 160 s. Auth gets 20 s,
        // and anything else gets the 10 s default. For example, host payment with function
        // checkout misses the first two rules and gets 160 s.
        if (url.contains(mEnvironmentHandler.getHardwareUrl())) {
            builder.readTimeout(60L, TimeUnit.SECONDS);
        } else if (host.equals("payment") && function.equals("getTransactionStatus")) {
            builder.readTimeout(20L, TimeUnit.SECONDS);
        } //Timeout for payment and checkout calls
        else if (host.equals("payment") || function.equals("checkout")) {
            builder.readTimeout(160L, TimeUnit.SECONDS);
        } else if (host.equals("auth")) { //Timeout for auth calls
            builder.readTimeout(20L, TimeUnit.SECONDS);
        } else {
            builder.readTimeout((long) JsonRpcHttpReaderClient.TIMEOUT_WAIT_FOR_DATA_MS_DEFAULT, TimeUnit.MILLISECONDS);
        }

        // Added for every request. LoginInterceptor is added after it only when the function is
        // login.
        builder.addInterceptor(new ScreenAndReaderCommandsInterceptor(mObservabilityAdapter, mEnvironmentHandler.getHardwareUrl()));

        if (function.equals("login")) {
            builder.addInterceptor(new LoginInterceptor());
        }

        final OkHttpClient okClient = builder.build();

        final Request request;
        final String postAsString = postData.toString();
        okRequestBuilder
                .post(RequestBody.create(MEDIA_TYPE_JSON, postAsString))
                .build();

        request = okRequestBuilder.build();

        final Response response;
        try {
            response = okClient.newCall(request).execute();
            // HTTP 515 is treated as server maintenance: it is logged with error code 515 and
            // thrown before the body is read.
            if (response.code() == 515) {
                final JsonRpcException jsonRpcException = new JsonRpcException("Server Maintenance");
                jsonRpcException.setErrorCode(515);
                mJsonRpcLogger.logCubeResult(url, response.code(), postData, null, jsonRpcException.getErrorCode());
                throw jsonRpcException;
            }

            // The body is read as text first. A parse failure is stored in exception rather than
            // thrown, so its class can be reported.
            String jsonString = response.body().string();
            JSONObject jsonResponse;
            Exception exception = null;
            try {
                jsonResponse = new JSONObject(jsonString);
            } catch (Exception e) {
                jsonResponse = null;
                exception = e;
            }

            // The check fails when the body is not a JSON object, or when it has a result field
            // that resultIsValidJSON rejects; a body without result passes unchecked. When parsing
            // succeeded but result was rejected, JSONException.class is logged as the cause.
            if (jsonResponse == null || (jsonResponse.has("result") && !JsonRpcHttpReaderClient.resultIsValidJSON(jsonResponse))) {
                String prettyPrintJsonString = Objects.toString(jsonResponse);

                final JsonRpcException jsonRpcException = new JsonRpcException(Utils.getString(R.string.sumup_error_unexpected_response));
                mJsonRpcLogger.logCubeResultFromJsonResponse(url, response.code(), postData, exception == null ? JSONException.class : exception.getClass(), jsonResponse);
                throw jsonRpcException;
            }
            mJsonRpcLogger.logCubeResultFromJsonResponse(url, response.code(), postData, null, jsonResponse);
            return jsonResponse;
        } catch (IOException e) {
            JsonRpcException exception = null;
            // TLS problems, meaning an SSLException or an IOException caused by a
            // CertificateException, are tracked in analytics and get the certificate error
            // message. The status is logged as null because there is no response.
            if (e.getCause() instanceof CertificateException || e instanceof SSLException) {
                Logger.w("Certificate exception! " + e.getClass().getSimpleName());
                String jsonRpcLog = e.getClass().getSimpleName() + ": " + e.getMessage();
                AppMonitoringTracking.trackCertificateExceptionCaught(mAnalyticsTracker, jsonRpcLog);

                exception = new JsonRpcException(Utils.getString(R.string.sumup_app_certificate_error), e);
                mJsonRpcLogger.logCubeResult(url, null, postData, e.getClass(), exception.getErrorCode());
            } else {
                exception = new JsonRpcException(Utils.getString(R.string.sumup_error_io), e);
                // Other IO failures are marked as IO errors on the exception and logged as
                // IOException.class, whatever their concrete type.
                exception.setIOException(true);
                mJsonRpcLogger.logCubeResult(url, null, postData, IOException.class, null);
            }
            throw exception;
        } catch (Exception e) {
            // JsonRpcExceptions thrown above (maintenance or unexpected response) were already
            // logged, so they are rethrown unchanged. Anything else is logged and wrapped as an
            // unexpected response.
            if (e instanceof JsonRpcException) {
                throw (JsonRpcException) e;
            }
            mJsonRpcLogger.logCubeResult(url, null, postData, e.getClass(), null);
            throw new JsonRpcException(Utils.getString(R.string.sumup_error_unexpected_response), e);
        }
    }
}
