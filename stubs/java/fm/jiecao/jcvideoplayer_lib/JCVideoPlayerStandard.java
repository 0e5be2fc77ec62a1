// Stand-in for the video player library's standard player (fm.jiecao.jcvideoplayer_lib): the player
// used in layouts, and startFullscreen(), which plays a video in a full-screen dialog.
package fm.jiecao.jcvideoplayer_lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class JCVideoPlayerStandard extends JCVideoPlayer {
    public JCVideoPlayerStandard(Context context) {
        super(context);
    }

    public JCVideoPlayerStandard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Plays url full screen until back or releaseAllVideos(); the screen orientation the activity had
    // before is put back when it closes. The player class and title are not used.
    public static void startFullscreen(Context context, Class playerClass, String url, Object... title) {
        releaseAllVideos();
        final JCVideoPlayerStandard player = new JCVideoPlayerStandard(context);
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(player, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        final int orientation = context instanceof Activity ? ((Activity) context).getRequestedOrientation() : 0;
        dialog.setOnDismissListener(d -> {
            player.stopPlayback();
            if (fullscreen == dialog) {
                fullscreen = null;
            }
            if (context instanceof Activity) {
                ((Activity) context).setRequestedOrientation(orientation);
            }
        });
        fullscreen = dialog;
        dialog.show();
        player.setUp(url, 1, title);
        playing = player;
        player.start();
    }
}
