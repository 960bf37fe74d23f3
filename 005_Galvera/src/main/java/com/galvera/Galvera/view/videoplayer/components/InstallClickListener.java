package com.galvera.Galvera.view.videoplayer.components;

import android.view.View;
import android.view.View.OnClickListener;

import com.galvera.Galvera.communication.EventBridge;
import com.galvera.Galvera.data.StoreItem;
import com.galvera.Galvera.utils.PackageUtils;
import com.galvera.Galvera.view.GameLauncher;
import com.galvera.Galvera.view.StoreOpener;
import com.galvera.Galvera.view.videoplayer.QualityVideoPlayerView;

/**
 * Opens the store for the video's game if it is not installed, otherwise launches it. Each path
 * sends its own click event.
 */
final class InstallClickListener implements OnClickListener {
   final QualityControl control;

   InstallClickListener(QualityControl control) {
      this.control = control;
   }

   public final void onClick(View view) {
      StoreItem game;
      // Does nothing until video data has arrived.
      if(this.control.video != null) {
         game = this.control.video.game;
         if(!PackageUtils.isInstalled(game.packageName)) {
            // Playback pauses before going to the store; launching the game does not pause.
            this.control.playerView.pause();
            StoreOpener storeOpener = new StoreOpener(game);
            // The store opener is posted on the header view and runs after this click returns.
            this.control.headerLayout.post(storeOpener);
            EventBridge.sendEvent((QualityVideoPlayerView)this.control.playerView, "appstoreButton", null, "event/click");
         } else {
            GameLauncher.launch(game.packageName);
            EventBridge.sendEvent((QualityVideoPlayerView)this.control.playerView, "playgameButton", null, "event/click");
         }
      }

   }
}
