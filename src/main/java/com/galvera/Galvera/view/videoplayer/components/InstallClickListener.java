/*
 * Handles the game button in the header that QualityControl builds, reading that control's video,
 * playerView and headerLayout. If the game's package is not installed, it pauses playback, posts a
 * PlayStoreOpener on the header view and logs appstoreButton. Otherwise it launches the game and
 * logs playgameButton. It relies on video.game being set, and QualityControl shows the button only
 * when the game has a non-empty play id.
 */
package com.galvera.Galvera.view.videoplayer.components;

import android.view.View;
import android.view.View.OnClickListener;

import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.data.GameData;
import com.galvera.Galvera.device.DeviceUtils;
import com.galvera.Galvera.view.ActivityHelper;
import com.galvera.Galvera.view.PlayStoreOpener;
import com.galvera.Galvera.view.videoplayer.QualityVideoPlayerView;

final class InstallClickListener implements OnClickListener {
   final QualityControl control;

   InstallClickListener(QualityControl control) {
      this.control = control;
   }

   public final void onClick(View view) {
      GameData game;
      if(this.control.video != null) {
         game = this.control.video.game;
         if(!DeviceUtils.isPackageInstalled(game.playId)) {
            this.control.playerView.pausePlayback();
            PlayStoreOpener storeOpener = new PlayStoreOpener(game);
            this.control.headerLayout.post(storeOpener);
            EventAnalytics.trackPlayerEvent((QualityVideoPlayerView)this.control.playerView, this.control.video, "appstoreButton", null, "event/click");
         } else {
            ActivityHelper.launchApp(game.playId);
            EventAnalytics.trackPlayerEvent((QualityVideoPlayerView)this.control.playerView, this.control.video, "playgameButton", null, "event/click");
         }
      }

   }
}
