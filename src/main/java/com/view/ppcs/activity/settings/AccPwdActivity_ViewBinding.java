/*
 * Sets and clears AccPwdActivity's annotated view fields. The constructors look up each id under a
 * root view and store the view in the matching field, and unbind nulls those fields so the views
 * can be released.
 */
package com.view.ppcs.activity.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.view.ppcs.R;

public class AccPwdActivity_ViewBinding implements Unbinder {
  private AccPwdActivity target;

  @UiThread
  public AccPwdActivity_ViewBinding(AccPwdActivity target) {
    // Uses the window's decor view as the search root, which covers all the content set by
    // setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AccPwdActivity_ViewBinding(AccPwdActivity target, View source) {
    this.target = target;

    // Throws if the id is absent or the view is not of the given class, naming the field in the
    // message.
    target.oldPwdEt = Utils.findRequiredViewAsType(source, R.id.pwd_old_et, "field 'oldPwdEt'", EditText.class);
    target.newPwdEt = Utils.findRequiredViewAsType(source, R.id.pwd_new_et, "field 'newPwdEt'", EditText.class);
    target.confirmPwdEt = Utils.findRequiredViewAsType(source, R.id.pwd_confirm_et, "field 'confirmPwdEt'", EditText.class);
    target.okBtn = Utils.findRequiredViewAsType(source, R.id.ok_btn, "field 'okBtn'", Button.class);
    target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.cancel_btn, "field 'cancelBtn'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AccPwdActivity target = this.target;
    // A second unbind fails here, since target is cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.oldPwdEt = null;
    target.newPwdEt = null;
    target.confirmPwdEt = null;
    target.okBtn = null;
    target.cancelBtn = null;
  }
}
