/*
 * Connects the activity's annotated fields and click handlers to views in the inflated layout. The
 * constructor looks up each view by id, failing if one is missing or of the wrong type. It keeps
 * the two buttons so unbind can detach their listeners. unbind may run only once; it clears the
 * activity's view fields and the listeners so the views are no longer referenced.
 */
package com.welrerio.wifi.Widget;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.PIX01.blev2.R;

public class WidgetManagerActivity_ViewBinding implements Unbinder {
  private WidgetManagerActivity target;

  private View confirmView;
  private View cancelView;

  public WidgetManagerActivity_ViewBinding(WidgetManagerActivity target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.activity_widget_update_listView1, "field 'recyclerView'", RecyclerView.class);
    target._tvNoDev = Utils.findRequiredViewAsType(source, R.id.activity_widget_update_tvNoDev, "field '_tvNoDev'", TextView.class);
    target._loadingView = Utils.findRequiredView(source, R.id.activity_widget_update_Layoutloadding, "field '_loadingView'");
    View view;
    view = Utils.findRequiredView(source, R.id.activity_widget_update_btnConfirm, "field 'btn_confirm' and method 'confirm'");
    target.btn_confirm = Utils.castView(view, R.id.activity_widget_update_btnConfirm, "field 'btn_confirm'", Button.class);
    confirmView = view;
    // DebouncingOnClickListener ignores a repeat click that arrives before the main thread
    // re-enables clicks, which keeps a double tap from calling confirm twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.confirm();
      }
    });
    view = Utils.findRequiredView(source, R.id.activity_widget_update_btnCancel, "field 'btn_cancel' and method 'cancel'");
    target.btn_cancel = Utils.castView(view, R.id.activity_widget_update_btnCancel, "field 'btn_cancel'", Button.class);
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.cancel();
      }
    });
  }

  @Override
  public void unbind() {
    WidgetManagerActivity target = this.target;
    // A second call throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target._tvNoDev = null;
    target._loadingView = null;
    target.btn_confirm = null;
    target.btn_cancel = null;

    confirmView.setOnClickListener(null);
    confirmView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;
  }
}
