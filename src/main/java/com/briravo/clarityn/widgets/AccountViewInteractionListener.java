/*
 * Callbacks a host receives when an account view's sign-in, sign-out or voucher button is pressed.
 */
package com.briravo.clarityn.widgets;

public interface AccountViewInteractionListener {
    void onAccountViewSignInPressed();
    void onAccountViewSignOutPressed();
    void onAccountViewVoucherPressed();
}
