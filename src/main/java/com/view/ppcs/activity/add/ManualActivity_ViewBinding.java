/*
 * ButterKnife binding for ManualActivity. The constructor looks up the seven views of the add form
 * (name, ID and password fields, plus scan, LAN, cancel and OK buttons) inside the given view and
 * assigns them to the activity's public fields. The one-argument constructor uses the window's
 * decor view as that source. unbind nulls every field and the stored target, and a repeated unbind
 * throws IllegalStateException.
 */
package com.view.ppcs.activity.add;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.view.ppcs.R;

public class ManualActivity_ViewBinding implements Unbinder {
  private ManualActivity target;

  @UiThread
  public ManualActivity_ViewBinding(ManualActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ManualActivity_ViewBinding(ManualActivity target, View source) {
    this.target = target;

    // Each lookup throws if its id is absent from the layout or the view has a different class, so
    // a layout change surfaces here at startup.
    target.nameEt = Utils.findRequiredViewAsType(source, R.id.add_name_et, "field 'nameEt'", EditText.class);
    target.idEt = Utils.findRequiredViewAsType(source, R.id.add_id_et, "field 'idEt'", EditText.class);
    target.passwordEt = Utils.findRequiredViewAsType(source, R.id.add_password_et, "field 'passwordEt'", EditText.class);
    target.scanBtn = Utils.findRequiredViewAsType(source, R.id.scan_btn, "field 'scanBtn'", Button.class);
    target.lanBtn = Utils.findRequiredViewAsType(source, R.id.lan_btn, "field 'lanBtn'", Button.class);
    target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.cancel_btn, "field 'cancelBtn'", Button.class);
    target.okBtn = Utils.findRequiredViewAsType(source, R.id.ok_btn, "field 'okBtn'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ManualActivity target = this.target;
    // The target is read into a local and cleared before the fields are nulled, so a second call
    // hits the null check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
   this.target = null;

    target.nameEt = null;
    target.idEt = null;
    target.passwordEt = null;
    target.scanBtn = null;
    target.lanBtn = null;
    target.cancelBtn = null;
    target.okBtn = null;
  }
}
