/*
 * Button with single-line, end-ellipsized text at the top centre, whose top padding is fitted on
 * first draw. The standard long press is switched off. A press starts the animation on the view
 * given through setAnimView, and any action other than a move cancels it. The click handler for a
 * long press runs only through doLongClick. Clicks across all instances are throttled to one per
 * 500 ms.
 */
package ru.zenrenix.taxi064;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Button;

public class ImgButton extends Button
{
	private boolean adjusted;
	private AnimLongClickView animView;
	private int dx, dy;
	/**
	 * Static, so all ImgButtons share the 500 ms throttle: a click 300 ms after a click on another
	 * button is ignored.
	 */
	private static long lastClickTime = 0;

	public ImgButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		adjusted = false;
		init();
	}

	public ImgButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		adjusted = false;
		init();
	}

	public ImgButton(Context context)
	{
		super(context);
		adjusted = false;
		init();
	}

	private void init()
	{
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.END);
		setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
	}

	private void adjust(Canvas canvas)
	{
		adjusted = true;
		int loc[] = new int[2];
		getLocationInWindow(loc);
		dx = loc[0];
		dy = loc[1];
		Rect clip = canvas.getClipBounds();
		// Padding is half the clip height minus 32 px: a 100 px clip gives 18, while a 70 px clip
		// gives 3, below 8, so the current top padding is kept.
		int padding = clip.height() / 2 - 32;
		if(padding < 8)
			padding = getPaddingTop();
		setPadding(getPaddingLeft(), padding, getPaddingRight(), getPaddingBottom());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Long-clickable buttons need setAnimView called first, since the animation view is used
		// on every other event.
		if(!isLongClickable())
			return super.onTouchEvent(event);

		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				if(isEnabled())
					animView.start(dx + event.getX(), dy + event.getY(), this);
				break;

			case MotionEvent.ACTION_MOVE:
				break;

			default:
				animView.cancel();
				break;
		}

		return super.onTouchEvent(event);
	}

	public boolean performLongClick()
	{
		// Стандартный длинный клик отключен,
		// обработчик вызывается через doLongClick()
		return false;
	}

	public void doLongClick()
	{
		super.performLongClick();
	}

	public void setAnimView(AnimLongClickView view)
	{
		animView = view;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if(!adjusted)
			adjust(canvas);
		super.onDraw(canvas);
	}
	
	@Override
	public boolean performClick()
	{
		if(SystemClock.uptimeMillis() - lastClickTime > 500)
		{
			lastClickTime = SystemClock.uptimeMillis();
			return super.performClick();
		}
		
		return false;
	}
}
