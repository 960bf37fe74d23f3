package com.galvera.Galvera.view.videoplayer.editor;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.IdGenerator;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.PlayerState;
import com.galvera.Galvera.view.videoplayer.PlaybackEventAdapter;

/**
 * Centered view shown while processing, kept in the IDLE state.
 */
public final class ProcessingEditorView extends PlaybackEventAdapter {
   private RelativeLayout root;

   public ProcessingEditorView(Context context) {
      super(context);
      // Drops inherited components so this view holds none of its own.
      this.components.clear();
      this.setState(PlayerState.IDLE);
      this.root = (RelativeLayout)this.inflate(R.layout.galvera_editor_processing);
      // Gets a generated id so other views can position themselves relative to it.
      this.root.setId(IdGenerator.nextId());
   }

   @Override
   public final void onViewAttached(GalveraGenericVideoPlayerView player) {
      // Wrap-content size, centered in the parent.
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
      params.addRule(13);
      this.root.setLayoutParams(params);
      super.onViewAttached(player);
   }

   @Override
   public final String getName() {
      return "processing";
   }

   @Override
   public final View getView() {
      return this.root;
   }
}
