/*
 * Gives empty start and repeat callbacks, so a subclass only writes onAnimationEnd, which stays
 * abstract.
 */
package anim;

import android.view.animation.Animation;

/** An animation listener whose subclasses act only when the animation ends. */
public abstract class AnimationEndAdapter implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
