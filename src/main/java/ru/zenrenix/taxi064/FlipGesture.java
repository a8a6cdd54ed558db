/*
 * Turns horizontal flings on a view into "next" or "previous" page changes with a sliding
 * animation. The subclass first approves the direction through canFlip. The view then slides out
 * by one parent width, updateFlip runs once the slide-out ends so the subclass can change the
 * content, and the view slides back in from the opposite side. A left fling means next and a right
 * fling means previous.
 */
package ru.zenrenix.taxi064;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public abstract class FlipGesture {
    private GestureDetector mGestureDetector;
    private View view;

    /**
     * Passed to both canFlip and updateFlip to say which way the change goes.
     */
    public static final int FLIP_DIRECTION_NEXT = 1;
    public static final int FLIP_DIRECTION_PREVIOS = 2;

    /**
     * Вызывается, когда может происходить смена модели
     *
     * @param flipDirection - направление смены модели (FLIP_DIRECTION_NEXT или FLIP_DIRECTION_PREVIOS)
     * @return true - смена модели разрешена
     */
    abstract protected boolean canFlip(int flipDirection);

    /**
     * Обновлять представление необходимо здесь
     *
     * @param flipDirection - направление смены модели (FLIP_DIRECTION_NEXT или FLIP_DIRECTION_PREVIOS)
     */
    protected abstract void updateFlip(int flipDirection);

    public FlipGesture(View targetView) {
        view = targetView;

        // Every touch on the view goes to the detector, and the detector's result decides whether
        // the touch is consumed.
        mGestureDetector = new GestureDetector(new FlipOnGestureListener());
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });
    }

    private class FlipOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Distances are pixels between the down and up events, and the velocity is the one
         * GestureDetector reports.
         */
        private static final int SWIPE_MIN_DISTANCE = 100;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 100;

        private Animation fromLeftAnim, toLeftAnim, fromRightAnim, toRightAnim;

        public FlipOnGestureListener() {
            // Each animation moves the view along x in parent widths over 200 ms: -1 is one width
            // to the left and 1 is one width to the right.
            toLeftAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0,
                    Animation.RELATIVE_TO_PARENT, -1, Animation.RELATIVE_TO_PARENT, 0,
                    Animation.RELATIVE_TO_PARENT, 0);
            toLeftAnim.setDuration(200);
            toLeftAnim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {

                    // The content changes only after the slide-out ends, so the old content is the
                    // part that leaves the screen.
                    updateFlip(FLIP_DIRECTION_NEXT);

                    view.startAnimation(fromRightAnim);
                }

            });

            fromLeftAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1,
                    Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
                    Animation.RELATIVE_TO_PARENT, 0);
            fromLeftAnim.setDuration(200);

            toRightAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0,
                    Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0,
                    Animation.RELATIVE_TO_PARENT, 0);
            toRightAnim.setDuration(200);
            toRightAnim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {

                    // A previous flip leaves to the right and comes back from the left, mirroring
                    // the next flip.
                    updateFlip(FLIP_DIRECTION_PREVIOS);

                    view.startAnimation(fromLeftAnim);
                }

            });

            fromRightAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1,
                    Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
                    Animation.RELATIVE_TO_PARENT, 0);
            fromRightAnim.setDuration(200);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            try {
                // A fling that drifts more than 250 px vertically is ignored. Otherwise, with down
                // at x=400 and up at x=250, the 150 px leftward move exceeds 100 and is taken as
                // next if the speed exceeds 100.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;

                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    if (canFlip(FLIP_DIRECTION_NEXT))
                        view.startAnimation(toLeftAnim);
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    if (canFlip(FLIP_DIRECTION_PREVIOS))
                        view.startAnimation(toRightAnim);
                }
            } catch (Exception e) {
                // Exceptions, for example from an unusable start event, are only logged, and the
                // gesture is dropped.
                Logger.error("FlipGesture onFling " + e.toString());
            }
            // Always reports the fling as not handled, including when a flip started.
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

    }
}
