/*
 * Binds the login form fields and toolbar of CompanyLoginActivity by id, and sends btn_login
 * clicks to onLoginClick through a debounced listener. unbind clears the fields and detaches that
 * listener.
 */
package com.garbevia.bestring.activities;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * btn_login is both a bound field and the login click target. btnLoginView holds on to that view
 * so unbind can remove its listener.
 */
public class CompanyLoginActivity_ViewBinding implements Unbinder {
  private CompanyLoginActivity target;

  private View btnLoginView;

  public CompanyLoginActivity_ViewBinding(CompanyLoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public CompanyLoginActivity_ViewBinding(final CompanyLoginActivity target, View source) {
    this.target = target;

    View view;
    // These required lookups throw when an id is missing from the layout or the view has another
    // type.
    target.inputUsername = Utils.findRequiredViewAsType(source, R.id.username, "field 'inputUsername'", TextView.class);
    target.inputPassword = Utils.findRequiredViewAsType(source, R.id.password, "field 'inputPassword'", TextView.class);
    target.appVersion = Utils.findRequiredViewAsType(source, R.id.text_app_version, "field 'appVersion'", TextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // The view is found once as a plain View and then cast for the field, so the field and the
    // click target are the same view.
    view = Utils.findRequiredView(source, R.id.btn_login, "field 'btnLogin' and method 'onLoginClick'");
    target.btnLogin = Utils.castView(view, R.id.btn_login, "field 'btnLogin'", Button.class);
    btnLoginView = view;
    // DebouncingOnClickListener drops clicks that arrive right after one it handled, so a quick
    // double tap makes a single onLoginClick call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onLoginClick();
      }
    });
  }

  @Override
  public void unbind() {
    CompanyLoginActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared first, so a second unbind throws.
    this.target = null;

    target.inputUsername = null;
    target.inputPassword = null;
    target.appVersion = null;
    target.toolbar = null;
    target.btnLogin = null;

    btnLoginView.setOnClickListener(null);
    btnLoginView = null;
  }
}
