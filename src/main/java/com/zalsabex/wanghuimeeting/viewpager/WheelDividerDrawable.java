/*
 * The background drawable WheelView installs to mark its middle slot. It draws two vertical lines
 * at the wheel's divider x positions, from one ninth to eight ninths of viewHeight, so a 90px
 * wheel gets lines from y 10 to 80. Alpha and colour filter calls are ignored.
 */
package com.zalsabex.wanghuimeeting.viewpager;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

class WheelDividerDrawable extends Drawable
{

	final WheelView wheel;

	WheelDividerDrawable(WheelView view)
	{
		super();
		wheel = view;
	}

	
	
	@Override
	public void draw(Canvas canvas)
	{
		// 左侧分隔线
		canvas.drawLine(wheel.getDividerPositions()[0], wheel.viewHeight * 1 / 9,
				wheel.getDividerPositions()[0], wheel.viewHeight * 8 / 9, wheel.dividerPaint);

		// 右侧分隔线
		canvas.drawLine(wheel.getDividerPositions()[1], wheel.viewHeight * 1 / 9,
				wheel.getDividerPositions()[1], wheel.viewHeight * 8 / 9, wheel.dividerPaint);
	}

	@Override
	public void setAlpha(int alpha)
	{
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
	}

	@Override
	public int getOpacity()
	{
		return 0;
	}

}
