/*
 * Compact account panel that inflates a dark-themed layout and shows either a logged-in part, with
 * name and profile picture, or a logged-out part. It observes AuthenticatedWebservice for
 * login-state changes and its userInfoProvider for user details; update sends an AuthState to the
 * matching show method and a UserInfo to updateLoggedInView. Observers are removed on detach and
 * added again on attach, with the view refreshed to the current login state. Button presses go to
 * an optional AccountViewInteractionListener.
 */
package com.briravo.clarityn.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.briravo.clarityn.R;
import com.briravo.clarityn.common.AuthenticatedWebservice;
import com.briravo.clarityn.common.WebService;
import com.squareup.picasso.Picasso;

import java.util.Observable;
import java.util.Observer;

import uk.co.fenlafen.android.common.ASAuthentication.Authenticator;
import uk.co.fenlafen.android.common.ASAuthentication.model.UserInfo;

public class SmallAccountView  extends FrameLayout implements Observer {

    protected final View loggedOutView;
    protected final View loggedInView;

    public final ImageView profileImage;

    protected final TextView name;

    protected final Context context;


    /**
     * Optional host for button presses; it may be set or replaced at any time.
     */
    protected AccountViewInteractionListener listener;

    public SmallAccountView(Context context) {
        this(context,null,0);
    }

    public SmallAccountView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmallAccountView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflating through a ContextThemeWrapper applies DarkTheme to the inflated children
        // whatever the host's theme is.
        Context themeWrapper = new ContextThemeWrapper(context,R.style.DarkTheme);
        LayoutInflater localInflater = LayoutInflater.from(themeWrapper);

        // Attached to this FrameLayout, so the findViewById calls below search the inflated
        // children.
        localInflater.inflate(R.layout.small_account_view, this, true);

        this.profileImage = (ImageView) findViewById(R.id.account_profile_image);

        this.name = (TextView) findViewById(R.id.account_full_name);

        loggedInView = findViewById(R.id.logged_in_view);
        loggedOutView = findViewById(R.id.logged_out_view);

        Button signInButton = (Button) this.findViewById(R.id.sign_in_button);
        // Each handler reads the listener when clicked and does nothing while it is null.
        signInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!=null)
                    listener.onAccountViewSignInPressed();
            }
        });

        Button signOutButton = (Button) this.findViewById(R.id.sign_out_button);
        signOutButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!=null)
                    listener.onAccountViewSignOutPressed();
            }
        });

        Button voucherButton = (Button) findViewById(R.id.vouchers_button);
        voucherButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!=null)
                    listener.onAccountViewVoucherPressed();
            }
        });


        // Sample image and name for the layout editor preview.
        if (isInEditMode()) {
            profileImage.setImageResource(R.drawable.icn_profile_img);
            name.setText("John testuser");
        }

        init(attrs, defStyle);

        // Set before the observer registration and show methods below, which read this field for
        // the singleton lookups and Picasso loads.
        this.context = context.getApplicationContext();

        AuthenticatedWebservice.getInstance(this.context).addObserver(this);

        AuthenticatedWebservice.getInstance(this.context).userInfoProvider.addObserver(this);

        // Initial state; later changes arrive through update.
        if(AuthenticatedWebservice.getInstance(this.context).isLoggedIn()){
            showLoggedInView();
        } else{
            showLoggedOutView();
        }


    }

    private void init(AttributeSet attrs, int defStyle) {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered again after a detach, and brought up to the login state it missed meanwhile.
        AuthenticatedWebservice.getInstance(this.context).addObserver(this);
        AuthenticatedWebservice.getInstance(this.context).userInfoProvider.addObserver(this);
        update(null, AuthenticatedWebservice.getInstance(this.context).isLoggedIn() ? Authenticator.AuthState.LOGGED_IN : Authenticator.AuthState.LOGGED_OUT);
    }

    @Override
    protected void onDetachedFromWindow() {
        // A view off the window, such as one left by a recreated screen, is no longer updated
        // or kept by the singletons.
        AuthenticatedWebservice.getInstance(this.context).deleteObserver(this);
        AuthenticatedWebservice.getInstance(this.context).userInfoProvider.deleteObserver(this);
        super.onDetachedFromWindow();
    }

    public void setInteractionListener(AccountViewInteractionListener listener){
        this.listener=listener;
    }

    private void showLoggedInView(){
        // A null result leaves the placeholder image and empty name; a later UserInfo notification
        // fills them through update.
        UserInfo userInfo = AuthenticatedWebservice.getInstance(context).userInfoProvider.getOrRequestLatestUserInfo();
        updateLoggedInView(userInfo);

        loggedInView.setVisibility(View.VISIBLE);
        loggedOutView.setVisibility(View.GONE);
    }

    private void showLoggedOutView(){
        loggedInView.setVisibility(View.GONE);
        loggedOutView.setVisibility(View.VISIBLE);
    }

    private void updateLoggedInView(UserInfo userInfo) {

        // Reset first so a previous user's picture and name never remain, including when userInfo
        // is null or has no image.
        profileImage.setImageResource(R.drawable.icn_profile_img);
        name.setText("");

        if (userInfo == null)
            return;

        String nameString = "";

        String firstname = userInfo.getFirstName();
        nameString += (firstname != null) ? firstname : "";

        String lastname = userInfo.getLastName();

        // Builds "first last", adding the space only when both parts are present: first "Ann" and
        // last "Lee" give "Ann Lee", while a missing first name gives "Lee".
        if (lastname != null && !lastname.equals("")) {
            if (!(nameString.equals("")))
                nameString += " ";
            nameString += lastname;
        }

        name.setText(nameString);

        String username = userInfo.getUsername();
        // The username is shown only when neither name part produced text.
        if (username != null && !username.equals("")) {
            if (nameString.equals(""))
                name.setText(username);
        }

        String profileImageString = userInfo.getImage();
        if (profileImageString != null && !profileImageString.equals("")) {

            // Loaded asynchronously from the secure image URL for this id, with the default icon
            // as placeholder and no fade.
            Picasso.with(context)
                    .load(WebService.getSecureImageURLForID(profileImageString))
                    .placeholder(R.drawable.icn_profile_img)
                    .noFade()
                    .into(profileImage);
        }
    }

    //observes both login changes and userInfo updates
    @Override
    public void update(Observable observable, Object o) {

        // AuthStates other than LOGGED_IN and LOGGED_OUT, and objects of any other type, are
        // ignored.
        if(o instanceof Authenticator.AuthState){
            switch ((Authenticator.AuthState)o){
                case LOGGED_IN:
                    showLoggedInView();
                    break;
                case LOGGED_OUT:
                    showLoggedOutView();
                    break;
                default:
            }
        }
        else if(o instanceof UserInfo){
            // Profile details can change while logged in; the visibility set by the last AuthState
            // is left as it is.
            this.updateLoggedInView((UserInfo)o);
        }
    }
}
