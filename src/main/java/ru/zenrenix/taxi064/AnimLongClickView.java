/*
 * Draws a growing pie-shaped wedge around a touch point to show long-press progress, then fires
 * the owner's long click once the wedge has run its full length. start records the point and the
 * owner, then triggers a Handler that re-posts itself every 50 ms and invalidates the view on each
 * tick. onDraw turns the elapsed time into a sweep angle, and cancel stops the loop and clears the
 * drawing.
 */
package ru.zenrenix.taxi064;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class AnimLongClickView extends View {
    private static long ANIM_LENGTH = 1000;
    private static int OUTER_R = 80;

    private Paint paint;
    private boolean inited = false, isAnim = false, isWorking = false;
    private float fx, fy;
    private int dx, dy, r;
    private ImgButton owner;

    public AnimLongClickView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AnimLongClickView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimLongClickView(Context context) {
        super(context);
    }

    /**
     * Reads this view's position in the window so that the root-space touch coordinates can be
     * shifted into local ones in onDraw.
     */
    private void init() {
        int arr[] = new int[2];
        getLocationInWindow(arr);

        dx = arr[0];
        dy = arr[1];

        paint = new Paint();
        paint.setColor(0xA0009933);
        paint.setAntiAlias(true);
    }

    private long startAnimTime;
    private Handler animHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The first tick after start stamps the start time; later ticks only keep the 50 ms
            // redraw loop going until cancel clears isWorking.
            if (isWorking) {
                if (!isAnim) {
                    startAnimTime = SystemClock.uptimeMillis();
                    isAnim = true;
                }
                sendEmptyMessageDelayed(0, 50);
                invalidate();
            }
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isAnim) {
            long cur = SystemClock.uptimeMillis();
            // Once the full length has passed, cancel clears isAnim before doLongClick, so later
            // draws no longer reach this branch.
            if (cur > startAnimTime + ANIM_LENGTH) {
                cancel();

                owner.doLongClick();
            } else {
                if (!inited) {
                    init();
                }

                // The sweep grows 360 degrees over ANIM_LENGTH, plus a 30 degree head start, and
                // is drawn clockwise from the top (-90). For example, 500 ms elapsed gives 180 +
                // 30 = 210 degrees.
                r = (int) ((cur - startAnimTime) * 360.0
                        / ANIM_LENGTH);
                r += 30;
                canvas.drawArc(new RectF(fx - dx - OUTER_R, fy - dy - OUTER_R, fx
                        - dx + OUTER_R, fy - dy + OUTER_R), -90, r, true, paint);
            }
        }
    }

    // float x, y - координаты в координатном пространстве корнезой вьюхи
    public void start(float x, float y, ImgButton owner) {
        isWorking = true;

        animHandler.sendEmptyMessage(0);

        this.fx = x;
        this.fy = y;
        this.owner = owner;
    }

    public void cancel() {
        isWorking = false;
        isAnim = false;

        invalidate();
    }

}
