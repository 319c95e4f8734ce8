package com.briravo.clarityn.fragments;

import com.briravo.clarityn.common.WebService;

/**
 * Shows the support page from the secure server. With no inline HTML the fetch always runs, and a
 * failed fetch shows the message below.
 */
public class SupportFragment extends BaseWebViewFragment {
  @Override
  protected String getHtml() {
    return null;
  }

  @Override
  protected String getUrl() {
    return WebService.secureServerBaseUrl + "support/mobileapp?app=pollen-android";
  }

  @Override
  protected String getLoadFailedMessage() {
    return "Whoops!\n" +
        "Unfortunately the support page could not be displayed.\n" +
        "Please check your internet connection.";
  }
}
