// Stand-in for the video player library's base player (fm.jiecao.jcvideoplayer_lib), on VideoView:
// setUp() gives it the video, a tap plays or pauses it; releaseAllVideos() stops playing and closes
// the full-screen player, backPress() closes the full-screen player.
package fm.jiecao.jcvideoplayer_lib;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

public class JCVideoPlayer extends VideoView {
    static JCVideoPlayer playing;
    static Dialog fullscreen;

    public JCVideoPlayer(Context context) {
        this(context, null);
    }

    public JCVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            if (isPlaying()) {
                pause();
            } else {
                playing = this;
                start();
            }
        });
    }

    // The screen type and title are not shown; false when there is no video address.
    public boolean setUp(String url, int screen, Object... title) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        setVideoURI(Uri.parse(url));
        return true;
    }

    public static void releaseAllVideos() {
        if (fullscreen != null) {
            fullscreen.dismiss();
        }
        if (playing != null) {
            playing.pause();
            playing = null;
        }
    }

    public static boolean backPress() {
        if (fullscreen != null && fullscreen.isShowing()) {
            fullscreen.dismiss();
            return true;
        }
        return false;
    }
}
