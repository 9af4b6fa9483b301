/*
 * Lazily builds two shared 200 ms alpha animations on first request and returns that same instance
 * on every later call, since the fields are never reset.
 */
package sh.lilith.lilithchat.b.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class FadeAnimations {

    private static Animation fadeInAnimation;

    private static Animation fadeOutAnimation;

    public static Animation getFadeInAnimation() {
        if (fadeInAnimation == null) {
            // Fade-in starts at 0.6 opacity, not fully transparent, so the view only brightens
            // from partly faded.
            fadeInAnimation = new AlphaAnimation(0.6f, 1.0f);
            fadeInAnimation.setDuration(200);
        }
        return fadeInAnimation;
    }

    public static Animation getFadeOutAnimation() {
        if (fadeOutAnimation == null) {
            // Fade-out goes all the way to invisible.
            fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setDuration(200);
        }
        return fadeOutAnimation;
    }
}
