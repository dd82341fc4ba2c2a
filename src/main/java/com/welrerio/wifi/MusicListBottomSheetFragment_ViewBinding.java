/*
 * Binds MusicListBottomSheetFragment's view fields and its click handler to the inflated layout,
 * and undoes this in unbind. The constructor looks up each required view; ButterKnife throws,
 * using the quoted description, if one is missing. It assigns recyclerView, musicModelTextView and
 * playModelImageView, and gives four views a debouncing listener that forwards to target.onClick.
 * It keeps those four views so unbind can clear their listeners and null every field.
 */
package com.welrerio.wifi;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.PIX01.blev2.R;

public class MusicListBottomSheetFragment_ViewBinding implements Unbinder {
  private MusicListBottomSheetFragment target;

  private View playModelView;

  private View closeView;

  private View musicAddView;

  private View deleteAllView;

  public MusicListBottomSheetFragment_ViewBinding(final MusicListBottomSheetFragment target,
      View source) {
    this.target = target;

    View view;
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.musicModelTextView = Utils.findRequiredViewAsType(source, R.id.tv_music_model, "field 'musicModelTextView'", TextView.class);
    // The play-mode view is both a field and a click target, so it is found once, cast for the
    // field and kept for its listener.
    view = Utils.findRequiredView(source, R.id.music_play_model, "field 'playModelImageView' and method 'onClick'");
    target.playModelImageView = Utils.castView(view, R.id.music_play_model, "field 'playModelImageView'", ImageView.class);
    playModelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_close, "method 'onClick'");
    closeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_music_add, "method 'onClick'");
    musicAddView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.music_delete_all, "method 'onClick'");
    deleteAllView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    MusicListBottomSheetFragment target = this.target;
    // target is nulled on the first call, so calling unbind a second time throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.musicModelTextView = null;
    target.playModelImageView = null;

    // Each listener captures the fragment, so clearing it stops the views from holding a reference
    // to it.
    playModelView.setOnClickListener(null);
    playModelView = null;
    closeView.setOnClickListener(null);
    closeView = null;
    musicAddView.setOnClickListener(null);
    musicAddView = null;
    deleteAllView.setOnClickListener(null);
    deleteAllView = null;
  }
}
