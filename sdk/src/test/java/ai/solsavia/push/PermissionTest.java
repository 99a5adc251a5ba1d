package ai.solsavia.push;

import ai.solsavia.push.components.PermissionsActivity;
import ai.solsavia.sdk.EmSdk;
import ai.solsavia.sdk.SdkTestBase;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static ai.solsavia.push.PushNotificationTest.manager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The notification permission request of an app targeting Android 13 whose notifications are
 * off: the prompt through PermissionsActivity, the settings fallback answered on the return to
 * the foreground, and the shortcuts that answer at once. The SDK follows the Activities of the
 * app that EmSdk.init started it in, so the cases run in one test.
 */
public class PermissionTest extends SdkTestBase {
    private static final String POST = Manifest.permission.POST_NOTIFICATIONS;

    private final List<Boolean> answers = new ArrayList<>();
    private ActivityController<Activity> host;

    @Test
    public void promptSettingsFallbackAndShortcuts() throws Exception {
        EmSdk.init(APP_KEY);
        // Set after init: each request reads the target anew, as the switch to 32 further down
        // shows.
        app.getApplicationInfo().targetSdkVersion = 33;
        shadowOf(manager(app)).setNotificationsEnabled(false);
        // The prompt and the settings page are started from this foreground Activity, and the
        // settings answer waits for it to resume.
        host = Robolectric.buildActivity(Activity.class).setup();

        // The prompt, without the fallback: granted, then denied.
        assertFalse(EmSdk.isNotificationPermissionGranted());
        EmSdk.requestNotificationPermission(false, answers::add);
        answer(prompt(), PackageManager.PERMISSION_GRANTED);
        EmSdk.requestNotificationPermission(false, answers::add);
        answer(prompt(), PackageManager.PERMISSION_DENIED);
        assertEquals(Arrays.asList(true, false), answers);
        // Without the fallback a denial opens nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The settings fallback opens the settings page and answers on the return: after a denial
        // in the prompt (the user turns notifications on there) ...
        answers.clear();
        EmSdk.requestNotificationPermission(true, answers::add);
        answer(prompt(), PackageManager.PERMISSION_DENIED);
        assertSettingsOpened();
        // Nothing is answered while the settings page is open; the answer comes only on the
        // return.
        assertTrue(answers.isEmpty());
        shadowOf(manager(app)).setNotificationsEnabled(true);
        returnToForeground();
        assertEquals(Collections.singletonList(true), answers);
        // Off again, so the next case starts where the others did.
        shadowOf(manager(app)).setNotificationsEnabled(false);
        // ... at once after an earlier refusal (the user leaves them off) ...
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(POST, true);
        // With a rationale due, the request skips the prompt and goes straight to the settings
        // page.
        assertTrue(EmSdk.showNotificationPermissionRationale(host.get()));
        EmSdk.requestNotificationPermission(true, answers::add);
        assertSettingsOpened();
        returnToForeground();
        assertEquals(Arrays.asList(true, false), answers);
        // ... and below an Android 13 target, where there is no prompt.
        answers.clear();
        app.getApplicationInfo().targetSdkVersion = 32;
        EmSdk.requestNotificationPermission(false, answers::add);
        assertEquals(Collections.singletonList(false), answers);
        EmSdk.requestNotificationPermission(true, answers::add);
        assertSettingsOpened();
        returnToForeground();
        // An answer of false at once from the first request, then the settings answer on the
        // return.
        assertEquals(2, answers.size());

        // Already granted: answered at once, nothing opens.
        answers.clear();
        shadowOf(manager(app)).setNotificationsEnabled(true);
        assertTrue(EmSdk.isNotificationPermissionGranted());
        EmSdk.requestNotificationPermission(true, answers::add);
        assertEquals(Collections.singletonList(true), answers);
        assertNull(shadowOf(app).getNextStartedActivity());

        EmSdk.navigateNotificationSettings();
        assertSettingsOpened();
    }

    /** The prompt the host Activity started, created as Android would. */
    private PermissionsActivity prompt() {
        Intent started = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), started.getComponent().getClassName());
        PermissionsActivity prompt = Robolectric.buildActivity(PermissionsActivity.class, started).create().get();
        assertEquals(POST, shadowOf(prompt).getLastRequestedPermission().requestedPermissions[0]);
        // the system's permission dialog
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        return prompt;
    }

    /** The user's answer in the system dialog; the SDK hands it on half a second later. */
    private void answer(PermissionsActivity prompt, int result) throws Exception {
        prompt.onRequestPermissionsResult(2, new String[]{POST}, new int[]{result});
        assertTrue(prompt.isFinishing());
        // 600 ms covers the half-second hand-on with some margin.
        idle(600);
    }

    private void assertSettingsOpened() {
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    private void returnToForeground() throws Exception {
        // The SDK must see the app leave the foreground before it sees it come back.
        host.pause().stop();
        host.restart().resume();
        // Lets the answer given on the return reach the callback.
        idle(100);
    }
}
