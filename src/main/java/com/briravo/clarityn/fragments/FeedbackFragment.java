/*
 * Supplies a web-view screen with no inline HTML, a feedback form address built on the secure
 * server base URL, and a message shown when loading fails.
 */
package com.briravo.clarityn.fragments;

import com.briravo.clarityn.common.WebService;

public class FeedbackFragment extends BaseWebViewFragment {
  @Override
  protected String getHtml() {
    return null;
  }

  @Override
  protected String getUrl() {
    return WebService.secureServerBaseUrl + "feedback/mobileapp?app=pollen-android";
  }

  @Override
  protected String getLoadFailedMessage() {
    return "Whoops!\n" +
        "Unfortunately the feedback form could not be displayed.\n" +
        "Please check your internet connection.";
  }
}
