/*
 * Binds the login screen's version label, username field, password field and login button from a
 * root view, and routes taps on the button to target.login. unbind clears those fields and the
 * click listener and can run only once.
 */
package com.garbevia.bestring.activities;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Links the user login views to their fields. btn_login is both a bound field and the login click
 * target; btnLoginView holds on to that view so unbind can remove its listener.
 */
public class UserLoginActivity_ViewBinding implements Unbinder {
  private UserLoginActivity target;

  private View btnLoginView;

  public UserLoginActivity_ViewBinding(UserLoginActivity target) {
    // Uses the activity window's decor view as the root for every lookup.
    this(target, target.getWindow().getDecorView());
  }

  public UserLoginActivity_ViewBinding(final UserLoginActivity target, View source) {
    this.target = target;

    View view;
    target.appVersion = Utils.findRequiredViewAsType(source, R.id.text_app_version, "field 'appVersion'", TextView.class);
    target.inputUsername = Utils.findRequiredViewAsType(source, R.id.username, "field 'inputUsername'", AutoCompleteTextView.class);
    target.inputPassword = Utils.findRequiredViewAsType(source, R.id.password, "field 'inputPassword'", EditText.class);
    // One lookup serves both the field and the click method, so a missing id is reported with both
    // names.
    view = Utils.findRequiredView(source, R.id.btn_login, "field 'btnLogin' and method 'login'");
    target.btnLogin = Utils.castView(view, R.id.btn_login, "field 'btnLogin'", Button.class);
    btnLoginView = view;
    // ButterKnife's debouncing listener ignores repeat clicks that arrive in quick succession, so
    // one burst of taps calls login once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.login(v);
      }
    });
  }

  @Override
  public void unbind() {
    UserLoginActivity target = this.target;
    // A second unbind throws, because target was set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.appVersion = null;
    target.inputUsername = null;
    target.inputPassword = null;
    target.btnLogin = null;

    // Removing the listener stops the button from calling back into a target that has been
    // released.
    btnLoginView.setOnClickListener(null);
    btnLoginView = null;
  }
}
