package ai.solsavia.analyse.core.db;

import ai.solsavia.common.log.DevLogKt;
import ai.solsavia.common.utils.SPUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Campaigns the user has met (a shown push, a shown in-app), kept in the SDK's preferences so
 * they survive restarts. Each record holds the campaign's value (a push id, or an in-app's next
 * show time in epoch seconds) and the time it was saved; a campaign counts as valid for
 * VALID_SECONDS after its last save, and events carry the valid ids as #push_cids. Records are
 * kept past that, so an in-app's next show time is not forgotten.
 * 用户接触过的活动（推送、应用内消息），有效期内的活动 ID 随事件上报。
 */
public class CampaignManager {

    private static final String SP_KEY = "em_campaigns";
    private static final String KEY_VALUE = "value";
    private static final String KEY_TIME = "time";
    /** 24 hours, in seconds */
    static final long VALID_SECONDS = 24 * 60 * 60L;

    /**
     * The holder class is loaded on the first getInstance call, so the instance is created lazily
     * and only once.
     */
    private static class InstanceHolder {
        private static final CampaignManager INSTANCE = new CampaignManager();
    }

    public static CampaignManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private CampaignManager() {
    }

    /**
     * Saves or renews the record of a campaign; a null campaign id is not saved.
     */
    public synchronized void insert(Long campaignId, Long value) {
        if (campaignId == null) {
            return;
        }
        try {
            JSONObject campaigns = readAll();
            JSONObject record = new JSONObject();
            // A null value is stored as JSON null, so getValue returns null instead of 0.
            record.put(KEY_VALUE, value == null ? JSONObject.NULL : value);
            // Saved in seconds, like VALID_SECONDS.
            record.put(KEY_TIME, System.currentTimeMillis() / 1000);
            // re-put moves the campaign to the end, so ids stay in order of their last save
            campaigns.remove(String.valueOf(campaignId));
            campaigns.put(String.valueOf(campaignId), record);
            // The whole map is rewritten on each insert. If the stored text was unreadable,
            // readAll returned an empty map, so older records are replaced here.
            SPUtils.putString(SP_KEY, campaigns.toString());
        } catch (Throwable t) {
            DevLogKt.logW("CampaignManager insert campaign " + campaignId + " failed: " + t.getMessage());
        }
    }

    /**
     * The value last saved for a campaign, or null.
     */
    public synchronized Long getValue(Long campaignId) {
        JSONObject record = readAll().optJSONObject(String.valueOf(campaignId));
        // A missing record or a JSON null value gives null.
        return record == null || record.isNull(KEY_VALUE) ? null : record.optLong(KEY_VALUE);
    }

    /**
     * The ids of the campaigns saved within the last VALID_SECONDS, oldest first.
     */
    public synchronized List<Long> getValidCampaigns() {
        List<Long> result = new ArrayList<>();
        long nowSeconds = System.currentTimeMillis() / 1000;
        JSONObject campaigns = readAll();
        // "Oldest first" relies on the map keeping insertion order, which the re-put in insert
        // maintains.
        Iterator<String> keys = campaigns.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject record = campaigns.optJSONObject(key);
            // For example, a record saved at 1000 is valid until 87399 and not at 87400. A record
            // without a time counts as saved at 0.
            if (record != null && nowSeconds - record.optLong(KEY_TIME, 0L) < VALID_SECONDS) {
                // insert writes keys only as String.valueOf of a Long, so they parse back.
                result.add(Long.parseLong(key));
            }
        }
        return result;
    }

    private JSONObject readAll() {
        // A missing entry reads as "" and gives an empty map.
        String stored = SPUtils.getString(SP_KEY, "");
        try {
            return stored.isEmpty() ? new JSONObject() : new JSONObject(stored);
        } catch (Throwable t) {
            DevLogKt.logW("CampaignManager stored campaigns unreadable, dropped: " + t.getMessage());
            return new JSONObject();
        }
    }
}
