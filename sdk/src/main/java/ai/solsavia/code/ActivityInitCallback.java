package ai.solsavia.code;

import ai.solsavia.analyse.core.InitCallbackImpl;
import ai.solsavia.analyse.core.InitManager;
import ai.solsavia.common.LifecycleManager;
import ai.solsavia.common.OnActivityLifecycleCallback;
import ai.solsavia.common.utils.ExecutorUtils;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity Initialization Callback
 * Activity 初始化回调
 *
 * This callback observes activity lifecycle and triggers async SDK initialization
 * when an activity is created while initialization is pending.
 *
 * 此回调监听 Activity 生命周期，并在初始化待执行时于 Activity 创建时触发异步 SDK 初始化。
 */
public class ActivityInitCallback implements OnActivityLifecycleCallback {
    /**
     * initFlag is read and cleared below without locking, so the once-only guarantee relies on
     * onActivityCreated being called on one thread.
     */
    public final InitManager initManager;
    public final String appKey;

    public ActivityInitCallback(InitManager manager, String appKey) {
        this.initManager = manager;
        this.appKey = appKey;
    }

    /**
     * Called when an Activity is created
     * 当 Activity 创建时调用
     *
     * This method checks the pending init flag and triggers SDK initialization.
     * 此方法检查待初始化标志，并触发 SDK 初始化。
     *
     * @param activity The created activity | 创建的 Activity
     * @param savedInstanceState Saved instance state | 保存的实例状态
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only initialize once
        // 只初始化一次
        if (initManager.initFlag) {
            // The flag is cleared before the callback is removed and the work is queued, so a
            // re-entrant activity creation in between does not start a second initialization.
            initManager.initFlag = false;
            // Remove this callback to avoid multiple initializations
            // 移除此回调以避免多次初始化
            LifecycleManager.removeOnActivityLifecycleCallback(this);
            // Trigger async SDK initialization
            // 触发异步 SDK 初始化
            ExecutorUtils.execute(() -> initSdk(appKey));
        }
    }

    /**
     * Initializes the SDK with the given app key
     * 使用给定的 App Key 初始化 SDK
     *
     * @param appKey The app key | App Key
     */
    public final void initSdk(String appKey) {
        InitManager.init(appKey, new InitCallbackImpl(initManager));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // No-op
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // No-op
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // No-op
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // No-op
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // No-op
    }
}
