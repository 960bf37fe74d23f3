/*
 * Shows a centered view inflated from the processing layout, visible only while the player is IDLE
 * and found under the tag "processing". The constructor inflates the layout and gives it a
 * generated id. Attaching sets a wrap-content size centered in the parent before the superclass
 * attach runs.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.IdGenerator;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.ViewLifecycleAdapter;

public final class ProcessingEditorView extends ViewLifecycleAdapter {
   private RelativeLayout root;

   public ProcessingEditorView(Context context) {
      super(context);
      // Drops the inherited visible states, so IDLE alone shows this view.
      this.visibleStates.clear();
      this.addVisibleState(PlayerState.IDLE);
      this.root = (RelativeLayout)this.inflate(R.layout.galvera_editor_processing);
      this.root.setId(IdGenerator.generateViewId());
   }

   @Override
   public final void onPlayerAttached(GalveraGenericVideoPlayerView player) {
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.CENTER_IN_PARENT);
      this.root.setLayoutParams(params);
      super.onPlayerAttached(player);
   }

   @Override
   public final String getComponentTag() {
      // The tag is the key for lookups through getComponent, as the microphone editor does with
      // "editorbuttons".
      return "processing";
   }

   @Override
   public final View getView() {
      return this.root;
   }
}
