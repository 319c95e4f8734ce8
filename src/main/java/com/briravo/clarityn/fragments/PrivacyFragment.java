package com.briravo.clarityn.fragments;

import com.briravo.clarityn.common.WebService;

/**
 * Shows the privacy policy page from the secure server. With no inline HTML the fetch always runs,
 * and a failed fetch shows the message below.
 */
public class PrivacyFragment extends BaseWebViewFragment {
  @Override
  protected String getHtml() {
    return null;
  }

  @Override
  protected String getUrl() {
    return WebService.secureServerBaseUrl + "privacy/mobileapp?app=pollen-android";
  }

  @Override
  protected String getLoadFailedMessage() {
    return "Whoops!\n" +
        "Unfortunately the privacy policy page could not be displayed.\n" +
        "Please check your internet connection.";
  }
}
