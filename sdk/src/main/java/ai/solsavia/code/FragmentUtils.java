package ai.solsavia.code;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.common.log.SLogKt;
import ai.solsavia.sdk.code.R;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * Utility class for fragment operations
 * Fragment 操作的工具类
 * <p>
 * This class provides utility methods for fragment handling, caching and visibility checks.
 * It maintains a cache of fragments.
 * 此类提供Fragment处理、缓存和可见性检查的工具方法。
 * 维护Fragment缓存。
 */
public class FragmentUtils {
    public static final String TAG = "ʽʾ: "; // Logging tag | 日志标签
    /**
     * A capacity of Integer.MAX_VALUE means entries are never evicted by size; each value is
     * weakly held, so a collected fragment leaves a stale entry that gets replaced on the next
     * lookup.
     */
    public static LruCache<String, WeakReference<Object>> fragmentCache = new LruCache<>(Integer.MAX_VALUE); // Fragment cache

    // ================== Fragment Cache Operations ==================
    // ================= Fragment 缓存操作 =================

    /**
     * Gets or creates a fragment instance from cache or by class name
     * 从缓存或通过类名获取或创建 Fragment 实例
     * <p>
     * This method first checks the cache for an existing fragment instance.
     * If not found, it creates a new instance and caches it.
     * 此方法首先检查缓存中是否存在现有的 Fragment 实例。
     * 如果找不到，则创建新实例并缓存。
     *
     * @param fragmentClassName Fragment class name | Fragment 类名
     * @return Fragment instance, or null if creation fails | Fragment 实例，创建失败则返回 null
     */
    public static Object getOrCreateFragment(String fragmentClassName) {
        // Returns null for an empty name or when the class cannot be loaded or instantiated;
        // callers must handle null.
        try {
            if (!TextUtils.isEmpty(fragmentClassName)) {
                WeakReference<Object> cache = null;
                // android.util.LruCache exists only from API 12, so on older devices the cache is
                // skipped and a new instance is built on every call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
                    cache = fragmentCache.get(fragmentClassName);
                if (cache != null) {
                    Object fragment = cache.get();
                    if (fragment != null) return fragment;
                }
                Class<?> fragmentClass = Class.forName(fragmentClassName);
                // newInstance needs a public no-argument constructor; the result is a detached
                // instance, not the fragment shown on screen.
                Object fragment = fragmentClass.newInstance();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
                    fragmentCache.put(fragmentClassName, new WeakReference<>(fragment));

                return fragment;
            }
        } catch (Exception e) {
            ErrorLogger.log(new StringBuilder(), TAG, "getFragmentFromCache failed: ", e);
        }
        return null;
    }

    /**
     * Checks if a fragment is currently visible to the user
     * 检查 Fragment 是否当前对用户可见
     * <p>
     * This method checks if the fragment is visible considering its parent fragment visibility.
     * 此方法检查 Fragment 的可见性，同时考虑其父 Fragment 的可见性。
     *
     * @param fragment Fragment to check | 要检查的 Fragment
     * @return true if fragment is visible, false otherwise | 如果 Fragment 可见则返回 true，否则返回 false
     */
    public static boolean isFragmentVisible(Object fragment) {
        // If the fragment has no public getParentFragment, the parent stays null and only the
        // fragment's own state is checked.
        Object parentFragment = null;
        try {
            Method getParentFragmentMethod = fragment.getClass().getMethod("getParentFragment");
            parentFragment = getParentFragmentMethod.invoke(fragment);
        } catch (Exception e) {
            ErrorLogger.log(new StringBuilder(), TAG, "getParentFragmentMethod failed: ", e);
        }
        try {
            // All three conditions must hold: not hidden, user-visible hint true and resumed. Any
            // reflection failure in these helpers counts as not visible, except isHidden, where a
            // failure counts as not hidden.
            if (parentFragment == null) {
                // No parent fragment, check if current fragment is visible
                // 没有父 Fragment，检查当前 Fragment 是否可见
                return !isHidden(fragment) && isUserVisibleHint(fragment) && isResumed(fragment);
            } else {
                // Has parent fragment, check visibility of both current and parent
                // 有父 Fragment，检查当前和父 Fragment 的可见性
                return !isHidden(fragment) && isUserVisibleHint(fragment) && isResumed(fragment)
                        && !isHidden(parentFragment) && isUserVisibleHint(parentFragment) && isResumed(parentFragment);
            }
        } catch (Exception e) {
            ErrorLogger.log(new StringBuilder(), TAG, "isFragmentVisible failed: ", e);
            return false;
        }
    }

    /**
     * Gets fragment instance from view tag
     * 从 View 标签获取 Fragment 实例
     * <p>
     * This method extracts fragment class name from view tags and retrieves or creates the fragment instance.
     * 此方法从 View 标签中提取 Fragment 类名，并获取或创建 Fragment 实例。
     *
     * @param view     View to check for fragment tag | 要检查 Fragment 标签的 View
     * @param activity Activity context (optional) | Activity 上下文（可选）
     * @return Fragment instance, or null if not found | Fragment 实例，未找到则返回 null
     */
    public static Object getFragmentFromView(View view, Activity activity) {
        // The second tag, when set, overrides the first; the decor view and the ancestors are
        // searched only when neither tag is set on the view.
        String viewFragmentName = "";
        if (null != view) {
            try {
                // Get fragment class name from view tags
                // 从 View 标签获取 Fragment 类名
                viewFragmentName = (String) view.getTag(R.id.em_analytics_tag_view_fragment_name);
                String viewFragmentName2 = (String) view.getTag(R.id.em_analytics_tag_view_fragment_name2);
                if (!TextUtils.isEmpty(viewFragmentName2)) viewFragmentName = viewFragmentName2;

                if (TextUtils.isEmpty(viewFragmentName)) {
                    Activity viewActivity = activity;
                    if (viewActivity == null) {
                        Context context = view.getContext();
                        viewActivity = ActivityFinder.findActivity(context, view);
                    }

                    // 获取rootView中设置的Fragment名字
                    if (viewActivity != null) {
                        Window window = viewActivity.getWindow();
                        // The ancestor search runs only while the window is active and its root
                        // view carries a fragment-name tag, and it stops at the first ancestor
                        // that has a non-empty tag.
                        if (window != null && window.isActive()) {
                            View rootView = window.getDecorView().getRootView();
                            Object fragmentName = rootView.getTag(R.id.em_analytics_tag_view_fragment_name);
                            if (fragmentName != null) {
                                // 尝试获取parent中的fragmentName
                                try {
                                    ViewParent viewParent = view.getParent();
                                    while (TextUtils.isEmpty(viewFragmentName) && viewParent instanceof View) {
                                        View parentView = (View) viewParent;
                                        viewFragmentName = (String) parentView.getTag(R.id.em_analytics_tag_view_fragment_name);
                                        viewParent = viewParent.getParent();
                                    }
                                } catch (Exception e) {
                                    // A failure during the parent walk clears the name, so
                                    // getOrCreateFragment gets an empty name and returns null.
                                    viewFragmentName = "";
                                }
                            }
                        }
                    }
                }
                return getOrCreateFragment(viewFragmentName);
            } catch (Exception e) {
                // A tag that is not a String causes a ClassCastException here, and the method
                // returns null.
                return null;
            }
        }
        return null;
    }

    /**
     * Checks if fragment is user visible
     * 检查 Fragment 是否用户可见
     *
     * @param fragment Fragment to check | 要检查的 Fragment
     * @return true if user visible, false otherwise | 如果用户可见则返回 true，否则返回 false
     */
    public static boolean isUserVisibleHint(Object fragment) {
        try {
            java.lang.reflect.Method method = fragment.getClass().getMethod("getUserVisibleHint");
            return (Boolean) method.invoke(fragment);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks if fragment is resumed
     * 检查 Fragment 是否已恢复
     *
     * @param fragment Fragment to check | 要检查的 Fragment
     * @return true if resumed, false otherwise | 如果已恢复则返回 true，否则返回 false
     */
    public static boolean isResumed(Object fragment) {
        try {
            java.lang.reflect.Method method = fragment.getClass().getMethod("isResumed");
            return (Boolean) method.invoke(fragment);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks if object is a Fragment instance (supports both AndroidX and Support Library)
     * 检查对象是否是 Fragment 实例（支持 AndroidX 和 Support 库）
     *
     * @param object Object to check | 要检查的对象
     * @return true if object is a Fragment, false otherwise | 如果对象是 Fragment 则返回 true，否则返回 false
     */
    public static boolean isFragmentClass(Object object) {
        if (object == null) {
            return false;
        }

        // Each fragment base class is loaded by name, so the method works when any of the
        // platform, support or AndroidX classes is missing at runtime.
        Class<?> fragmentCls = null;
        Class<?> supportFragmentCls = null;
        Class<?> androidxFragmentCls = null;
        try {
            fragmentCls = Class.forName("android.app.Fragment");
        } catch (Exception e) {
        }
        try {
            supportFragmentCls = Class.forName("android.support.v4.app.Fragment");
        } catch (Exception e) {

        }
        try {
            androidxFragmentCls = Class.forName("androidx.fragment.app.Fragment");
        } catch (Exception e) {

        }

        // Without any of the three base classes, no object can count as a fragment.
        if (null == supportFragmentCls && null == androidxFragmentCls && null == fragmentCls) {
            return false;
        }
        try {
            return (null != supportFragmentCls && supportFragmentCls.isInstance(object))
                    || (null != androidxFragmentCls && androidxFragmentCls.isInstance(object))
                    || (null != fragmentCls && fragmentCls.isInstance(object));
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Checks if fragment is hidden
     * 检查 Fragment 是否隐藏
     *
     * @param fragment Fragment to check | 要检查的 Fragment
     * @return true if hidden, false otherwise | 如果隐藏则返回 true，否则返回 false
     */
    public static boolean isHidden(Object fragment) {
        try {
            java.lang.reflect.Method method = fragment.getClass().getMethod("isHidden");
            return (Boolean) method.invoke(fragment);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Determines if the fragment should be tracked for page views.
     * 判定 Fragment 是否需要记录页面埋点
     *
     * <p>This method checks if the fragment is null or belongs to ignored classes.</p>
     * <p>此方法检查 Fragment 是否为 null 或属于被忽略的类。</p>
     *
     * @param fragment The Fragment instance to check {@link Object} | 要检查的 Fragment 实例 {@link Object}
     * @return true if the fragment should be tracked, false otherwise | 如果 Fragment 应该被追踪则返回 true，否则返回 false
     */
    public static boolean shouldTrackFragment(final Object fragment) {
        // The checks run in order and stop at the first failure: null, screen-view auto-tracking
        // turned off, the host activity ignored, then the excluded fragment class.
        if (fragment == null) {
            // If the fragment is null
            // 如果 Fragment 为 null
            SLogKt.sLogD(TAG + "fragment is null, return");
            return false;
        }

        // 1. Check if AutoTrack_Event_AppViewScreen is enabled
        // 判定Analytics设置的AutoTrack_Event_AppViewScreen是否为false
        if (!AnalyseManager.getInstance().isAutoTrackEventType(EmAnalytics.AutoTrackEventType.TRACK_SCREEN_VIEW)) {
            SLogKt.sLogD(TAG + "AutoTrackEventType TRACK_SCREEN_VIEW ignored, return: " + fragment);
            return false;
        }

        // 2. Check the host Activity AutoTrackAppViewScreen ignored
        // 判定Analytics设置的Activity AutoTrackAppViewScreen ignored是否为false
        Activity activity = getActivity(fragment);
        // A fragment that is not yet attached has no activity, so the activity ignore rule is
        // skipped instead of rejecting it.
        if (activity != null) {
            if (AnalyseManager.getInstance().isAutoTrackAppViewScreenIgnored(activity.getClass())) {
                SLogKt.sLogD(TAG + "Activity AutoTrackAppViewScreen ignored is false, return: " + fragment);
                return false;
            }
        }

        // 3. Skip Glide's SupportRequestManagerFragment
        // 忽略 Glide 的 SupportRequestManagerFragment
        if ("com.bumptech.glide.manager.SupportRequestManagerFragment".equals(fragment.getClass().getCanonicalName())) {
            SLogKt.sLogD(TAG + "fragment is SupportRequestManagerFragment, return: " + fragment);
            return false;
        }
        return true;
    }

    /**
     * Gets the Activity instance from a Fragment object.
     * 从 Fragment 对象获取关联的 Activity 实例
     *
     * <p>This method attempts to get the Activity using reflection
     * to support different Android versions and fragment implementations.</p>
     * <p>此方法通过反射获取 Activity，以支持不同的 Android 版本和 Fragment 实现。</p>
     *
     * @param fragment The Fragment instance {@link Object} | Fragment 实例 {@link Object}
     * @return The associated Activity, or null if not found | 关联的 Activity，未找到则返回 null
     */
    public static Activity getActivity(Object fragment) {
        Activity activity = null;
        // getActivity is called through reflection so the same code handles any fragment class
        // that exposes it; any failure or a non-Activity result leaves null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // For Android 3.0+ (API 11+)
            // 获取Fragment的 Activity 实例 (API>=11)
            try {
                Method method = fragment.getClass().getMethod("getActivity");
                activity = (Activity) method.invoke(fragment);
            } catch (Exception e) {
                // Silently ignore method call failures
                // 忽略方法调用失败
            }
        }
        return activity;
    }
}
