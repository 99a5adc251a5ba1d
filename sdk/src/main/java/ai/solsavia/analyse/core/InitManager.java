/*
 * Holds the process-wide SDK initialization state as a singleton. init records the "#sdk_init"
 * timing and then runs the server handshake on a background executor, waiting for device ids first
 * if needed. RequestBuilder's result handlers write initState, initError and config back into this
 * instance and report the outcome through trackInitResult. On success, applyInitConfig pushes the
 * received settings into AnalyseManager, logging, SessionManager and EventHub.
 */
package ai.solsavia.analyse.core;

import ai.solsavia.analyse.core.internal.InitConfig;
import ai.solsavia.code.EventHub;
import ai.solsavia.code.SessionManager;
import ai.solsavia.code.InitError;
import ai.solsavia.common.DeviceIdsManager;
import ai.solsavia.common.log.LogSettingsKt;
import ai.solsavia.common.utils.ContextUtils;
import ai.solsavia.common.utils.ExecutorUtils;
import ai.solsavia.common.utils.SPUtils;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class InitManager {
    public interface InitCallback {
    }

    public final static String LOG_PREFIX = InitManager.class.getSimpleName() + ": ";

    private final AtomicInteger initCount = new AtomicInteger(0);

    public final static int INIT_STATE_NONE = 1;
    public final static int INIT_STATE_SUCCESS = 3;
    public final static int INIT_STATE_FAILED = 4;

    /**
     * Starts at INIT_STATE_NONE and is written from the executor thread by RequestBuilder's result
     * handlers. It is volatile, so isInit on other threads reads the latest value.
     */
    public volatile int initState = INIT_STATE_NONE;

    public volatile InitError initError = null;
    //初始化接口是否已经调用
    public boolean initFlag = false;

    public static final class InstanceHolder {
        public static final InitManager INSTANCE = new InitManager();
    }

    public static InitManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public InitConfig config;

    public static boolean setInitFlag(InitManager manager, boolean flag) {
        manager.initFlag = flag;
        return flag;
    }

    /**
     * Success is reported with code 200 and no reason. A failure carries the InitError's code and
     * reason, for example 1004 when no response arrived.
     */
    public static void trackInitResult(InitManager manager, InitError initError) {
        try {
            JSONObject properties = new JSONObject();
            if (initError == null) {
                properties.put("#init_code", 200);
            } else {
                properties.put("#init_code", initError.code);
                properties.put("#init_fail_reason", initError.reason);
            }
            AnalyseManager.getInstance().trackInternal("#sdk_init", properties);
        } catch (Exception e) {
        }
    }

    public boolean isInit() {
        return INIT_STATE_SUCCESS == initState;
    }

    public static void init(final String sdkKeyParam, final InitCallback callback) {
        //采集 时间
        AnalyseManager.getInstance().timeEvent("#sdk_init");
        // The handshake never runs on the calling thread. If device ids are not ready yet, the
        // request is started from prepareIds' completion callback instead, so
        // buildBaseRequestFields runs after prepareIds has finished.
        ExecutorUtils.execute(() -> {
            if (DeviceIdsManager.isReady()) {
                RequestBuilder.init(sdkKeyParam, callback);
            } else {
                DeviceIdsManager.prepareIds(ContextUtils.getApplication(), () -> {
                    RequestBuilder.init(sdkKeyParam, callback);
                    return null;
                });
            }
        });
    }

    public InitConfig getInitConfig() {
        return config;
    }


    public final void applyInitConfig(InitConfig initConfig) {
        this.config = initConfig;
        AnalyseManager analyseManager = AnalyseManager.getInstance();
        // 开启 自动埋点 上报
        analyseManager.enableInitAutoTrack(initConfig);
        // 日志 控制部分
        LogSettingsKt.setDebugEnabled(analyseManager.isLogEnabled() || (initConfig.getDebug() == 1));
        // 会话 时长
        SessionManager sessionManager = SessionManager.InstanceHolder.INSTANCE;
        // The server's idle value is in seconds, so 30 becomes 30000 ms. A zero or negative value
        // leaves the session manager's current idleTimeout unchanged.
        long idleMillis = initConfig.getIdle() * 1000L;
        initConfig.getQuiet();
        if (idleMillis > 0L) {
            sessionManager.idleTimeout = idleMillis;
        }

        EventHub eventHub = EventHub.InstanceHolder.INSTANCE;

        // mn and ci are 0 when the server config had no evc block. ci is in seconds, so 2 becomes
        // 2000 ms.
        int minBatchSize = initConfig.getMn();
        int minBatchInterval = initConfig.getCi() * 1000;

        // 持久化服务端下发的自动上报阈值条数和时间间隔
        if (minBatchSize > 0) {
            SPUtils.putInt("flush_bulk_size", minBatchSize);
        }
        // Only positive values are persisted, so a missing threshold does not overwrite a stored
        // one. The live EventHub values below fall back independently: bulk size becomes 5 when mn
        // is 0 or less, and the interval becomes 5000 ms when it is under 1000 ms, so ci 0 gives
        // 5000 while ci 1 keeps 1000.
        if (minBatchInterval > 0) {
            SPUtils.putInt("flush_bulk_interval", minBatchInterval);
        }

        //分块上报
        eventHub.bulkSize = minBatchSize <= 0 ? 5 : minBatchSize;
        //上报间隔
        eventHub.flushInterval = minBatchInterval < 1000 ? 5000 : minBatchInterval;

    }


}
