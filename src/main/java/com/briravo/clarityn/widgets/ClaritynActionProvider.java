package com.briravo.clarityn.widgets;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.ShareActionProvider;

/**
 * The action bar's share button: appcompat's ShareActionProvider, whose listener is told which
 * ClaritynActionProvider the share target was chosen in.
 */
public class ClaritynActionProvider extends ShareActionProvider {

    public interface OnShareTargetSelectedListener {
        /**
         * @return false for the normal behaviour, which starts the intent
         */
        boolean onShareTargetSelected(ClaritynActionProvider source, Intent intent);
    }

    public ClaritynActionProvider(Context context) {
        super(context);
    }

    public void setOnShareTargetSelectedListener(final OnShareTargetSelectedListener listener) {
        super.setOnShareTargetSelectedListener(listener == null ? null : new ShareActionProvider.OnShareTargetSelectedListener() {
            @Override
            public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                return listener.onShareTargetSelected(ClaritynActionProvider.this, intent);
            }
        });
    }
}
