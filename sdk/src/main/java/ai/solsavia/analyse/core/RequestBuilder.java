/*
 * Builds and sends the SDK's two HTTP calls, the init handshake and the event upload. Both
 * serialize a JSON body, gzip its UTF-8 bytes and POST it with the headers from getHeaders, and
 * each response is checked for gzip before decoding. init turns the reply into an InitConfig
 * through initFormat and routes every outcome into onInitSuccess or onInitFailed, which update the
 * InitManager reached through the callback. track uploads a prepared body, and handleEventResponse
 * picks an ssid out of the reply and passes it to AnalyseManager.updateId. buildBaseRequestFields
 * supplies the device, session and app fields that init starts from.
 */
package ai.solsavia.analyse.core;

import ai.solsavia.analyse.core.iam.InAppTriggerHelper;
import ai.solsavia.analyse.core.internal.InitConfig;
import ai.solsavia.code.ErrorLogger;
import ai.solsavia.code.InitError;
import ai.solsavia.code.OrientationDetector;
import ai.solsavia.code.SessionManager;
import ai.solsavia.common.DeviceIdsManager;
import ai.solsavia.common.log.DevLogKt;
import ai.solsavia.common.log.SLogKt;
import ai.solsavia.common.utils.AppUtils;
import ai.solsavia.common.utils.ContextUtils;
import ai.solsavia.common.utils.DeviceUtils;
import ai.solsavia.common.utils.Gzip;
import ai.solsavia.common.utils.SPUtils;
import ai.solsavia.common.utils.http.BaseRequest;
import ai.solsavia.common.utils.http.HttpResponse;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestBuilder {
    private static final String TAG = RequestBuilder.class.getSimpleName() + ": ";

    /**
     * 构造请求的基本请求体
     */
    public static JSONObject buildBaseRequestFields() throws PackageManager.NameNotFoundException, JSONException {
        Application context = ContextUtils.getApplication();
        JSONObject body = BaseRequest.baseRequestFields();
        // The key is taken from SDKConfiguration here, and init then overwrites "appk" with its
        // own key argument.
        body.put("appk", SDKConfiguration.getSdkKey());

        // A fresh request id is created on every call, so each body built here carries its own
        // rid.
        String requestId = DeviceUtils.createReqId();
        body.put("rid", requestId);
        body.put("session", SessionManager.InstanceHolder.INSTANCE.sessionId);

        // 普通应用横竖屏检测
        int screenOrientation = getOrientation();
        // 0 means no usable detector reading or an angle that is neither portrait nor landscape,
        // and in that case sco is left out.
        if (screenOrientation != 0) {
            body.put("sco", screenOrientation);
        }
        // 设备类型
        body.put("dtype", DeviceUtils.getDeviceType());

        //加入 GAID
        String gaid = DeviceIdsManager.getGaid(context);
        if (!TextUtils.isEmpty(gaid) && !gaid.equals("00000000-0000-0000-0000-000000000000")) {
            body.put("gaid", gaid);
        }
        //ads tracking
        if (!DeviceIdsManager.isLimitAdTrackingEnabled(context)) {
            // 未限制广告追踪时，
            // 加 ad tracking
            body.put("adtk", 1);
        }

        //获取推送的启用状态，获取失败时按已启用处理。
        boolean isNtf = true;
        // Any Throwable from the notification check leaves isNtf true, so ntf is sent as 1 when
        // the state cannot be read.
        try {
            isNtf = NotificationManagerCompat.from(ContextUtils.getApplication()).areNotificationsEnabled();
        } catch (Throwable e) {
        }
        // ntf, like adtk and gp, is only ever sent as 1. A disabled or absent state is expressed
        // by leaving the key out.
        if (isNtf) {
            body.put("ntf", 1);
        }
        //谷歌商店的下载状态。
        boolean isGp = AppUtils.isApkInstalled(context, "com.android.vending");
        if (isGp) {
            body.put("gp", 1);
        }

        //持久化bps的属性
        JSONObject bpsObj = AnalyseManager.getInstance().getSuperProperties();
        if (bpsObj != null) {
            body.put("bps", bpsObj);
        }

        String ssid = AnalyseManager.getInstance().getSSID();
        if (!TextUtils.isEmpty(ssid)) {
            body.put("ssid", ssid);
        }

        // HarmonyOS devices report their own version instead of Build.VERSION.RELEASE. An empty
        // result leaves osv out of the body.
        String osv = android.os.Build.VERSION.RELEASE;
        if (DeviceUtils.isHarmonyOS()) {
            osv = DeviceUtils.getHarmonyOSVersion();
        }

        if (!TextUtils.isEmpty(osv)) {
            body.put("osv", osv);
        }

        return body;
    }

    /**
     * 检测横竖屏
     *
     * @return 0=普通应用,1=竖屏应用,2=横屏应用
     */
    public static int getOrientation() {
        // The value stays 0 when no detector exists or it is not available. Angles fall through in
        // pairs: 0 and 180 give 1, 90 and 270 give 2, and any other angle, such as 45, gives 0.
        int screenOrientation = 0;
        if (AnalyseManager.getInstance().getOrientationDetector() != null) {
            OrientationDetector orientationDetector = AnalyseManager.getInstance().getOrientationDetector();
            if (orientationDetector.available) {
                switch (orientationDetector.angle) {
                    case 0:

                    case 180:
                        screenOrientation = 1;
                        break;
                    case 90:

                    case 270:
                        screenOrientation = 2;
                        break;
                    default:
                        screenOrientation = 0; // not common screen , neither horizontal nor portrait
                }
            }
        }
        return screenOrientation;
    }

    /**
     * 封装Header得存储头部信息的对象。
     */
    public static Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // These headers declare the body as gzip-compressed JSON, so any caller posting with them
        // must gzip its bytes first, as init and track do.
        headers.put("Content-Type", "application/json");
        headers.put("Content-Encoding", "gzip"); // 请求头设置 gzip 压缩 body
        return headers;
    }

    // 内部使用，以 private 避免被外部调用
    private RequestBuilder() {
    }

    /*************************************
     * init
     *******
     */
    public static InitConfig initFormat(String configStr) {
        try {
            // optInt and optLong give 0 and optString gives an empty string for missing keys, so a
            // bare "{}" parses into a config with zero debug, idle, quiet, atk and atkf and an
            // empty ssid.
            JSONObject config = new JSONObject(configStr);

            int debug = config.optInt("d");
            String ssid = config.optString("ssid");
            long autoTrack = config.optLong("atk");
            int idle = 0;
            int quiet = 0;
            JSONObject sesc = config.optJSONObject("sesc");
            if (sesc != null) {
                idle = sesc.optInt("idle");
                quiet = sesc.optInt("quiet");
            }
            int atkf = config.optInt("atkf");
            InitConfig c = new InitConfig();
            int minBatchSize = 0;
            int minBatchInterval = 0;
            JSONObject evc = config.optJSONObject("evc");
            // setMn and setCi are called only when an evc block is present. Without it,
            // applyInitConfig later reads whatever InitConfig holds for mn and ci.
            if (null != evc) {
                minBatchSize = evc.optInt("mn");
                minBatchInterval = evc.optInt("ci");
                c.setMn(minBatchSize);
                c.setCi(minBatchInterval);
            }

            // The raw reply is kept so that onInitSuccess can persist it under "em_init_config".
            c.setOriginalString(configStr);
            c.setDebug(debug);
            c.setSSID(ssid);
            c.setAutoTrackEvents(autoTrack);
            c.setQuiet(quiet);
            c.setIdle(idle);
            c.setAtkf(atkf);
            c.setIamConfig(config.optJSONObject("iam"));
            return c;
        } catch (Exception e) {
            // Any parse error, for example a reply that is not JSON, is logged and the method
            // returns null, which init turns into a failure with the parse-failed reason.
            ErrorLogger.log(new StringBuilder(), TAG, "initFormat error: ", e);
        }
        return null;
    }

    private static void onInitFailed(InitManager.InitCallback callback, InitError errorInfo) {
        // With a null callback nothing is recorded and InitManager keeps its previous state.
        // Otherwise the callback is cast to InitCallbackImpl to reach its manager.
        if (callback == null) return;
        InitCallbackImpl initCallback = (InitCallbackImpl) callback;
        SLogKt.sLogD(InitManager.LOG_PREFIX + "SDK init failed: " + errorInfo);
        InitManager manager = initCallback.manager;
        // initError is written and the failure event tracked before the state flips to
        // INIT_STATE_FAILED. A thread that reads the volatile state as failed therefore also sees
        // the error.
        manager.initError = errorInfo;
        InitManager.trackInitResult(manager, errorInfo);
        initCallback.manager.initState = InitManager.INIT_STATE_FAILED;
    }

    private static void onInitSuccess(InitConfig initConfig, InitManager.InitCallback callback) {
        if (callback == null) return;
        InitCallbackImpl initCallback = (InitCallbackImpl) callback;
        InitManager manager = initCallback.manager;
        SLogKt.sLogD(InitManager.LOG_PREFIX + "SDK init success.");
        // The config is marked as coming from the server before it is stored on the manager.
        initConfig.setCacheType(InitConfig.CacheType.REMOTE);
        manager.config = initConfig;
        manager.initError = null;
        // The state becomes success before the config is persisted and applied, so isInit already
        // returns true while the remaining steps run.
        manager.initState = InitManager.INIT_STATE_SUCCESS;
        // 保存配置
        SPUtils.putString("em_init_config", initConfig.getOriginalString());
        // The ssid handed out by the server at init is passed to AnalyseManager.updateId, the same
        // route handleEventResponse uses for later ssids.
        AnalyseManager.getInstance().updateId(initConfig.getSSID());

        // In App 配置初始化
        InAppTriggerHelper.onInitSuccess();
        InitManager.trackInitResult(initCallback.manager, null);
        // An exception while applying the config is only logged. The init stays successful, and
        // the config remains stored on the manager.
        try {
            // 开启 自动 采集
            initCallback.manager.applyInitConfig(initConfig);
        } catch (Exception e) {
            DevLogKt.logW(InitManager.LOG_PREFIX + "after init success, error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static void init(String sdkKey, InitManager.InitCallback callback) {
        try {

            // The shared base fields come first, then "appk" is replaced with the sdkKey argument.
            // "cdid" is added only when a non-empty user id is configured.
            JSONObject body = buildBaseRequestFields();
            body.put("appk", sdkKey);

            String userId = SDKConfiguration.getUserId();
            if (!TextUtils.isEmpty(userId)) {
                body.put("cdid", userId);
            }

            Map<String, String> headers = getHeaders();

            byte[] gzipData = Gzip.inGzip(body.toString().getBytes(StandardCharsets.UTF_8));

            // Every failure from here on goes through onInitFailed. A null response and a thrown
            // exception use code 1004, and the other cases reuse the HTTP code: a 500 with no
            // body, for example, gives InitError(500, msg), falling back to the default reason
            // when msg is empty.
            HttpResponse response = BaseRequest.postWithException(SDKConfiguration.getInitUrl(), headers, gzipData);

            if (response == null) {
                String initErrorReason = "SDK init failed: response is null";
                onInitFailed(callback, new InitError(1004, initErrorReason));
                return;
            }

            int code = response.getCode();

            if (response.getResponse() == null) {
                String msg = response.getMsg();
                if (TextUtils.isEmpty(msg)) {
                    msg = "SDK init failed: response is null";
                }
                onInitFailed(callback, new InitError(code, msg));
                return;
            }

            String decodeData;
            // Gzip is detected from the response bytes rather than a header. Both branches decode
            // with the platform default charset.
            if (Gzip.isGzip(response.getResponse())) {
                decodeData = new String(Gzip.unGzip(response.getResponse()));
            } else {
                decodeData = new String(response.getResponse());
            }

            if (TextUtils.isEmpty(decodeData)) {
                String initFailedReason = "SDK init failed: http response data failed, " + decodeData + ", " + code;
                onInitFailed(callback, new InitError(code, initFailedReason));
                return;
            }

            InitConfig config = initFormat(decodeData);

            if (config == null) {
                String initFailedReason = "SDK init failed: parse data failed, " + decodeData;
                onInitFailed(callback, new InitError(code, initFailedReason));
                return;
            }

            onInitSuccess(config, callback);

        } catch (Throwable e) {
            // Catching Throwable makes any exception or error during building, sending or parsing
            // end in onInitFailed with code 1004.
            String initFailedReason = "SDK init failed: catch exception, " + e.getMessage();
            onInitFailed(callback, new InitError(1004, initFailedReason));
        }
    }

    /*************************************
     * track
     *******
     */
    public static boolean track(JSONObject body) {
        // A null or empty body is rejected before any network work, and the method returns false.
        if (null == body || body.length() == 0) {
            SLogKt.sLogI(TAG + "track event failed: body is null");
            return false;
        }

        try {

            Map<String, String> headers = getHeaders();

            byte[] gzipData = Gzip.inGzip(body.toString().getBytes(StandardCharsets.UTF_8));

            HttpResponse response = BaseRequest.postWithException(SDKConfiguration.getEventUrl(), headers, gzipData);

            if (response == null) {
                SLogKt.sLogI(TAG + "track event error: response is null");
                return false;
            }

            int code = response.getCode();
            SLogKt.sLogD(TAG + "track event response code: " + code);
            // The response body is inspected for any code from 200 up. The method returns true
            // whenever a response object came back, and false only for an empty body, a null
            // response or an exception.
            if (code >= 200) {
                handleEventResponse(response);
            }
            return true;
        } catch (Exception e) {
            SLogKt.sLogW(TAG + "track event error, Exception occurred while sending message to Server: " + e.getMessage());
            return false;
        }
    }

    private static void handleEventResponse(HttpResponse response) {
        if (response == null) {
            return;
        }
        // 尝试 获取 ssid
        try {
            byte[] responseData = response.getResponse();
            // An empty body logs the response message and leaves the current ssid unchanged.
            if (responseData == null || responseData.length == 0) {
                SLogKt.sLogW(TAG + "track event response body: " + response.getMsg());
                return;
            }
            String decodeData;
            if (Gzip.isGzip(responseData)) {
                decodeData = new String(Gzip.unGzip(responseData));
            } else {
                decodeData = new String(responseData);
            }
            SLogKt.sLogD(TAG + "track event response body: " + decodeData);

            JSONObject jsonObject = new JSONObject(decodeData);
            // optString yields an empty string when "ssid" is absent, so only a non-empty value
            // reaches updateId.
            String ssid = jsonObject.optString("ssid");
            if (!TextUtils.isEmpty(ssid)) {
                AnalyseManager.getInstance().updateId(ssid);
            }

        } catch (Exception e) {
            // Decoding and JSON errors are only printed, so track's return value does not depend
            // on the response body.
            e.printStackTrace();
        }
    }

}
