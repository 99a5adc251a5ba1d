/*
 * Checks that init with an empty key sends no request and leaves the state at none. It also checks
 * that a key the server refuses with 403 leaves InitManager failed and not initialised, with the
 * HTTP status as its error code.
 */
package ai.solsavia.sdk;

import ai.solsavia.analyse.core.InitManager;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class InitRefusedTest extends SdkTestBase {
    @Test
    public void emptyKeyDoesNothingAndRefusedKeyLeavesSdkUninitialised() throws Exception {
        InitManager manager = InitManager.getInstance();
        EmSdk.init("");
        startActivity();
        idle(500);
        assertTrue(server.getInits().isEmpty());
        assertEquals(InitManager.INIT_STATE_NONE, manager.initState);

        // An Activity exists now, so the request goes out at once; the server knows another key.
        EmSdk.init("revoked-key");
        // Polls up to 100 times, 100 ms each, and stops as soon as the state turns failed.
        for (int i = 0; i < 100 && manager.initState != InitManager.INIT_STATE_FAILED; i++) idle(100);
        assertEquals(InitManager.INIT_STATE_FAILED, manager.initState);
        assertFalse(manager.isInit());
        assertEquals(403, manager.initError.code);
        JSONObject refused = server.getInits().get(0);
        assertEquals(403, refused.getInt("status"));
        assertEquals("revoked-key", refused.getString("appk"));
    }
}
