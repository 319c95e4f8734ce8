package com.briravo.clarityn.fragments;

import com.briravo.clarityn.common.WebService;

/**
 * Shows the imprint page from the secure server. With no inline HTML the fetch always runs, and a
 * failed fetch shows the message below.
 */
public class ImprintFragment extends BaseWebViewFragment {
  @Override
  protected String getHtml() {
    return null;
  }

  @Override
  protected String getUrl() {
    return WebService.secureServerBaseUrl + "imprint/mobileapp?app=pollen-android";
  }

  @Override
  protected String getLoadFailedMessage() {
    return "Whoops!\n" +
        "Unfortunately the imprint page could not be displayed.\n" +
        "Please check your internet connection.";
  }
}
