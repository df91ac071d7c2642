/*
 * Plays an "out" animation on one view and then an "in" animation on another, repeating that flip
 * pendingCount times. After the last flip it posts endAction. The handler belongs to the
 * constructing thread, and each next step is posted to it rather than started inside the animation
 * listener.
 */
package kr.co.sysavan.comico.widget;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class AnimationFlipper
{
    Context context;
    Handler handler;
    int outAnimRes, inAnimRes;
    /**
     * Counts the flips still to play. The default of 1 gives a single flip.
     */
    int pendingCount = 1;
    Runnable endAction = null;
    
    Animation outAnimation = null, inAnimation = null;
    
    public AnimationFlipper(Context context, int outAnim, int inAnim)
    {
        this.context = context;
        this.handler = new Handler();
        outAnimRes = outAnim;
        inAnimRes = inAnim;
    }
    
    public void cancel()
    {
        // Resetting to 1 makes the next flip call a single flip again.
        pendingCount = 1;
        
        if (outAnimation != null)
        {
            outAnimation.cancel();
        }
        if (inAnimation != null)
        {
            inAnimation.cancel();
        }
    }
    public void setPendingCount(int c)
    {
        pendingCount = c;
    }
    
    public void flip(final View first, final View second)
    {
        // Fresh animations are loaded on every flip, so each listener closes over the current pair
        // of views.
        outAnimation = AnimationUtils.loadAnimation(context, outAnimRes);
        inAnimation = AnimationUtils.loadAnimation(context, inAnimRes);
        
        outAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                // The out phase shows first and hides second, and the in phase reverses that, so
                // only one view is visible at a time.
                first.setVisibility(View.VISIBLE);
                second.setVisibility(View.INVISIBLE);
            }
            
            @Override
            public void onAnimationRepeat(Animation animation)
            {
                
            }
            
            @Override
            public void onAnimationEnd(Animation animation)
            {
                
                // Starts the in animation once the out animation has ended.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        second.startAnimation(inAnimation);
                    }
                });
            }
        });
        inAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                first.setVisibility(View.INVISIBLE);
                second.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // For example, a count of 3 replays flip twice and then posts endAction on the
                // third end. A count of zero or less never reaches 0 here, so flipping repeats.
                pendingCount--;
                if (pendingCount == 0)
                {
                    // finished
                    if (endAction != null)
                    {
                        handler.post(endAction);
                    }
                }
                else
                {
                    outAnimation = null;
                    inAnimation = null;
                    
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The views keep the same order, so every cycle animates first out and
                            // second in again.
                            flip(first, second);
                        }
                    });
                }
            }
        });
        
        first.startAnimation(outAnimation);
    }
    public void setEndAction(Runnable endAction)
    {
        this.endAction = endAction;
    }
}
