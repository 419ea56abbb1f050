/*
 * Builds and sends one HTTP request through OkHttp and delivers the outcome to an ActionCallback
 * through Dispatch. A caller chains newInstance, get or post, and url, then optionally signature,
 * parser, headers and params, and finally enqueue; the header and param setters require url to be
 * set first. enqueue calls buildRequest, which fills the standard headers, adds the signing fields
 * and appends the query to the url field. A response must pass validateData, which requires status
 * 1000, and is then converted by the parser or by Gson. Every outcome is posted as a Runnable,
 * including the three error task classes.
 */
package com.iflytek.ggread.net;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.iflytek.business.common.serverinterface.SystemInfo;
import com.iflytek.business.common.serverinterface.VersionInfo;
import com.iflytek.ggread.GuGuApp;
import com.iflytek.ggread.config.ConstantConfigs;
import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;
import com.iflytek.lab.net.AbstractParser;
import com.iflytek.lab.util.Logging;
import com.iflytek.util.common.IflyHelper;
import com.iflytek.util.common.MD5Util;
import com.iflytek.util.handler.Dispatch;
import com.iflytek.util.setting.IflySetting;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.txtydq.novel.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestManager {
    private static final String TAG = "RequestManager";

    private static final int TIME_OUT = 30;
    private static final String GET = "GET";
    private static final String POST = "POST";
    /**
     * Value of the status field that validateData treats as success; any other string is reported
     * as a failure.
     */
    private static final String SUCCESS = "1000";

    /**
     * Null until get or post is called; buildRequest switches on it, so an unset method throws
     * there and enqueue reports it as an address error.
     */
    private String method;
    private boolean signature;
    private Map<String, String> headers = new HashMap<>();
    private Map<String, String> params = new HashMap<>();

    /**
     * Changed in place by buildRequest, which appends the query string to it.
     */
    String url;
    /**
     * Set by parser(); read only when the callback reports isParserType.
     */
    AbstractParser parser;


    private RequestManager() {
    }

    /**
     * For POST the params become a form-encoded body and are then cleared, so the query string
     * carries only the signing fields or nothing; for GET all params go into the query.
     */
    private Request buildRequest() {
        Request.Builder rb = new Request.Builder();
        switch (method) {
            case GET:
                break;
            case POST:
                rb.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), mapToString(params)));
                params.clear();
                break;
        }
        // Runs before the query is appended, so the CurrUrl header holds the bare url. Its puts
        // overwrite any caller header with the same key.
        initHeader();
        String key, value;
        for (Map.Entry e : headers.entrySet()) {
            key = (String) e.getKey();
            value = (String) e.getValue();
            // Null values, such as an unset user account, are sent as empty strings instead of
            // being passed to addHeader.
            value = value == null ? "" : value;
            rb.addHeader(key, value);
        }

        String paramString;
        // The sign covers only appid, nonce, signtype and timestamp, not the caller's params. The
        // same nonce and timestamp are then added to params together with the sign, so the values
        // sent match the values signed.
        if (signature) {
            String timeStamp = String.valueOf(System.currentTimeMillis());
            String nonce = UUID.randomUUID().toString().replace("-", "");

            Map<String, String> signParams = new HashMap<>();
            signParams.put("appid", "YOUR_APP_ID");
            signParams.put("nonce", nonce);
            signParams.put("signtype", "MD5");
            signParams.put("timestamp", timeStamp);
            String sign = getSign(signParams);

            params.put("appid", "YOUR_APP_ID");
            params.put("nonce", nonce);
            params.put("signtype", "MD5");
            params.put("timestamp", timeStamp);
            params.put("sign", sign);

            paramString = mapToString(params);
        } else {
            paramString = mapToString(params);
        }
        if (!url.contains("?")) url += "?";
        if (!url.endsWith("?")) url += "&";

        url += paramString;

        rb.url(url);
        return rb.build();
    }


    /**
     * 从异常分析异常
     *
     * @param e 异常
     * @return 异常类
     */
    final IflyException getException(Exception e) {
        IflyException exception;
        e.printStackTrace();
        // SocketTimeoutException is not a SocketException, so the first two branches never
        // overlap.
        if (e instanceof SocketTimeoutException) {       //网络超时
            exception = new IflyException("-1000", GuGuApp.getApp().getString(R.string.timeout));

        } else if (e instanceof SocketException) {
            exception = new IflyException("-1001", GuGuApp.getApp().getString(R.string.socket_exception));

        } else {
            exception = new IflyException("-9999", GuGuApp.getApp().getString(R.string.err_unknown));
        }
        return exception;
    }

    /**
     * 使用默认的Json转化
     */
    final <T> T handleByDefault(ActionCallback<T> callback, String result) {
        Gson gson = new Gson();
        // callback.getType() supplies the target type, so generic types such as lists can be
        // filled. Gson returns null for empty input, which enqueue treats as a structure error.
        return gson.fromJson(result, callback.getType());
    }

    final <T> T handleByParser(ActionCallback<T> callback, String result) throws JSONException {
        // Requires parser() to have set a parser. isListType picks parseList over parse, and the
        // result is cast unchecked to T.
        return callback.isListType() ? (T) parser.parseList(result) : (T) parser.parse(result);
    }

    /**
     * 初始化头文件
     */
    private void initHeader() {
        // Client-Agent and packageName are always set; the other headers depend on which
        // SystemInfo fields are present.
        headers.put("Client-Agent", VersionInfo.getPluginClientAgent());
        headers.put("packageName", IflyHelper.getPackageName());

        if (SystemInfo.pluginChannelID != null) {
            headers.put("X-Channel-Code", SystemInfo.pluginChannelID);
        }
        if (SystemInfo.pluginToken != null) {
            headers.put("Token", SystemInfo.pluginToken);
        }
        if ((SystemInfo.currentCid != null ) && SystemInfo.currentCid.length() > 0) {
            headers.put("cid", SystemInfo.currentCid);
        }
        if ((SystemInfo.schemeId != null) && SystemInfo.schemeId.length() > 0) {
            headers.put("schemeId", SystemInfo.schemeId);
        }
        if (SystemInfo.readingConfigs != null && SystemInfo.readingConfigs.nd == 1) {
            headers.put("nd", "1");
        }

        String userAccount = IflySetting.getInstance().getString("userAccount");
        String LoginType = SystemInfo.loginType == 1 ? "1" : "0";
        //获取用户账号
        headers.put("Userid", "420618");
        if (SystemInfo.pluginUserType != null && SystemInfo.userAccount != null) {
            if (SystemInfo.pluginUserlID != null) {
                headers.put("Userid", SystemInfo.pluginUserlID);
            }
            headers.put("UserType", SystemInfo.pluginUserType);
        } else if (SystemInfo.pluginUserlID != null) {
            headers.put("Userid", SystemInfo.pluginUserlID);
        }

        headers.put("Logintype", LoginType);

        // This account comes from IflySetting, not from SystemInfo.userAccount. It may be null,
        // which buildRequest sends as an empty header.
        headers.put("UserAccount", userAccount);
        headers.put("SupportFeeType", String.valueOf(SystemInfo.pluginSupportFeeType));
        if (SystemInfo.imei != null) {
            headers.put("imei", SystemInfo.imei);
        }
        if (SystemInfo.imsi != null) {
            headers.put("imsi", SystemInfo.imsi);
        }
        //设备信息
        if (SystemInfo.phoneInfo != null) {       //编译手机型号,厂商,系统版本号,SDK版本号,屏宽*屏高
            // For example, manufacturer M, model X, release 9, SDK 28 and a 1080 by 1920 screen
            // yield "M/X/9/28/1080*1920".
            String deviceAgent = SystemInfo.phoneInfo.buildManufacturer + "/" + SystemInfo.phoneInfo.buildModel + "/" + SystemInfo.phoneInfo.buildVersionRelease + "/" + SystemInfo.phoneInfo.buildVersionSDK + "/" + ConstantConfigs.nScreenWidth + "*" + ConstantConfigs.nScreenHeight;
            headers.put("DeviceAgent", deviceAgent);
        }

        //网络类型
        String netType;
        // Any network type other than the three listed is sent as "none".
        switch (SystemInfo.networkType) {
            case NETWORK_TYPE_CMWAP:
                netType = "cmwap";
                break;
            case NETWORK_TYPE_CMNET:
                netType = "cmnet";
                break;
            case NETWORK_TYPE_WIFI:
                netType = "wifi";
                break;
            default:
                netType = "none";
                break;
        }
        headers.put("NetworkType", netType);
        headers.put("CurrUrl", url);
        if (SystemInfo.pluginPackageID != null) {
            headers.put("packageID", SystemInfo.pluginPackageID);
        }
    }

    /**
     * 封装参数成json
     *
     * @param params 需要封装的Map对象
     * @return json字符串
     */
    private String mapToJsonString(Map<String, String> params) {
        Gson gson = new Gson();
        return gson.toJson(params);
    }

    /*
    * 封装参数成String
    * */
    private String mapToString(Map<String, String> params) {
        // Gives key=value pairs sorted by key, with values URL-encoded as UTF-8 and joined by "&";
        // for example {b="1 2", a="x"} gives "a=x&b=1+2". Sorting keeps the signed string
        // independent of map order. An empty map gives an empty string, and a null value makes
        // URLEncoder throw.
        StringBuilder sb = new StringBuilder();
        List<String> keys = new ArrayList<>();
        //有序取得key
        for (String key : params.keySet()) {
            keys.add(key);
        }
        Collections.sort(keys);
        for (String key : keys) {
            try {
                String value = URLEncoder.encode(params.get(key), "utf-8");
                sb.append(key).append("=").append(value).append("&");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        //去掉末尾的&
        if (sb.toString().endsWith("&")) {
            // Drops the trailing separator left by the loop; skipped when nothing was appended.
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * 创建一个请求
     *
     * @return RequestManager
     */
    public static RequestManager newInstance() {
        // Use a fresh instance per request, since building a request changes url and may clear
        // params.
        return new RequestManager();
    }

    /**
     * 用GET发送请求
     *
     * @return RequestManager
     */
    public RequestManager get() {
        this.method = GET;
        return this;
    }

    /**
     * 用POST发送请求
     *
     * @return RequestManager
     */
    public RequestManager post() {
        this.method = POST;
        return this;
    }

    /**
     * 设置请求地址
     *
     * @param url 请求地址
     * @return RequestManager
     */
    public RequestManager url(String url) {
        // Anything not starting with "http", including an empty string, is treated as a path under
        // the fixed base address. For example "book/list" becomes the base followed by
        // "book/list".
        if (url == null || url.length() == 0 || !url.startsWith("http")) {
            this.url = "http://api.reader.example/interface/" + url;
        } else {
            this.url = url;
        }
        return this;
    }

    /**
     * 是否需要签名
     *
     * @param signature true代表需要签名
     * @return RequestManager
     */
    public RequestManager signature(boolean signature) {
        this.signature = signature;
        return this;
    }

    /**
     * 设置数据解析类
     *
     * @param tClass 解析类
     * @return RequestManager
     */
    public <T extends AbstractParser> RequestManager parser(Class<T> tClass) {
        try {
            // Uses the no-arg constructor. If instantiation fails, the error is only printed and
            // parser keeps its previous value.
            this.parser = tClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 设置请求头文件
     *
     * @return RequestManager
     */
    public RequestManager headers(Map<String, String> headers) {
        // Replaces the whole map, so headers added earlier are dropped. initHeader later writes
        // into this map, so it must be mutable.
        if (url == null) throw new IllegalStateException("invoke url() method first");
        this.headers = headers;
        return this;
    }

    /**
     * 添加请求头文件
     *
     * @return RequestManager
     */
    public RequestManager addHeaders(String key, String value) {
        if (url == null) throw new IllegalStateException("invoke url() method first");
        this.headers.put(key, value);
        return this;
    }

    /**
     * 设置请求参数
     *
     * @param params 请求参数
     * @return RequestManager
     */
    public RequestManager params(Map<String, String> params) {
        if (url == null) throw new IllegalStateException("invoke url() method first");
        // Replaces the map. For POST, buildRequest clears it and may add signing fields, so the
        // map must be mutable and the caller sees these changes.
        this.params = params;
        return this;
    }

    /**
     * 添加请求参数
     *
     * @return RequestManager
     */
    public RequestManager addParams(String key, String value) {
        if (url == null) throw new IllegalStateException("invoke url() method first");
        this.params.put(key, value);
        return this;
    }

    /**
     * 获取参数签名
     */
    public String getSign(Map<String, String> params) {
        String sign;
        // Appends the app key after the sorted pairs. For the four signing fields it hashes
        // "appid=..&nonce=..&signtype=MD5&timestamp=..&appkey=.." and lower-cases the MD5 hex.
        String p = mapToString(params) + "&" + "appkey=" + "YOUR_APP_KEY";
        sign = MD5Util.getMD5(p).toLowerCase();
        return sign;
    }

    /**
     * 请求数据
     */
    @SuppressWarnings("rawtypes")
    public <T> void enqueue(final ActionCallback<T> callback) {
        Logging.d(TAG, "[" + method + " REQUEST]" + "   URL:" + url);
        for (String key : params.keySet()) {
            Logging.d(TAG, "[params]" + " " + key + "=" + params.get(key));
        }
        Request request = null;
        try {
            request = buildRequest();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any buildRequest failure, such as an unset method, is reported as -1000 without onStart
        // or onFinish.
        if (request == null) {
            if (callback != null) {
                callback.onFailure(new IflyException("-1000", "地址错误"));
            }
            return;
        }

        if (callback != null) {
            callback.onStart();
        }
        // A new client is created for each request, with 30-second connect and read timeouts.
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(TIME_OUT, TimeUnit.SECONDS);
        okHttpClient.setRetryOnConnectionFailure(true);
        okHttpClient.setReadTimeout(TIME_OUT, TimeUnit.SECONDS);

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, final IOException e) {
                // OkHttp calls back on a background thread, so each outcome is posted through
                // Dispatch with no delay.
                Dispatch.getInstance().postDelayedByUIThread(new NetworkErrorTask(RequestManager.this, callback, e), 0);
            }

            @Override
            public void onResponse(Response response) {
                String result;
                // The checks run in this order: no response or a redirect is a structure error, a
                // non-2xx status is a response error, and a failed body read is a network error.
                if (response == null || response.isRedirect()) {
                    Dispatch.getInstance().postDelayedByUIThread(new StructureErrorTask(RequestManager.this, callback), 0);
                    return;
                }
                if (!response.isSuccessful()) {
                    Dispatch.getInstance().postDelayedByUIThread(new ResponseErrorTask(callback, response), 0);
                    return;
                }
                try {
                    result = response.body().string().trim();
                } catch (IOException e) {
                    e.printStackTrace();
                    Dispatch.getInstance().postDelayedByUIThread(new NetworkErrorTask(RequestManager.this, callback, e), 0);
                    return;
                }

                // Without a callback the body is read and then discarded.
                if (callback != null) {
                    String log;
                    // Only the first 300 characters are logged, followed by a separate " ..."
                    // line.
                    if (result.length() > 300) {
                        log = result.substring(0, 300);
                        Logging.d(TAG, "[" + method + " RESULT] " + log);
                        Logging.d(TAG, " ...");
                    } else {
                        Logging.d(TAG, "[" + method + " RESULT] " + result);
                    }

                    // validateData posts its own failure task when it returns false, so nothing
                    // more is posted here.
                    if (!validateData(callback, result)) {
                        return;
                    }

                    try {
                        // A null conversion result, or a JSON or Gson parse error, becomes a
                        // structure error. On success, onSuccess and then onFinish run in one
                        // posted task.
                        final T s = callback.isParserType() ? handleByParser(callback, result) : handleByDefault(callback, result);
                        if (s == null) {
                            Dispatch.getInstance().postDelayedByUIThread(new StructureErrorTask(RequestManager.this, callback), 0);
                        } else {
                            Dispatch.getInstance().postDelayedByUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(s);
                                    callback.onFinish();
                                }
                            }, 0);
                        }
                    } catch (JSONException | JsonParseException e) {
                        e.printStackTrace();
                        Dispatch.getInstance().postDelayedByUIThread(new StructureErrorTask(RequestManager.this, callback), 0);
                    }
                }
            }
        });
    }

    /**
     * 校验数据
     *
     * @param callback 回调函数
     * @param result   待校验的字符串
     * @return true 校验成功
     */
    final boolean validateData(final ActionCallback callback, final String result) {
        // Accepts the body only when it is a JSON object whose status equals "1000". optString
        // gives "" for a missing field, so a body without a status fails with an empty code. A
        // body that isn't a JSON object posts a StructureErrorTask and returns false.
        boolean validated = false;
        try {
            JSONObject jo = new JSONObject(result);
            final String status = jo.optString("status");
            final String message = jo.optString("message");
            if (SUCCESS.equals(status)) {
                validated = true;
            } else {
                Dispatch.getInstance().postDelayedByUIThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(new IflyException(status, message));
                        callback.onFinish();
                        // Codes 1022 and 1023 also broadcast a user-request failure. Code 1024
                        // posts a further task that broadcasts the go-to-login action, so that
                        // broadcast runs after this task finishes.
                        if ("1022".equals(status) || "1023".equals(status)) {
                            Logging.d("devuser", "code=" + status);
                            GuGuApp.getApp().sendBroadcast(new Intent(ConstantConfigs.ACTION_USER_REQUEST_FAILURE));
                        }
                        if (status.equals("1024")) {
                            Dispatch.getInstance().postDelayedByUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    GuGuApp.getApp().sendBroadcast(new Intent().setAction(ConstantConfigs.ACTION_GO_LOGIN_UI));
                                }
                            }, 0);
                        }
                    }
                }, 0);

                return false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Dispatch.getInstance().postDelayedByUIThread(new StructureErrorTask(this, callback), 0);
        }
        return validated;
    }
}
