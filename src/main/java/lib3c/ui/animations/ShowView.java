package lib3c.ui.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * View animations used to show or hide views.
 */
public class ShowView
{
    /**
     * Shrinks the view's height to 0, then hides it.
     *
     * @param view the view to slide out
     */
    public static void SlideOutHeight(final View view)
    {
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Without layout params there is no height to animate, so the view is hidden at once.
        if (lp == null)
        {
            view.setVisibility(View.GONE);
            return;
        }
        // Starts from the current laid-out height; a view not laid out yet has height 0 and is
        // only hidden at the end.
        ValueAnimator animator = ValueAnimator.ofInt(view.getHeight(), 0);
        animator.setDuration(view.getResources().getInteger(android.R.integer.config_shortAnimTime));
        animator.addUpdateListener(animation -> {
            // The height is left at 0 after the animation, so showing the view again needs its
            // height restored, not just its visibility.
            lp.height = (Integer) animation.getAnimatedValue();
            view.setLayoutParams(lp);
        });
        animator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                view.setVisibility(View.GONE);
            }
        });
        animator.start();
    }
}
