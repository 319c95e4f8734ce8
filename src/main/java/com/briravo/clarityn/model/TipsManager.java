package com.briravo.clarityn.model;

import com.briravo.clarityn.common.WebService;
import com.briravo.clarityn.rest.clarityn.model.TipsGETresponse_schema;

/**
 * Fetches the tips by calling getTips(this) on the WebService singleton instance, which does the work.
 */
public class TipsManager extends ResourceListManager<TipsGETresponse_schema> {
    private static volatile TipsManager static_instance;

    protected TipsManager() { }

    @Override
    protected void requestListAsynchronously() {
        // Passes itself as the callback, so the tips response arrives in ResourceListManager's
        // success or failure.
        WebService.getInstance().getTips(this);
    }

    /**
     * Lazily creates the one shared instance; synchronized so concurrent first calls build only
     * one.
     */
    public static synchronized TipsManager getInstance() {
        if (static_instance == null) {
            static_instance = new TipsManager();
        }
        return static_instance;
    }
}
