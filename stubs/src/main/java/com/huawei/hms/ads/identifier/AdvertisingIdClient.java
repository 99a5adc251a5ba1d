// Stand-in for Huawei HMS ads-identifier's com.huawei.hms.ads.identifier.AdvertisingIdClient (not served by any registry).
package com.huawei.hms.ads.identifier;

import android.content.Context;

import java.io.IOException;

/**
 * The OAID read from HMS Core's identifier service. No such service can be reached from this
 * build, so the answer is the one of a device without it: no id.
 */
public class AdvertisingIdClient {

    private AdvertisingIdClient() {
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        // The real client throws IOException without the service.
        return new Info("");
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
