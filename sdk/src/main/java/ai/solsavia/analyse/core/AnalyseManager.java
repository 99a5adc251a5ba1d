package ai.solsavia.analyse.core;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.EmUser;
import ai.solsavia.analyse.IgnoreTrackAppClick;
import ai.solsavia.analyse.IgnoreTrackAppViewScreen;
import ai.solsavia.analyse.IgnoreTrackAppViewScreenAndAppClick;
import ai.solsavia.analyse.TrackEventListener;
import ai.solsavia.analyse.core.internal.InitConfig;
import ai.solsavia.analyse.util.SingleThreadUtils;
import ai.solsavia.code.DeviceInfoCollector;
import ai.solsavia.code.InstallTracker;
import ai.solsavia.code.StartupInitializer;
import ai.solsavia.code.UserOperationHandler;
import ai.solsavia.code.ActivityFinder;
import ai.solsavia.code.AppLifecycleMonitor;
import ai.solsavia.code.PageEventSender;
import ai.solsavia.code.PropertyValidator;
import ai.solsavia.code.ViewUtils;
import ai.solsavia.code.EventFilterSets;
import ai.solsavia.code.ClickEvent;
import ai.solsavia.code.ActivityProperties;
import ai.solsavia.code.JsonPropertyUtils;
import ai.solsavia.code.EventTimer;
import ai.solsavia.code.SessionManager;
import ai.solsavia.code.ConversionDataSync;
import ai.solsavia.code.OrientationDetector;
import ai.solsavia.code.EventHub;
import ai.solsavia.code.CrashTracker;
import ai.solsavia.code.FragmentUtils;
import ai.solsavia.code.ActivityInitCallback;
import ai.solsavia.code.EventReporter;
import ai.solsavia.code.ViewClickTracker;
import ai.solsavia.code.DurationCalculator;
import ai.solsavia.code.ClickPropertiesBuilder;
import ai.solsavia.code.ErrorLogger;
import ai.solsavia.common.LifecycleManager;
import ai.solsavia.common.log.DevLogKt;
import ai.solsavia.common.utils.AppUtils;
import ai.solsavia.common.utils.ContextUtils;
import ai.solsavia.common.utils.DeviceUtils;
import ai.solsavia.common.utils.ExecutorUtils;
import ai.solsavia.common.utils.SPUtils;
import ai.solsavia.sdk.code.R;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.SensorManager;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import static ai.solsavia.common.log.SLogKt.sLogD;
import static ai.solsavia.common.log.SLogKt.sLogI;
import static ai.solsavia.common.log.SLogKt.sLogW;

/**
 * 核心类，实现SDK的初始化、事件触发上报、事件属性动态设置和控制等功能。
 */
public class AnalyseManager {
    private static final String TAG = "AnalyseManager" + ": ";
    /**
     * Mirrors the flag passed to setLogEnable, which also forwards it to SDKConfiguration; false
     * until that call.
     */
    private boolean mLogEnabled = false;
    /**
     * Set true by the first enableAutoTrack call, even when its list is null, and never reset;
     * once true and the priority is NORMAL, isAutoTrackEventType and autoTrack use the local
     * settings instead of the server config.
     */
    private boolean mHasEnabled = false;
    /**
     * NORMAL until enableInitAutoTrack sees a config that asks for server control; SERVER makes
     * the server-side settings win over enableAutoTrack.
     */
    private AutoTrackPriority mAutoTrackPriority = AutoTrackPriority.NORMAL;
    /**
     * Start timers keyed by event name; timeEvent adds or replaces one and obtainEventDur removes
     * it, so each timer is read at most once. The concurrent map lets these calls come from
     * different threads.
     */
    private final Map<String, EventTimer> mTrackTimer = new ConcurrentHashMap<>();
    private TrackEventListener mTrackEventListener;
    // 需要过滤并且不被 AutoTrack(AppClick/AppViewScreen) 时的忽略的Activity列表
    private List<Integer> mAutoTrackIgnoredCls;
    // 需要过滤并且不被 AutoTrack(AppClick/AppViewScreen) 时的忽略的View列表
    private List<Class<?>> mIgnoredViewTypeList;
    /**
     * Event types chosen by the last enableAutoTrack call; each call replaces the whole content
     * rather than adding to it. Stays null until a non-null list is passed.
     */
    private List<EmAnalytics.AutoTrackEventType> mAutoTrackEventTypeList;
    /**
     * Created on demand by enableTrackScreenOrientation(true) and set back to null when tracking
     * is turned off.
     */
    private OrientationDetector mOrientationDetector;

    /**
     * One handler shared by every user-property call, from userSet to userUnset and userOperation.
     */
    private final UserOperationHandler mUserOperationHandler = new UserOperationHandler();

    /**
     * 单例
     */
    public static AnalyseManager getInstance() {
        return AnalyseManager.InstanceHolder.INSTANCE;
    }

    /**
     * Runs once, on the first getInstance call: starts the app lifecycle monitor, collects device
     * info and runs the startup initializer, in that order, before any instance method can be
     * reached.
     */
    private AnalyseManager() {
        AppLifecycleMonitor.getInstance().start();
        DeviceInfoCollector.getInstance().collect();
        new StartupInitializer().run();
    }

    /**
     * Replaces the locally enabled event types with the given list. The flag is set before the
     * null check, so enableAutoTrack(null) still switches isAutoTrackEventType to the local list,
     * which stays null and reports every type as disabled unless an earlier call filled it.
     * Install and crash tracking start right away when their types are in the list; exceptions are
     * only logged.
     */
    public void enableAutoTrack(final List<EmAnalytics.AutoTrackEventType> eventTypeList) {
        mHasEnabled = true;
        if (eventTypeList == null) return;
        try {
            // 开启Auto Track
            if (mAutoTrackEventTypeList == null) {
                mAutoTrackEventTypeList = new CopyOnWriteArrayList<>();
            }
            mAutoTrackEventTypeList.clear();
            mAutoTrackEventTypeList.addAll(eventTypeList);

            // TRACK_INSTALL
            if (eventTypeList.contains(EmAnalytics.AutoTrackEventType.TRACK_INSTALL)) {
                InstallTracker.Holder.INSTANCE.start();
            }
            if (eventTypeList.contains(EmAnalytics.AutoTrackEventType.TRACK_CRASH)) {
                final CrashTracker crashTracker = CrashTracker.Holder.INSTANCE;
                if (crashTracker != null) {
                    crashTracker.start();
                }
            }
        } catch (Exception e) {
            sLogW(TAG + "enableAutoTrack failed: " + e);
        }
    }

    /**
     * 开启转化事件采集
     *
     * @param syncOption 同步选项，按位组合
     * @param data        转化事件属性
     */
    public void enableConversionDataSync(int syncOption, Object data) {
        // Bits are tested one by one: syncOption 3 calls syncData with 1 and then with 2,
        // syncOption 2 calls it only with 2, and 0 or 4 call nothing.
        if ((syncOption & 1) > 0) {
            ConversionDataSync.syncData(1, data);
        }

        if ((syncOption & 2) > 0) {
            ConversionDataSync.syncData(2, data);
        }
    }

    /**
     * 根据初始化配置设置系统事件自动追踪。
     *
     * @param initConfig 初始化配置
     */
    public void enableInitAutoTrack(InitConfig initConfig) {
        // A null config resets the priority to NORMAL so local settings can decide; nothing is
        // started.
        if (initConfig == null) {
            mAutoTrackPriority = AutoTrackPriority.NORMAL;
            return;
        }
        // From here on, isAutoTrackEventType and autoTrack consult the server settings whenever
        // this sets SERVER, whatever enableAutoTrack chose.
        mAutoTrackPriority = initConfig.isAutoTrackByServer() ?
                AutoTrackPriority.SERVER : AutoTrackPriority.NORMAL;

        // TRACK_INSTALL
        if (initConfig.isAutoTrack(EmAnalytics.AutoTrackEventType.TRACK_INSTALL)) {
            InstallTracker.Holder.INSTANCE.start();
        }

        if (initConfig.isAutoTrack(EmAnalytics.AutoTrackEventType.TRACK_CRASH)) {
            final CrashTracker crashTracker = CrashTracker.Holder.INSTANCE;
            if (crashTracker != null) {
                crashTracker.start();
            }
        }
    }

    /**
     * 开启三方数据采集
     *
     * @param syncOption 同步选项，按位组合
     * @param data        三方数据属性
     */
    public void enableThirdPartyDataSync(int syncOption, Map<String, Object> data) {
        DevLogKt.logD(ConversionDataSync.TAG + "enableThirdPartyDataSync:" + syncOption + "\ndata: " + data);

        // Entries with a null or empty key are dropped while copying into a new map, so the SDK
        // keys added below go into the copy and not into the caller's map; null values are kept.
        // If iteration throws, data still points to the caller's map.
        if (data == null) {
            data = new HashMap<>();
        } else {
            HashMap<String, Object> nullableData = new HashMap<>();
            try {
                for (final Map.Entry<String, Object> entry : data.entrySet()) {
                    if (entry != null) {
                        final String k = entry.getKey();
                        final Object v = entry.getValue();
                        if (!TextUtils.isEmpty(k)) {
                            nullableData.put(k, v);
                        }
                    }
                }
                data = nullableData;
            } catch (Exception ignored) {

            }
        }

        // These four keys are written last, so they overwrite any same-named keys from the caller.
        // Example: a caller entry appKey=x is replaced by the configured SDK key.
        data.put("appKey", SDKConfiguration.getSdkKey());
        data.put("ssid", AnalyseManager.getInstance().getSSID());
        data.put("emCdid", SDKConfiguration.getUserId());
        data.put("emUid", DeviceUtils.getUUID());

        // Same bit handling as enableConversionDataSync: syncOption 3 calls syncData with 1 and
        // then with 2.
        if ((syncOption & 1) > 0) {
            ConversionDataSync.syncData(1, data);
        }

        if ((syncOption & 2) > 0) {
            ConversionDataSync.syncData(2, data);
        }
    }

    /**
     * 屏幕方向采集
     *
     * @param enable true 开启；false 关闭
     */
    public void enableTrackScreenOrientation(boolean enable) {
        try {
            final Application app = ContextUtils.getApplication();
            if (enable) {
                // The detector is created once and reused across enable calls; disabling sets it
                // to null, so the next enable builds a fresh one.
                if (mOrientationDetector == null) {
                    mOrientationDetector =
                            new OrientationDetector(app, SensorManager.SENSOR_DELAY_NORMAL);
                }
                mOrientationDetector.enable();
                mOrientationDetector.trackEnabled = true;
            } else {
                if (mOrientationDetector != null) {
                    mOrientationDetector.disable();
                    mOrientationDetector.trackEnabled = false;
                    mOrientationDetector = null;
                }
            }
        } catch (Exception e) {
            sLogW(TAG + "enableTrackScreenOrientation error: " + e.getMessage());
        }
    }

    /**
     * 将缓存中的事件发送给数据采集端。
     */
    public void flush() {
        if (!isEnabled()) {
            return;
        }
        // 向事件处理器发送 flush 消息
        EventHub.Worker worker = EventHub.InstanceHolder.INSTANCE.worker;
        Message message = Message.obtain();
        message.what = 2;
        message.obj = "";
        // Events are saved on the single pool: the flush follows the saves already submitted.
        SingleThreadUtils.getSinglePool().execute(() -> worker.handler.sendMessage(message));
    }

    /**
     * 忽略某个 View 的自动采集
     *
     * @param view 需要忽略的 View
     */
    public void ignoreView(View view) {
        if (!isEnabled()) {
            return;
        }
        if (view != null) {
            // The tag is set while holding the ViewUtils class lock, the same monitor any other
            // code synchronized on ViewUtils.class uses; a null view is ignored.
            synchronized (ViewUtils.class) {
                view.setTag(R.id.em_analytics_tag_view_ignored, "1");
            }
        }
    }

    /**
     * 清除Super属性
     */
    public void clearSuperProperties() {
        // Storing an empty string makes getSuperProperties return null, which unsetSuperProperty
        // treats as nothing to remove and setSuperProperties as an empty start. This write happens
        // on the calling thread, not on the single pool.
        SPUtils.putString("key_super_properties", "");
    }

    /**
     * 获取忽略采集的 View 类型列表
     *
     * @return View 类型列表
     */
    public List<Class<?>> getIgnoredViewTypeList() {
        // Null until ignoreViewTypes adds a type.
        return mIgnoredViewTypeList;
    }

    public OrientationDetector getOrientationDetector() {
        // Null whenever screen-orientation tracking is off or was never enabled.
        return mOrientationDetector;
    }

    /**
     * 获取当前 SDK 版本号
     *
     * @return SDK 版本号
     */
    public String getSDKVersion() {
        return "1.3.1";
    }

    public String getSSID() {
        // Returns the ssid stored by updateId, or an empty string if none was stored yet;
        // enableThirdPartyDataSync sends this value.
        return SPUtils.getString("ssid", "");
    }

    /**
     * 获取Super属性
     *
     * @return Super属性
     */
    public JSONObject getSuperProperties() {
        // Parses the stored string into a new JSONObject on every call, so callers may change the
        // result without affecting storage until they write it back. Returns null both when
        // nothing is stored and when the string cannot be parsed.
        JSONObject superProperties = null;
        try {
            String superPropertiesString = SPUtils.getString("key_super_properties", "");
            if (!TextUtils.isEmpty(superPropertiesString)) {
                superProperties = new JSONObject(superPropertiesString);
            }
        } catch (Exception ignored) {
        }
        return superProperties;
    }

    public TrackEventListener getTrackEventListener() {
        return mTrackEventListener;
    }

    /**
     * 添加需要被忽略浏览页面的Activity
     * 可以使用该方法，也可以在任意 Activity 添加 IgnoreTrackAppViewScreen
     * 注解来避免该页面 AppViewScreen 的采集。
     *
     * @param activities 需要忽略的 Activity 列表
     */
    public void ignoreAutoTrackScreens(List<Class<?>> activities) {
        if (!isEnabled()) {
            return;
        }

        // A null or empty list and null entries are ignored.
        if (activities == null || activities.isEmpty()) {
            return;
        }
        // Classes are stored as hashCode values, and both isAutoTrackAppClickIgnored and
        // isAutoTrackAppViewScreenIgnored check this same list, so an Activity added here is
        // skipped for clicks as well as screen views. Example: adding the same Activity class
        // twice stores its hash once.
        if (mAutoTrackIgnoredCls == null) {
            mAutoTrackIgnoredCls = new CopyOnWriteArrayList<>();
        }
        for (final Class<?> activity : activities) {
            if (activity != null && !mAutoTrackIgnoredCls.contains(activity.hashCode())) {
                mAutoTrackIgnoredCls.add(activity.hashCode());
            }
        }
    }

    /**
     * 该接口可以关闭某些 View 类型的自动追踪。
     *
     * @param views 需要忽略采集的 View 列表
     */
    public void ignoreViewTypes(List<Class<?>> views) {
        if (!isEnabled()) {
            return;
        }
        if (views == null || views.isEmpty()) {
            return;
        }
        // Unlike the screen list, this stores the Class objects themselves; duplicates and nulls
        // are skipped, and repeated calls add to the list rather than replacing it.
        if (mIgnoredViewTypeList == null) {
            mIgnoredViewTypeList = new CopyOnWriteArrayList<>();
        }
        for (final Class<?> view : views) {
            if (view != null && !mIgnoredViewTypeList.contains(view)) {
                mIgnoredViewTypeList.add(view);
            }
        }
    }

    /**
     * 从 AndroidManifest.xml 的 meta-data 读取 AppKey 并初始化
     *
     * @param context 上下文
     */
    public void init(Context context) {
        // Reads the key from the application's manifest meta-data; a missing or empty value stops
        // here with an info log instead of reaching init(String).
        final String appKey = AppUtils.getMetaData(
                context, "ai.solsavia.sdk.APP_KEY");
        if (TextUtils.isEmpty(appKey)) {
            sLogI("AppKey is empty in AndroidManifest.xml");
            return;
        }
        init(appKey);
    }

    /**
     * 初始化接口，对SDK进行初始化。
     *
     * @param appKey 应用的 AppKey
     */
    public void init(String appKey) {
        InitManager manager = InitManager.getInstance();
        DevLogKt.logD(InitManager.LOG_PREFIX + "SDK start init appKey: " + appKey);
        try {
            // 先加载本地缓存的初始化配置
            String cachedConfig = SPUtils.getString("em_init_config", "");
            if (!TextUtils.isEmpty(cachedConfig)) {
                InitConfig config = RequestBuilder.initFormat(cachedConfig);
                if (config != null) {
                    config.setCacheType(InitConfig.CacheType.LOCAL);
                    manager.applyInitConfig(config);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Order matters: a finished init and a pending one both return before the appKey is
        // checked or any state changes.
        if (manager.isInit()) {
            sLogD(InitManager.LOG_PREFIX + "SDK has already init");
            return;
        }
        if (2 == manager.initState) {
            sLogD(InitManager.LOG_PREFIX + "SDK is init pending");
            return;
        }
        if (TextUtils.isEmpty(appKey)) {
            sLogW(InitManager.LOG_PREFIX + "init failed: appKey is empty!");
            return;
        }
        // Marking the state as pending before the remaining steps makes a repeated init call
        // return at the check above instead of registering a second lifecycle callback.
        manager.initState = 2;
        SDKConfiguration.setSdkKey(appKey);
        // The callback gets the manager and key so it can complete the init when an Activity
        // appears.
        LifecycleManager.addOnActivityLifecycleCallback(new ActivityInitCallback(manager, appKey));
        SessionManager session = SessionManager.InstanceHolder.INSTANCE;
        // A session id is created only when none exists, and its start time is set only if the app
        // is already in the foreground; otherwise startTime is left as it was.
        if (TextUtils.isEmpty(session.sessionId)) {
            session.sessionId = UUID.randomUUID().toString();
            if (LifecycleManager.isAppForeground()) {
                session.startTime = SystemClock.elapsedRealtime();
            }
        }
        // Crash tracking starts on every init that gets this far, whatever the auto-track settings
        // say.
        CrashTracker.Holder.INSTANCE.start();
        // With no current Activity, init is deferred. initFlag tells the lifecycle callback to
        // finish the job.
        if (ContextUtils.getActivity() == null) {
            // 暂无 Activity，标记为等待
            manager.initFlag = true;
            DevLogKt.logW(InitManager.LOG_PREFIX + " Init return: No resumed Activity");
            return;
        }
        // With an Activity present, the init runs now and reports back through InitCallbackImpl.
        InitManager.init(appKey, new InitCallbackImpl(manager));
    }

    /**
     * 用户登录，设置账号ID
     *
     * @param accountId 账号ID
     */
    public void login(String accountId) {
        // An empty id, or the same id as the stored user id, is rejected, so repeated login calls
        // emit #user_login only once per change.
        if (TextUtils.isEmpty(accountId)) {
            sLogW(TAG + "accountId is empty, return");
            return;
        }
        if (accountId.equals(SDKConfiguration.getUserId())) {
            sLogW(TAG + "accountId is unchanged, return");
            return;
        }
        SDKConfiguration.setUserId(accountId);
        // Wall-clock login time, read by logout to compute #duration; 0 means no login is
        // recorded.
        SPUtils.putLong("key_login_time", System.currentTimeMillis());
        trackInternal("#user_login", null);
    }

    /**
     * 用户登出，上报登录时长
     */
    public void logout() {
        try {
            // #user_logout is saved on the single pool after the user id is cleared, so it carries
            // the departing user id itself.
            String userId = SDKConfiguration.getUserId();
            SDKConfiguration.setUserId("");
            JSONObject properties = new JSONObject();
            if (!TextUtils.isEmpty(userId)) {
                properties.put("#cdid", userId);
            }
            // A login time of 0 means no login was recorded, so #duration is left out; otherwise
            // the result of DurationCalculator is added only when positive.
            long loginTime = SPUtils.getLong("key_login_time", 0L);
            if (loginTime > 0L) {
                Float duration = DurationCalculator.calculate(loginTime, System.currentTimeMillis());
                if (duration > 0.0F) {
                    properties.put("#duration", duration);
                }
            }
            trackInternal("#user_logout", properties);
            // Resetting the login time after queuing the event means a second logout sends no
            // #duration; flush then pushes the queued events out.
            SPUtils.putLong("key_login_time", 0L);
            flush();
        } catch (Exception ignored) {
        }
    }

    /**
     * 取出事件计时器，返回经过的毫秒数
     *
     * @param eventName 事件名称
     * @return 经过的毫秒数，没有计时器时返回 0
     */
    public long obtainEventDur(String eventName) {
        // remove makes the read consuming: a second call for the same name, or a name never passed
        // to timeEvent, returns 0. The result is the elapsedRealtime clock now minus the timer's
        // startTime.
        EventTimer timer = mTrackTimer.remove(eventName);
        if (timer != null) {
            return SystemClock.elapsedRealtime() - timer.startTime;
        }
        return 0L;
    }

    public boolean isAutoTrackAppClickIgnored(Class<?> cls) {
        // Check order: the ignore list by hash code, then the combined annotation, then the
        // click-only annotation; a null class is never ignored. The screen-view check below uses
        // the same list and combined annotation but its own screen-only annotation.
        if (cls == null) return false;
        if (mAutoTrackIgnoredCls != null && mAutoTrackIgnoredCls.contains(cls.hashCode()))
            return true;

        IgnoreTrackAppViewScreenAndAppClick im = cls.getAnnotation(IgnoreTrackAppViewScreenAndAppClick.class);
        if (im != null) return true;

        final IgnoreTrackAppClick ic = cls.getAnnotation(IgnoreTrackAppClick.class);
        return ic != null;
    }

    public boolean isAutoTrackAppViewScreenIgnored(Class<?> cls) {
        if (cls == null) return false;
        if (mAutoTrackIgnoredCls != null && mAutoTrackIgnoredCls.contains(cls.hashCode()))
            return true;
        final IgnoreTrackAppViewScreenAndAppClick im = cls.getAnnotation(IgnoreTrackAppViewScreenAndAppClick.class);
        if (im != null) return true;

        final IgnoreTrackAppViewScreen ia = cls.getAnnotation(IgnoreTrackAppViewScreen.class);
        return ia != null;
    }

    /**
     * Local settings apply only when the priority is NORMAL and enableAutoTrack has run. Example:
     * after enableAutoTrack with a list holding only TRACK_CRASH, TRACK_CRASH gives true and
     * TRACK_INSTALL false. In every other case, including before any enableAutoTrack call,
     * EventReporter decides.
     */
    public boolean isAutoTrackEventType(EmAnalytics.AutoTrackEventType eventType) {
        if (eventType == null) {
            sLogD(TAG + "AutoTrackEventType ignored: eventType is null, return");
            return false;
        }
        boolean enable;
        if (AutoTrackPriority.SERVER != mAutoTrackPriority && mHasEnabled) {
            // enableAutoTrack(null) sets the flag without creating the list, which lands here and
            // disables every type.
            if (mAutoTrackEventTypeList == null) {
                return false;
            }
            enable = mAutoTrackEventTypeList.contains(eventType);
            if (!enable) {
                sLogD(TAG + "AutoTrackEventType ignored: " +
                        eventType.name());
            }
            return enable;
        } else {
            return EventReporter.isAutoTrackEnabled(eventType);
        }
    }

    public boolean isEnabled() {
        // Returns true unconditionally, so every isEnabled guard in this class passes.
        return true;
    }

    /**
     * 是否允许 Log 开启
     *
     * @return 默认返回 false
     */
    public boolean isLogEnabled() {
        return mLogEnabled;
    }

    /**
     * 对WebView 的 js 开启调用 Android 代码能力
     */
    public void setJsBridge(final WebView webView) {
        if (webView == null) {
            sLogW(TAG + "SetJsBridge failed due to parameter webView is null");
            return;
        }
        // WebView methods must be called on the UI thread, so the settings change and bridge
        // registration are posted there; JavaScript must be enabled for the page to call the
        // bridge object named EventTracker_JS_Bridge.
        ExecutorUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webView.addJavascriptInterface(new JsInterface(), "EventTracker_JS_Bridge");
            }
        });
    }

    /**
     * 开启 Log
     *
     * @param enabled 是否需要开启Log
     */
    public void setLogEnable(boolean enabled) {
        mLogEnabled = enabled;
        // The flag is stored both here and in SDKConfiguration; isLogEnabled reads only the local
        // copy.
        SDKConfiguration.setDebug(enabled);
    }

    /**
     * 设置事件上报回调接口
     *
     * @param eventListener 事件上报回调接口
     */
    public void setTrackEventListener(TrackEventListener eventListener) {
        mTrackEventListener = eventListener;
    }

    public void signup(final String signupType) {
        try {
            JSONObject properties = new JSONObject();
            // A null signupType leaves #signup_type out, since JSONObject.put with a null value
            // removes the key.
            properties.put("#signup_type", signupType);
            trackInternal("#user_signup", properties);
        } catch (Exception ignored) {
        }
    }

    /**
     * 初始化事件计时器,同一个event事件前后 timeEvent 会有时间统计。
     *
     * @param eventName 事件名称
     */
    public void timeEvent(String eventName) {
        if (!isEnabled()) {
            return;
        }
        if (TextUtils.isEmpty(eventName)) {
            sLogW("Check event name failed: event name is empty");
            return;
        }
        // A second call with the same name replaces the timer, restarting the measurement that
        // obtainEventDur will return.
        mTrackTimer.put(eventName, new EventTimer());
    }

    /**
     * 上报用户属性操作
     *
     * @param user {@link EmUser}
     */
    public void trackUser(EmUser user) {
        if (user != null) {
            user.track();
        }
    }

    /**
     * 取消设置Super属性
     *
     * @param superPropertyNames Super属性名称
     */
    public void unsetSuperProperty(final String... superPropertyNames) {
        if (superPropertyNames == null || superPropertyNames.length == 0) {
            return;
        }

        // The change is queued on the single pool, the same one setSuperProperties uses, so the
        // read-modify-write steps of both methods follow the pool's order. Nothing is written when
        // no super properties are stored; names not present are simply skipped.
        SingleThreadUtils.getSinglePool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject superProperties = getSuperProperties();
                    if (superProperties == null || superProperties.length() == 0) {
                        return;
                    }
                    for (final String propertyName : superPropertyNames) {
                        superProperties.remove(propertyName);
                    }
                    // 保存 Super properties
                    SPUtils.putString("key_super_properties", superProperties.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 更新 ssid
     *
     * @param id 新的 ssid
     */
    public void updateId(final String id) {
        // Empty ids are ignored, so getSSID keeps returning the last non-empty value.
        if (TextUtils.isEmpty(id)) return;
        SPUtils.putString("ssid", id);
    }

    public void userOperation(final String operation, final JSONObject properties) {
        mUserOperationHandler.send(operation, properties);
    }

    /**
     * NORMAL lets enableAutoTrack settings decide once they exist; SERVER makes
     * isAutoTrackEventType and autoTrack follow the server-side settings.
     */
    public enum AutoTrackPriority {
        NORMAL,
        SERVER
    }

    /**
     * 单例内部类，确保 instance 在使用过程中具有一致性
     */
    public static final class InstanceHolder {
        /**
         * Created when InstanceHolder is first loaded, which the JVM does once under its
         * class-initialization locking, so concurrent first calls still share one instance.
         */
        public static final AnalyseManager INSTANCE = new AnalyseManager();
    }

    /**
     * Super属性设置，SDK会缓存起来
     *
     * @param superProperties Super属性参数
     */
    public void setSuperProperties(final JSONObject superProperties) {
        // Null or empty input returns at once, and invalid keys or values reject the whole object
        // before anything is queued.
        if (superProperties == null || superProperties.length() == 0) {
            return;
        }

        if (!PropertyValidator.validate(superProperties, "#", null)) {
            sLogW(TAG + "setSuperProperties failed, The properties contains invalid key or value: " +
                    superProperties);
            return;
        }

        // Runs on the single pool; the stored object, or a new one if none is stored, is passed to
        // merge together with the new properties, and that stored object is what gets written
        // back.
        SingleThreadUtils.getSinglePool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject originSuperProperties = getSuperProperties();
                    JSONObject toSaveProperties = originSuperProperties == null ? new JSONObject() :
                            originSuperProperties;

                    JsonPropertyUtils.merge(superProperties, toSaveProperties);
                    // 存入 SharedPreferences
                    SPUtils.putString("key_super_properties", toSaveProperties.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * track接口，可以帮助记录用户的自身的行为，例如按钮点击等等
     *
     * @param eventName  事件名称,参考命名规则
     * @param properties 事件属性参数
     */
    public void track(String eventName, final JSONObject properties) {
        if (!isEnabled()) {
            sLogW(TAG + "track event " + eventName + " failed: SDK disabled");
            return;
        }
        if (TextUtils.isEmpty(eventName)) {
            sLogW(TAG + "track event " + eventName + " failed: event name is null");
            return;
        }
        // Names starting with # are used by the SDK's own events such as #user_login and #iap,
        // which go straight to trackInternal.
        if (eventName.startsWith("#")) {
            sLogW(TAG + "Check event name failed: event name starts with '" + "#" + "' is not allowed: " +
                    eventName);
            return;
        }
        if (null != properties) {
            // A failed validation is only logged; the event is still passed on with the same
            // properties.
            if (!PropertyValidator.validate(properties, "#", null)) {
                sLogW(TAG + "track event " + eventName + " failed: properties is not allowed.");
            }
        }

        trackInternal(eventName, properties);
    }

    /**
     * 记录内购事件
     *
     * @param revenue    事件收入
     * @param currency   货币符号
     * @param properties 事件属性参数
     */
    public void trackIAP(double revenue, String currency, final JSONObject properties) {
        try {
            if (null != properties) {
                if (!PropertyValidator.validate(properties, "#", null)) {
                    sLogW(TAG + "trackIAP properties failed: properties is not allowed.");
                }
            }

            JSONObject jsonObject = properties != null ? properties : new JSONObject();
            // The revenue keys are put into the caller's object itself when one is given, so the
            // caller sees #em_revenue and #currency added; a null currency leaves #currency out.
            jsonObject.put("#em_revenue", revenue);
            jsonObject.put("#currency", currency);
            trackInternal("#iap", jsonObject);
        } catch (Exception ignored) {
        }
    }

    /**
     * 内建版本的track 不会针对property进行校验
     *
     * @param eventName  事件名称
     * @param properties 事件属性参数
     */
    public void trackInternal(String eventName, final JSONObject properties) {
        // No name or property checks happen here; callers do their own, and saving happens
        // asynchronously in EventReporter.
        EventReporter.InstanceHolder.INSTANCE.saveEventAsync(eventName, properties);
    }

    /**
     * 上报Fragment 页面离开事件
     * 离开的时候会上报浏览时长 #duration
     *
     * @param fragment 自定义Fragment
     */
    public void trackPageLeave(Object fragment) {
        final String tag = PageEventSender.LOG_PREFIX;
        try {
            if (!getInstance().isEnabled()) {
                sLogW(tag + "EM SDK not enable, trackViewScreen return");
                return;
            }
            if (FragmentUtils.isFragmentClass(fragment)) {
                // Removing the properties stored under the fragment's hash code means a second
                // leave for the same fragment finds null and sends the event without a duration.
                JSONObject eventProperties =
                        PageEventSender.pageProperties.remove(fragment.hashCode());
                if (eventProperties != null) {
                    // The start time is taken out before sending so this internal key does not
                    // reach the event; a missing key yields 0 from optLong.
                    long startTime = eventProperties.optLong("key_page_start_time");
                    eventProperties.remove("key_page_start_time");

                    //Set Duration
                    Float duration = DurationCalculator.calculate(startTime, SystemClock.elapsedRealtime());
                    if (duration > 0) {
                        eventProperties.put("#duration", duration);
                    }
                }

                PageEventSender.sendPageLeave(fragment, eventProperties);
                return;
            }

            // Objects that are not fragments are logged and skipped; no event is sent.
            sLogW(tag + "Not valid Fragment, trackViewScreen return, " + fragment);
        } catch (Exception e) {
            ErrorLogger.log(new StringBuilder(), PageEventSender.LOG_PREFIX,
                    "trackPageLeaveEvent failed: ", e);
        }
    }

    /**
     * 上报Fragment 页面浏览事件
     *
     * @param fragment 自定义Fragment
     */
    public void trackPageView(Object fragment) {
        final String tag = PageEventSender.LOG_PREFIX;
        try {
            if (!getInstance().isEnabled()) {
                sLogW(tag + "EM SDK not enable, trackViewScreen return");
                return;
            }
            if (FragmentUtils.isFragmentClass(fragment)) {
                PageEventSender.recordStart(fragment);

                // Properties are built with a null Activity, from the fragment alone.
                JSONObject currentProperties =
                        ActivityProperties.buildProperties(null, fragment);

                PageEventSender.sendPageView(fragment, ActivityProperties
                        .getPageName(fragment), currentProperties);
                return;
            }

            sLogW(tag + "Not valid Fragment, trackViewScreen return, " + fragment);
        } catch (Exception e) {
            ErrorLogger.log(new StringBuilder(),
                    tag, "trackFragmentViewScreen fragment failed: ", e);
        }
    }

    /**
     * 记录收入事件
     *
     * @param eventName  事件名称，事件名称需要遵循命名规则
     * @param revenue    事件收入
     * @param currency   货币符号
     * @param properties 事件属性参数
     */
    public void trackRevenue(String eventName, double revenue, String currency,
                             final JSONObject properties) {
        try {
            // Same name rules as track: empty names and #-prefixed names are rejected with a
            // warning.
            if (TextUtils.isEmpty(eventName)) {
                sLogW(TAG + "track revenue event " + eventName + " failed: event name is null");
                return;
            }

            if (eventName.startsWith("#")) {
                sLogW(TAG + "Check event name failed: event name starts with '" + "#" + "' is not allowed: " +
                        eventName);
                return;
            }


            // As in trackIAP, a failed validation only logs, and the revenue keys are written into
            // the caller's object when one is given.
            if (null != properties) {
                if (!PropertyValidator.validate(properties, "#", null)) {
                    sLogW(TAG + "trackIAP properties failed: properties is not allowed.");
                }
            }
            JSONObject jsonObject = properties != null ? properties : new JSONObject();
            jsonObject.put("#em_revenue", revenue);
            jsonObject.put("#currency", currency);

            trackInternal(eventName, jsonObject);
        } catch (Exception ignored) {
        }
    }

    /**
     * 上报事件
     *
     * @param groupType  已开启的自动采集事件类型标志
     * @param eventType  自动采集的事件类型 AutoTrackEventType
     * @param eventName  事件名称，遵循命名规则
     * @param properties 事件属性参数，遵循属性命名规则
     */
    public void autoTrack(int groupType, int eventType, String eventName, final JSONObject properties) {
        // A non-positive eventType is rejected because it is used as a bit mask below.
        if (eventType <= 0) {
            sLogW(TAG + "track event " + eventName + " failed: eventType is null.");
            return;
        }

        if (TextUtils.isEmpty(eventName)) {
            sLogW(TAG + "track event " + eventName + " failed: eventName is null.");
            return;
        }

        // The server config decides when the priority is SERVER or enableAutoTrack was never
        // called; if no config is loaded yet the event is dropped without a log.
        if (AutoTrackPriority.SERVER == mAutoTrackPriority || !mHasEnabled) {
            InitConfig initConfig = InitManager.getInstance().getInitConfig();
            if (initConfig != null) {
                if (initConfig.isAutoTrack(eventType)) {
                    trackInternal(eventName, properties);
                } else {
                    sLogW(TAG + "track event " + eventName + " failed: config not allowed.");
                }
            }
        } else {
            // The local check needs every bit of eventType in groupType. Example: groupType 5
            // (binary 101) with eventType 4 gives 4 == 4, tracked; eventType 2 gives 0, dropped;
            // eventType 6 gives 4, not 6, dropped.
            if ((groupType & eventType) == eventType) {
                trackInternal(eventName, properties);
            } else {
                sLogW(TAG + "track event " + eventName + " failed: AutoTrack not enable.");
            }
        }
    }

    /**
     * 上报页面点击事件
     *
     * @param view 被点击View
     */
    public void trackViewClick(View view) {
        final String tag = ViewClickTracker.LOG_PREFIX;
        try {
            Activity activity = null;
            Object fragment = null;
            ClickEvent clickEvent = null;
            // A null view, or a view without a context, produces no event.
            if (view != null) {
                final Context context = view.getContext();
                if (context != null) {
                    activity = ActivityFinder.findActivity(context, view);
                    fragment = FragmentUtils.getFragmentFromView(view, activity);
                    clickEvent = new ClickEvent(activity, fragment, view);
                }
            }

            // clickEvent is non-null only when the view and its context exist, so the view is known
            // to be non-null below.
            if (clickEvent != null) {
                JSONObject properties = new JSONObject();
                // The builder may return null, in which case no click is sent; the view's pressed
                // state at the time of the call is passed along.
                properties = ClickPropertiesBuilder.build(clickEvent, properties, view.isPressed());
                if (properties != null) {
                    ViewClickTracker.trackAppClick(properties, view);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(new StringBuilder(),
                    tag, "trackViewOnClick error: ", e
            );
        }
    }

    /**
     * 用于修改User属性
     * 设置用户属性，目标属性数值类型，添加传入的数值	add
     *
     * @param properties 属性参数
     */
    public void userAdd(final Map<String, ? extends Number> properties) {
        // A null map returns silently while an empty one logs a warning; neither sends anything.
        if (properties == null) {
            return;
        }
        if (properties.isEmpty()) {
            sLogW(UserOperationHandler.TAG + "userAdd return, The property is empty");
        } else {
            // The map becomes a JSONObject; a validation failure is logged, and the object is
            // still sent when it has any entries.
            JSONObject jsonObject = new JSONObject(properties);
            if (!PropertyValidator.validate(jsonObject, "#", null)) {
                sLogW(UserOperationHandler.TAG + "The properties contains invalid key or value: " + jsonObject);
            }
            if (jsonObject.length() != 0) {
                mUserOperationHandler.send("#user_add", jsonObject);
            }
        }
    }

    /**
     * 构建用户附加属性
     *
     * @param properties 用户属性参数
     */
    public void userAppend(Map<String, List<Object>> properties) {
        // The map is handed over as is; any checks happen inside the handler.
        mUserOperationHandler.sendAppend("#user_append", properties);
    }

    /**
     * 删除用户
     */
    public void userDelete() {
        // Sends #user_del with null properties.
        mUserOperationHandler.send("#user_del", null);
    }

    /**
     * 直接设置用户属性，如果该属性已经存在 则覆盖	set
     *
     * @param properties 属性参数
     */
    public void userSet(final JSONObject properties) {
        // Validation runs before the null check and only logs; a null or empty object then logs a
        // warning and sends nothing.
        if (!PropertyValidator.validate(properties, "#", null)) {
            sLogW(UserOperationHandler.TAG + "The properties contains invalid key or value: " + properties);
        }
        if (properties != null && properties.length() != 0) {
            mUserOperationHandler.send("#user_set", properties);
        } else {
            sLogW(UserOperationHandler.TAG + "userSet return, The property is empty");
        }
    }

    /**
     * 每个属性只设置一次，如果已经设置过 就不再设置
     *
     * @param properties 用户属性参数
     */
    public void userSetOnce(final JSONObject properties) {
        // Same flow as userSet, but validation also receives the set-once key set from
        // EventFilterSets.
        if (!PropertyValidator.validate(properties, "#", EventFilterSets.SET_ONCE_KEYS)) {
            sLogW(UserOperationHandler.TAG + "The properties contains invalid key or value: " + properties);
        }
        if (properties != null && properties.length() != 0) {
            mUserOperationHandler.send("#user_set_once", properties);
        } else {
            sLogW(UserOperationHandler.TAG + "userSetOnce return, The property is empty");
        }
    }

    /**
     * 新传入的属性值如果在用户属性中不存在 插入到末尾(uniqAppend)
     *
     * @param properties 用户属性参数
     */
    public void userUniqAppend(Map<String, List<Object>> properties) {
        mUserOperationHandler.sendAppend("#user_uniq_append", properties);
    }

    /**
     * 删除用户属性
     *
     * @param propertyNames 属性名称
     */
    public void userUnset(final String... propertyNames) {
        // Each non-empty name becomes a key with value 0; empty names are skipped and duplicates
        // collapse. Example: names a, empty and a give {"a":0}, sent as #user_unset. Nothing is
        // sent when no usable name remains.
        if (getInstance().isEnabled() && propertyNames != null) {
            JSONObject properties = new JSONObject();
            for (String propertyName : propertyNames) {
                try {
                    if (!TextUtils.isEmpty(propertyName)) {
                        properties.put(propertyName, 0);
                    }
                } catch (Exception ignored) {
                }
            }
            if (!PropertyValidator.validate(properties, "#", null)) {
                sLogW(UserOperationHandler.TAG + "The properties contains invalid key or value: " + properties);
            }
            if (properties.length() > 0) {
                mUserOperationHandler.send("#user_unset", properties);
            }
        }
    }

}
