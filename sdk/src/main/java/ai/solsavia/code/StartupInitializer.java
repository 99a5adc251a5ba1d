package ai.solsavia.code;

import ai.solsavia.push.PushProvider;

/**
 * Starts, with the SDK, what nothing else starts: push token retrieval (on start and on every
 * return to the foreground) and the preparation of the device ids.
 */
public class StartupInitializer implements Runnable {

    @Override
    public void run() {
        // Both calls run on whichever thread executes this Runnable, with push init first.
        PushProvider.getInstance().init();
        SdkInitAction.INSTANCE.invoke();
    }
}
