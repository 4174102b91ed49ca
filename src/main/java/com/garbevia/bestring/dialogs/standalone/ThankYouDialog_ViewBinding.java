/*
 * Fills three view fields of a ThankYouDialog from one source view and later clears them. The
 * source view must already contain the title, progress bar and progress text ids when the binding
 * is built. unbind can run only once.
 */
package com.garbevia.bestring.dialogs.standalone;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbevia.bestring.R;

/**
 * Binds the thank-you title and the kitchen/bar sending progress views. unbind() sets them back
 * to null.
 */
public class ThankYouDialog_ViewBinding implements Unbinder {
  /**
   * The dialog whose fields were filled. It is null after unbind, which is how a repeated unbind
   * is detected.
   */
  private ThankYouDialog target;

  public ThankYouDialog_ViewBinding(ThankYouDialog target, View source) {
    this.target = target;

    // Each lookup throws, naming the field, if the id is missing or the view has another type.
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    target.progressTextView = Utils.findRequiredViewAsType(source, R.id.progress_text, "field 'progressTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    ThankYouDialog target = this.target;
    // A second call to unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped before the fields are cleared, so the binding no longer holds the
    // dialog once unbind returns.
    this.target = null;

    target.titleView = null;
    target.progressBar = null;
    target.progressTextView = null;
  }
}
