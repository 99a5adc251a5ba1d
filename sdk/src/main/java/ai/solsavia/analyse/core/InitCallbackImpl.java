package ai.solsavia.analyse.core;

/**
 * The init callback RequestBuilder reports to: it carries the InitManager whose state the init
 * result updates.
 */
public class InitCallbackImpl implements InitManager.InitCallback {
    public final InitManager manager;

    public InitCallbackImpl(InitManager manager) {
        // onInitSuccess and onInitFailed write the init result through this manager.
        this.manager = manager;
    }
}
