package ai.solsavia.code;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.TrackEventListener;
import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.analyse.core.InitManager;
import ai.solsavia.analyse.core.RequestBuilder;
import ai.solsavia.analyse.core.SDKConfiguration;
import ai.solsavia.analyse.core.db.CampaignManager;
import ai.solsavia.analyse.core.iam.InAppManager;
import ai.solsavia.analyse.core.iam.InAppTriggerHelper;
import ai.solsavia.analyse.core.internal.InitConfig;
import ai.solsavia.analyse.util.SingleThreadUtils;
import ai.solsavia.common.DeviceIdsManager;
import ai.solsavia.common.log.DevLogKt;
import ai.solsavia.common.log.SLogKt;
import ai.solsavia.common.utils.ContextUtils;

import android.app.Application;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event Reporter - Singleton for event preparation and reporting
 * 事件报告器 - 用于事件准备和上报的单例类
 *
 * This class prepares tracking events, dispatches them to the event hub
 * and reports event batches to the server.
 * 此类负责准备跟踪事件，将其分发到事件中心，
 * 并将事件批量上报到服务器。
 */
public class EventReporter {
    public static final String TAG = "ʽʾʿˉ: "; // Logging tag | 日志标签
    
    // ================== Instance ==================
    // ================== 实例 ==================

    /**
     * Singleton instance holder
     * 单例实例持有者
     */
    public static final class InstanceHolder {
        public static final EventReporter INSTANCE = new EventReporter();
    }

    // ================== Event Saving ==================
    // ================== 事件保存 ==================

    /**
     * Save event in background thread
     * 在后台线程中保存事件
     *
     * This method schedules event saving to be performed asynchronously.
     * 此方法安排事件保存异步执行。
     *
     * @param eid Event ID | 事件 ID
     * @param props Event properties | 事件属性
     */
    public void saveEventAsync(String eid, JSONObject props) {
        // Every save goes through one shared single-thread pool, so events are saved in the order
        // they were submitted.
        SingleThreadUtils.getSinglePool().execute(() -> saveEvent(props, eid));
    }

    /**
     * Save event synchronously
     * 同步保存事件
     *
     * This method handles the actual event saving process:
     * 1. Prepare properties
     * 2. Add duration
     * 3. Notify track event listener
     * 4. Add campaign IDs
     * 5. Add common properties
     * 6. Dispatch the event and show in-app messages
     * 此方法处理实际的事件保存过程：
     * 1. 准备属性
     * 2. 添加时长
     * 3. 通知跟踪事件监听器
     * 4. 添加活动 ID
     * 5. 添加公共属性
     * 6. 分发事件并展示应用内消息
     *
     * @param props Event properties | 事件属性
     * @param eventName Event name | 事件名称
     */
    public final void saveEvent(JSONObject props, String eventName) {
        try {
            if (props == null) {
                props = new JSONObject();
            }
            // Duration is added before the listener runs, so a listener sees #duration and can
            // reject the event on it.
            addDuration(eventName, props);
            // build tracked event
            TrackedEvent event = new TrackedEvent(eventName);

            //custom event, is the listener can deny
            boolean allowSave = true;
            // Events in the bypass set skip the listener; all others need its approval to be
            // saved.
            if (EventFilterSets.bypassListenerEvents.contains(eventName)) {
                event.props = props;
            } else {
                allowSave = notifyTrackEventListener(eventName, props);
            }
            if (!allowSave) {
                SLogKt.sLogW(TAG + "saveEvent return, onTrackEvent return false");
                return;
            }

            addCampaignIds(eventName, props);
            JsonPropertyUtils.addCommonProperties(props);

            event.props = props;

            // Dispatch happens before in-app handling, so a failure in dispatch prevents the
            // in-app check for this event.
            EventHub.InstanceHolder.INSTANCE.dispatch(event);

            showInAppMessages(event);

        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log(e, new StringBuilder().append(TAG).append("save event `").append(eventName).append("` failed: "));
        }
    }

    /**
     * Notify track event listener
     * 通知跟踪事件监听器
     *
     * This method notifies the track event listener about the event.
     * 此方法通知跟踪事件监听器有关事件的信息。
     *
     * @param eventName Event name | 事件名称
     * @param props Event properties | 事件属性
     * @return true if event should be saved, false to block | 如果事件应该保存则返回 true，阻止则返回 false
     */
    public final boolean notifyTrackEventListener(String eventName, JSONObject props) {
        try {
            TrackEventListener trackEventListener = AnalyseManager.getInstance().getTrackEventListener();
            if (trackEventListener != null) {
                EmAnalytics.AutoTrackEventType eventType = EmAnalytics.AutoTrackEventType.autoTrackEventTypeFromEventName(eventName);
                // The listener is consulted only for names that map to an auto-track type; unknown
                // names and listener exceptions default to allowing the save.
                if (eventType != null) {
                    EventProperties propertiesWrapper = new EventProperties(props);
                    return trackEventListener.onTrackEvent(eventType, eventName, propertiesWrapper);
                }
            }
        } catch (Exception e) {
            SLogKt.sLogW(TAG + "obtainTrackEventProperties get trackEvent property failed, eventName: " + eventName + ", " + e.getMessage());
        }
        return true;
    }

    public static void showInAppMessages(TrackedEvent event) {
        if (TextUtils.isEmpty(event.eventName)) {
            return;
        }
        // Before init completes, events are queued for in-app triggering instead of being shown,
        // so early triggers are kept.
        if (!InitManager.getInstance().isInit()) {
            DevLogKt.logD(TAG + "notify other modules return, not init");
            InAppTriggerHelper.addEvent(event.eventName, event);
            return;
        }
        InAppManager.getInstance().showInAppIfPossible(event.eventName,
                event.props, event.getInAppProperties());
    }

    /**
     * Save HTML bridge event
     * 保存 HTML 桥接事件
     *
     * This method handles events from web views.
     * 此方法处理来自 Web 视图的事件。
     *
     * @param eventDict Event dictionary (containing eid and props) | 事件字典（包含 eid 和 props）
     */
    public void saveHtmlEvent(JSONObject eventDict) {
        if (eventDict == null || eventDict.length() == 0) {
            return;
        }

        try {
            String eventName = eventDict.optString("eid");
            JSONObject props = eventDict.optJSONObject("props");
            if (props == null) {
                props = new JSONObject();
            }

            // Add duration
            addDuration(eventName, props);

            //custom event, is the listener can deny
            boolean allowSave = EventFilterSets.bypassListenerEvents.contains(eventName) || notifyTrackEventListener(eventName, props);
            if (!allowSave) {
                SLogKt.sLogW(TAG + "saveEvent return, onTrackEvent return false");
                return;
            }
            addCampaignIds(eventName, props);
            JsonPropertyUtils.addCommonProperties(props);
            // The updated props are written back into the original dictionary because rawEvent
            // carries the whole dictionary forward.
            eventDict.put("props", props);

            TrackedEvent event = new TrackedEvent(eventName);
            event.rawEvent = eventDict;
            event.props = props;
            // 发送逻辑
            EventHub.InstanceHolder.INSTANCE.dispatch(event);

            showInAppMessages(event);
        } catch (Exception e) {
            ErrorLogger.log(e, new StringBuilder().append(TAG).append("saveHtmlEvent failed: "));
        }
    }

    /**
     * Check if auto track is enabled for event type
     * 检查事件类型是否启用了自动跟踪
     *
     * @param eventType Event type | 事件类型
     * @return true if auto track is enabled, false otherwise | 如果启用了自动跟踪则返回 true，否则返回 false
     */
    public static boolean isAutoTrackEnabled(EmAnalytics.AutoTrackEventType eventType) {
        InitConfig config = InitManager.getInstance().getInitConfig();
        // A missing init config counts as disabled, so every auto-track type is off until the
        // config is available.
        if (config != null) {
            if (!config.isAutoTrack(eventType)) {
                SLogKt.sLogD(TAG + "AutoTrackEventType ignored: " + eventType.name());
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Add campaign IDs to event properties
     * 将活动 ID 添加到事件属性中
     *
     * @param eventName Event name | 事件名称
     * @param props Event properties | 事件属性
     */
    public final void addCampaignIds(String eventName, JSONObject props) {
        // Campaign IDs are written as strings, for example 42 becomes "42", and the key is omitted
        // when there are no valid campaigns.
        if (!EventFilterSets.noCampaignEvents.contains(eventName)) {
            List<Long> validCampaigns = CampaignManager.getInstance().getValidCampaigns();
            if (validCampaigns != null && !validCampaigns.isEmpty()) {
                try {
                    JSONArray cids = new JSONArray();
                    for (Long campaignId : validCampaigns) {
                        cids.put(String.valueOf(campaignId));
                    }
                    props.put("#push_cids", cids);
                } catch (JSONException e) {
                    DevLogKt.logW(TAG + " track event:" + eventName
                            + " add campaign id failed: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Report events to server
     * 向服务器报告事件
     *
     * This method uploads events to the server.
     * 此方法将事件上传到服务器。
     *
     * @param events Events to report | 要报告的事件
     * @return true if reporting was successful, false otherwise | 如果报告成功则返回 true，否则返回 false
     * @throws PackageManager.NameNotFoundException if package not found | 如果包未找到
     * @throws JSONException if JSON error occurs | 如果发生 JSON 错误
     */
    public boolean reportEvents(JSONArray events) throws PackageManager.NameNotFoundException, JSONException {
        // An empty batch returns false, the same result as a failed upload, so callers cannot tell
        // the two apart.
        if (events.length() == 0) {
            DevLogKt.logD(TAG + "report events return: events is null");
            return false;
        }

        String appKey = SDKConfiguration.getSdkKey();
        if(TextUtils.isEmpty(appKey)) {
            SLogKt.sLogD(TAG + "report events blocked: AppKey is empty");
            return false;
        }

        Application app = ContextUtils.getApplication();
        // Waits at most one second for device IDs; on timeout or interrupt the request is sent
        // anyway, possibly without them.
        if (!DeviceIdsManager.isReady()) {
            CountDownLatch countDownLatch = new CountDownLatch(1);
            DeviceIdsManager.prepareIds(app, () -> {
                countDownLatch.countDown();
                return null;
            });
            try {
                countDownLatch.await(1, TimeUnit.SECONDS);
            } catch (Throwable ignore) {}
        }
        JSONObject requestBody = RequestBuilder.buildBaseRequestFields();
        requestBody.put("events", events);

        // toString(4) pretty-prints the whole batch, which costs time and memory for large batches
        // even when this log level is suppressed.
        SLogKt.sLogI(TAG + "reportEvents: " + events.toString(4));

        return RequestBuilder.track(requestBody);
    }

    /**
     * Add duration to event properties
     * 向事件属性添加时长
     *
     * @param eventName Event name | 事件名称
     * @param props Event properties | 事件属性
     * @throws JSONException if JSON error occurs | 如果发生 JSON 错误
     */
    public final void addDuration(String eventName, JSONObject props) throws JSONException {
        // An elapsed time of 0 or less means no timer is running for this name; a computed duration of 0
        // or less is also dropped, so #duration is never non-positive.
        long elapsedMillis = AnalyseManager.getInstance().obtainEventDur(eventName);
        if (elapsedMillis > 0) {
            Float duration = DurationCalculator.calculate(elapsedMillis);
            if (duration > 0) {
                props.put("#duration", duration);
            }
        }
    }
}
