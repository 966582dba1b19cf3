/*
 * ButterKnife binding for LanActivity. The constructor finds the list view and the refresh icon
 * inside the given view, which defaults to the window's decor view, and stores them in the
 * activity's public fields. unbind nulls those fields and the target, so calling it a second time
 * throws IllegalStateException.
 */
package com.view.ppcs.activity.add;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.view.ppcs.R;

public class LanActivity_ViewBinding implements Unbinder {
  private LanActivity target;

  @UiThread
  public LanActivity_ViewBinding(LanActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LanActivity_ViewBinding(LanActivity target, View source) {
    this.target = target;

    target.lanLv = Utils.findRequiredViewAsType(source, R.id.lan_device_lv, "field 'lanLv'", ListView.class);
    // findRequiredViewAsType throws if the id is missing or the view is not of the named class.
    target.refreshBtn = Utils.findRequiredViewAsType(source, R.id.right_image, "field 'refreshBtn'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LanActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
   this.target = null;

    target.lanLv = null;
    target.refreshBtn = null;
  }
}
