package com.briravo.clarityn.model;

import com.briravo.clarityn.common.WebService;

/**
 * Fetches the shareables by calling getShares(this) on the WebService singleton instance,
 * which does the work.
 */
public class ShareablesManager extends ResourceListManager<String> {
    private static volatile ShareablesManager static_instance;

    protected ShareablesManager() { }

    @Override
    protected void requestListAsynchronously() {
        // Passes itself as the callback, so the response arrives in ResourceListManager's success
        // or failure.
        WebService.getInstance().getShares(this);
    }

    /**
     * Lazily creates the one shared instance; synchronized so concurrent first calls build only
     * one.
     */
    public static synchronized ShareablesManager getInstance() {
        if (static_instance == null) {
            static_instance = new ShareablesManager();
        }
        return static_instance;
    }
}
