/*
 * A horizontal, looping picker of icon-and-label items, three slots wide, with the selection in
 * the middle slot. setItems fills one container with three copies of the items, and the first item
 * measured sets itemWidth and the wheel's width. On each scroll, updateViews moves items from one
 * end to the other and re-scrolls by whole items, so the selection stays at child selectedIndex
 * while content wraps. Moves and selection requests go through the WheelHandler queue. After the
 * finger lifts, the view polls until scrolling stops, snaps to a boundary, then calls the
 * listener.
 */
package com.zalsabex.wanghuimeeting.viewpager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.TextView;

import com.example.wanghuimeeting.R;
import com.zalsabex.wanghuimeeting.MenuActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("NewApi")
public class WheelView extends HorizontalScrollView {

	public static final String TAG = WheelView.class.getSimpleName();
	private static final int SCROLL_DIRECTION_LEFT = 0;        // 向那个方向滚动时，左侧
	private static final int SCROLL_DIRECTION_RIGHT = 1;       // 右
	private int scrollDirection = -1;              // 滚动方向
	private Context context;
	List labels;	// 标签
	List items; 	// 项目
	int visibleCount = 3;   // 可视项
	int viewHeight; 	//View的高度
	/**
	 * Child index of the selected slot; -1 until the first scrollToItem puts it in the middle
	 * copy.
	 */
	int selectedIndex = -1;	// 选择项

	private boolean userTouching = false;   // 用户正在触摸
	private boolean dragging = false;
	private int activePointerId = -1;       // 活动指针ID
	private int lastTouchX;					// 最后X触摸位置
	private int touchSlop;
	private int overscrollDistance;			// 过度滚动距离
	private long lastTouchTime = System.currentTimeMillis();
	private OverScroller scroller;
	/**
	 * Created on the constructing thread, so queued steps run on that thread's looper.
	 */
	final Handler handler = new WheelHandler(this);	// 这是自定义的Handler
	/**
	 * Scroll X at the last poll; finding getScrollX unchanged means scrolling has ended.
	 */
	int scrollTarget;       // 滚动目标
	int scrollDelay = 30;   // 迟延滚动

	private LinearLayout container;
	/**
	 * Maps each item view to its label; lookups compare labels with equals, so each label is
	 * expected to name one item.
	 */
	private HashMap viewTexts = new HashMap();	// 显示的文本
	private WheelViewListener listener;
	/**
	 * Stays 0 until the first item is created; every item is then assumed to have this width.
	 */
	int itemWidth = 0;		// 项宽度
	private int initialSelectedIndex = 0;	// 初始选择指标
	int[] dividerPositions;
	Paint dividerPaint;

	/**
	 * The context is cast to MenuActivity, so any other context throws ClassCastException.
	 */
	public WheelView(Context context) {
		super(context);
		activity = (MenuActivity)context;
		init(context);
	}
	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (MenuActivity)context;

		init(context);
	}
	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		activity = (MenuActivity)context;
		init(context);
	}
	//将dp值转换成像素值
	private int dpToPx(float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;

		// At density 1.5, 1dp gives 2px and 10dp gives 15px.
		return (int) (dp*scale + 0.5f);	// dp*scale + 0.5f四舍五入成int
	}
	//测量view (item view)的宽度
	private int measureViewWidth(View view) {

		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		return view.getMeasuredWidth();
	}
	//创建一个Item View
	private View createItemView(int res, String label) {
		View item = inflate(context, R.layout.wheelviewitem, null);
		//通过代码设置LayoutParams
		item.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		ImageView imv = (ImageView)item.findViewById(R.id.im_type);
		imv.setBackgroundResource(res);

		TextView tv = (TextView)item.findViewById(R.id.tv_typename);
		tv.setSingleLine(true);
		tv.setText(label);

		int padding = dpToPx(10);	// 10dp
		item.setPadding(padding, padding, padding, padding);


		// Only the first item sizes the layout: the container and the wheel become
		// itemWidth*visibleCount wide, for example 3 * 120 = 360px.
		if(itemWidth == 0){
			// 计算项目的宽度
			itemWidth = measureViewWidth(item);

			// 设置布局容器大小
			container.setLayoutParams(new FrameLayout.LayoutParams(itemWidth*visibleCount, FrameLayout.LayoutParams.MATCH_PARENT));

			// 设置wheelview大小
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)getLayoutParams();
			// Requires the wheel's layout params to already be LinearLayout.LayoutParams; the
			// height is kept.
			setLayoutParams(new LinearLayout.LayoutParams(itemWidth*visibleCount, params.height));
		}

		viewTexts.put(item, label);		// 存储此label为设置项

		return item;
	}
	//初始化滚动容器，容器布局
	private void init(Context context) {
		this.context = context;

		scroller = new OverScroller(getContext());

		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		touchSlop = configuration.getScaledTouchSlop();
		overscrollDistance = configuration.getScaledOverscrollDistance();
		Log.d(TAG, "parent: " + getParent());

		setHorizontalScrollBarEnabled(false);

		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		//为滚动容器增加子视图
		addView(container);
	}

	private void onPointerUp(MotionEvent event) {
		final int action = event.getAction();
		// The masked bits give the lifted pointer's index. If that was the tracked pointer,
		// tracking moves to the other of the first two pointers, and lastTouchX is reset so the
		// next move does not jump.
		final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		final int pointerId = event.getPointerId(pointerIndex);
		if(pointerId == activePointerId) {
			final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			lastTouchX = (int)event.getX(newPointerIndex);
			activePointerId = event.getPointerId(newPointerIndex);
		}
	}

	final void scrollToItem(int index) {
		// Later calls select by label, searching the middle copy's children, indices n to 2n-1 for
		// n items.
		if(selectedIndex != -1) {
			String label = (String)labels.get(index);

			// 在中间一组项目中查找，找不到时为 -1
			index = -1;
			for (int i = items.size(); i < items.size()*2; i++) {
				View v = container.getChildAt(i);
				if(viewTexts.containsKey(v) && ((String)viewTexts.get(v)).equals(label)) {
					index = i;
					break;
				}
			}
		}else {
			// On the first call with 5 items, index 2 becomes child 7 in the middle copy.
			index += items.size();
			selectedIndex = index;
			initialSelectedIndex = selectedIndex;
		}

		// (index-1)*itemWidth puts the child in the middle slot: child 7 with 100px items gives x
		// 600, which shows children 6, 7 and 8.
		scrollTo((index-1)*itemWidth, 0);
	}
	//如果未以项目为边界，应该滚动到项目边界
	final void snapToItem() {

		try {
			int newX = getScrollX();
			// 滚动已停止时，对齐到项目边界
			if(scrollTarget - newX == 0) {
				// With 100px items, a stop at 630 has offset 30 and snaps back to 600, while a
				// stop at 680 is past half and snaps on to 700. newItem is a pixel position.
				int offset = scrollTarget % itemWidth;
				int currentItem = scrollTarget / itemWidth;
				int newItem;
				// 如果不在项目边界
				if(offset != 0) {
					// 如果在项目右边的一半，移动到下一边界
					if(offset > itemWidth / 2) {
						newItem = scrollTarget - offset + itemWidth;
						// 否则移动到前一边界
					}else {
						newItem = scrollTarget - offset;
					}

					scrollTo(newItem, 0);
				}
				// scrollTarget still holds the unsnapped position, so after a snap the first
				// notifySelectionChanged records the new one and checks again 100ms later.
				handler.sendEmptyMessageDelayed(WheelView.this.listener.MSG_NOTIFY_SELECTION_CHANGED, 500);

				// 连续检测等待
			}else {
				scrollTarget = getScrollX();
				handler.sendEmptyMessageDelayed(listener.MSG_CHECK_IF_SCOLL_ENDED, scrollDelay);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

	}
	//应用过度滚动
	final void applyOverScroll(int deltaX) {
		final int rangeX = getScrollRange();
		final int overscrollMode = getOverScrollMode();

		// Moves by deltaX within the scroll range, allowing up to overscrollDistance past either
		// end because this comes from touch.
		if(overScrollBy(deltaX, 0, getScrollX(), 0, rangeX, 0, overscrollDistance, 0, true)) {
		}
	}

	private void rebuildItems() {
		visibleCount = 3;
		container.removeAllViews();

		// 将所有项目添加三遍
		if(this.items.size() == labels.size()) {
			for (int j = 0; j < 3; j++) {
				for (int i = 0; i < this.items.size(); i++) {
					View item = createItemView((Integer)items.get(i), (String)labels.get(i));
					container.addView(item);
				}
			}
		}
	}
	//将所有项目更新到其当前位置
	private void updateViews(int scroll) {
		// Child in the middle slot when scroll is on a boundary: with 100px items, x 800 gives
		// child 9.
		int left = scroll / itemWidth + 1;
		int firstItem = left;

		// 修订
		if(scroll < itemWidth * (selectedIndex-1) && scroll % itemWidth != 0) {
			firstItem++;
		}

		// Each shift moves content one item, so the scroll is corrected by itemWidth per shift. At
		// x 800 this gives -2, two shiftLeft calls and a scroll to 600, where the re-entered
		// onScrollChanged finds no change.
		int nChanges = selectedIndex - firstItem;
		int nChangesSign = Math.abs(nChanges);

		// 如果选择项的位置变化，更新视图位置
		if(nChanges != 0) {
			// move items to right
			if(nChanges > 0) {

				for (int i = 0; i < nChangesSign; i++) {
					// 移动项到右侧
					shiftRight();
				}
				Log.e("changeViews", "movecount="+nChangesSign+", curscrollx="+scroll+", newscrollx="
						+(scroll+itemWidth*nChangesSign)+", getscrollx="+getScrollX());
				super.scrollTo(scroll+itemWidth*nChangesSign, 0);

				// move items to left
			}else if(nChanges < 0){

				for (int i = 0; i < nChangesSign; i++) {
					// 移动项到左侧
					shiftLeft();
				}

				super.scrollTo(scroll-itemWidth*nChangesSign, 0);
			}
		}
	}
	//移动项目到右侧 (增加新item)
	private void shiftRight() {
		// Prepends the label before the first one, wrapping, so with 5 labels a first label 0
		// brings in label 4. The last child is dropped, so the child count stays the same.
		View firstView = container.getChildAt(0);
		String labelOfFirstView = "";
		if (viewTexts.containsKey(firstView)) {
			labelOfFirstView = new String((String)viewTexts.get(firstView));
		}
		for(int i=0; i<labels.size(); i++) {	// ordered list
			if(labelOfFirstView.equals(labels.get(i))) {
				View lastView = container.getChildAt(container.getChildCount()-1);
				viewTexts.remove(lastView);
				container.removeViewAt(container.getChildCount()-1);

				int index = (i-1+labels.size())%labels.size();

				View newFirstView = createItemView((Integer)items.get(index), (String)labels.get(index));
				container.addView(newFirstView, 0);
			}
		}
	}

	private void shiftLeft() {
		// Mirror of shiftRight: it drops the first child and appends the label after the last one,
		// so label 4 brings in label 0.
		View lastView = container.getChildAt(container.getChildCount()-1);
		String labelOfLastView = "";
		if (viewTexts.containsKey(lastView)) {
			labelOfLastView = new String((String)viewTexts.get(lastView));
		}
		for(int i=0; i<labels.size(); i++) {
			if(labelOfLastView.equals(labels.get(i))) {
				View firstView = container.getChildAt(0);
				viewTexts.remove(firstView);
				container.removeViewAt(0);

				int index = (i+1)%labels.size();
				View newLastView = createItemView((Integer)items.get(index), (String)labels.get(index));
				container.addView(newLastView);
			}
		}
	}

	final int[] getDividerPositions() {

		// Computed once and cached as the middle slot's edges, for example 100 and 200 for 100px
		// items.
		if(dividerPositions == null) {

			dividerPositions = new int[2];
			dividerPositions[0] = itemWidth * 1;
			dividerPositions[1] = itemWidth * 2;
		}

		return dividerPositions;
	}

	private List getItems() {
		return items;
	}
	//获得可滚动范围
	private int getScrollRange() {
		int scrollRange = 0;
		if(getChildCount() > 0) {
			View child = getChildAt(0);
			scrollRange = Math.max(0, child.getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
		}

		return scrollRange;
	}
	//通知选择变动
	final void notifySelectionChanged() {

		// Without a listener, nothing is reported and no further checks are queued.
		if(WheelView.this.listener != null) {
			int newX = getScrollX();

			// 滚动已停止时回调
			if(scrollTarget - newX == 0) {
				WheelView.this.listener.onItemSelected(getSeletedIndex(), getSeletedItem());
			}else{
				scrollTarget = getScrollX();
				// 连续检测等待
				handler.sendEmptyMessageDelayed(WheelView.this.listener.MSG_NOTIFY_SELECTION_CHANGED, 100);
			}
		}

	}
	//START CHECK !
	public void startScrollCheck() {
		// 开始滚动检查
		scrollTarget = getScrollX();
		// 移除旧消息
		handler.removeMessages(listener.MSG_CHECK_IF_SCOLL_ENDED);
		// 连续检测等待
		handler.sendEmptyMessageDelayed(listener.MSG_CHECK_IF_SCOLL_ENDED, scrollDelay);
	}
	//通过透明度更新item视图
	public void updateItemAlpha(int scrollX) {
		// Shifting comes first, so the opaque alpha lands on the middle child after rearranging,
		// and the other children are half transparent.
		updateViews(scrollX);

		for (int i = 0; i < container.getChildCount(); i++) {
			View v = container.getChildAt(i);
			if (v == null) {
				break;
			}

			if(selectedIndex == i) {
				v.setAlpha(1.0f);
			}else {
				v.setAlpha(0.5f);
			}
		}
	}
	//设置wheelview的项目
	public void setItems(List items, List labels) {
		if(this.items == null) {
			this.items = new ArrayList();
		}

		if(this.labels == null) {
			this.labels = new ArrayList();
		}

		this.items.clear();
		this.labels.clear();
		// The caller's lists are copied into this view's own lists before rebuilding; a rebuild
		// exception is printed, not thrown.
		this.items.addAll(items);
		this.labels.addAll(labels);
		try {
			rebuildItems();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//更新最后一次触及的时间
	public void updateLastTouchTime() {
		lastTouchTime = System.currentTimeMillis();
	}

	@Override
	public void fling(int velocityX) {
		// Cuts fling speed to a third, so 3000 px/s becomes 1000.
		int newVerlocityX = velocityX / 3;
		super.fling(newVerlocityX);	// 放慢滚动
	}
	public long getLastTouchTime() {
		return lastTouchTime;
	}
	public WheelViewListener getOnWheelViewListener() {
		return listener;
	}
	//获得选择项目的列表中的位置
	public int getSeletedIndex(){
		int selectIndex = -1;
		// Maps the middle child's label back to its position in labels; the result is -1 when the
		// child has no label or no label matches.
		if(viewTexts.containsKey(container.getChildAt(selectedIndex))){
			for (int i = 0; i < labels.size(); i++) {
				if(((String)viewTexts.get(container.getChildAt(selectedIndex))).equals(labels.get(i))){
					selectIndex = i;
					break;
				}
			}
		}
		return selectIndex;
	}
	public Integer getSeletedItem(){
		// getSeletedIndex must find a match, since items.get(-1) throws.
		return (Integer)items.get(getSeletedIndex());
	}
	public boolean getUserTouchState(){
		return userTouching;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		Log.d("onScrollChanged", "l="+l+", oldl="+oldl+", getscrollx="+getScrollX());

		updateItemAlpha(l);

		if(l > oldl) {
			scrollDirection = SCROLL_DIRECTION_RIGHT;
		}else {
			scrollDirection = SCROLL_DIRECTION_LEFT;
		}

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);
		Log.d(TAG, "w: " + w + ", h: " + h + ", oldw: " + oldw + ", oldh: " + oldh);

		viewHeight = h;

		// The override below ignores its argument, so passing null reinstalls the divider drawable
		// for the new height.
		setBackgroundDrawable(null);
	}
	private MenuActivity activity;
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean consumed = false;

		try {
			//首先判断用户是否接触事件
			if(ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE) {
				userTouching = true;
			}
			// 用户抬起手指后开始滚动检查
			if(ev.getAction() == MotionEvent.ACTION_UP) {
				userTouching = false;
				lastTouchTime = System.currentTimeMillis();
				// Lifting the finger starts polling for the end of the scroll, which leads to the
				// snap and then the callback.
				startScrollCheck();
			}

			switch(ev.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					if(getChildCount() != 0) {
						// A touch during a running fling counts as dragging at once, and stopping
						// the fling hands control to the finger.
						dragging = !scroller.isFinished();
						if(dragging) {
							final ViewParent parent = getParent();
							if(parent != null) {
								parent.requestDisallowInterceptTouchEvent(true);
							}
						}
						if(!scroller.isFinished()) {
							scroller.abortAnimation();
						}

						lastTouchX = (int)ev.getX();
						activePointerId = ev.getPointerId(0);
					}else {
						return consumed;
					}
					break;
				case MotionEvent.ACTION_UP:
					if(dragging) {
						if(getChildCount() > 0) {
							if(scroller.springBack(getScrollX(), getScrollY(), 0, getScrollRange(), 0, 0)) {
								super.postInvalidateOnAnimation();
							}
						}
						activePointerId = -1;
						dragging = false;
					}
					break;

				case MotionEvent.ACTION_MOVE:
					final int activePointerIndex = ev.findPointerIndex(activePointerId);
					if(activePointerIndex == -1) {
						Log.e(TAG, "Invalid pointerId=" + activePointerId + " in onTouchEvent");
						break;
					}

					final int x = (int)ev.getX(activePointerIndex);
					int deltaX = lastTouchX - x;
					if(!dragging && Math.abs(deltaX) > touchSlop) {
						final ViewParent parent = getParent();
						if(parent != null) {
							parent.requestDisallowInterceptTouchEvent(true);
						}
						dragging = true;
						// The slop is taken off the first step so the content does not jump: a
						// slop of 16 with a delta of 20 gives a 4px move.
						if(deltaX > 0) {
							deltaX -= touchSlop;
						}else {
							deltaX += touchSlop;
						}
					}
					if(dragging) {
						lastTouchX = x;
						// The move is queued to the handler, not applied here, and arg1 carries
						// the pixel delta.
						Message msg = new Message();
						msg.what = listener.MSG_APPLY_OVER_SCROLL;
						msg.arg1 = deltaX;
						handler.sendMessage(msg);
					}
					break;

				case MotionEvent.ACTION_CANCEL:
					if(dragging && getChildCount() > 0) {
						if(scroller.springBack(getScrollX(), getScrollY(), 0, getScrollRange(), 0, 0)) {
							super.postInvalidateOnAnimation();
						}
						activePointerId = -1;
						dragging = false;
					}
					break;
				case MotionEvent.ACTION_POINTER_UP:
					onPointerUp(ev);
					break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Returning true keeps the rest of the gesture coming to this view; only a down with no
		// children returns false.
		return true;
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
	}

	@Override
	public void setBackgroundDrawable(Drawable background) {

		// Until onSizeChanged sets viewHeight, the display height is used.
		if(viewHeight == 0){
			WindowManager wm = ((Activity) context).getWindowManager();
			viewHeight = wm.getDefaultDisplay().getHeight();

			Log.d(TAG, "viewHeight: " + viewHeight);
		}
		if(dividerPaint == null){
			dividerPaint = new Paint();
			dividerPaint.setColor(Color.parseColor("#83cde6"));
			dividerPaint.setStrokeWidth(dpToPx(1));
		}

		super.setBackgroundDrawable(new WheelDividerDrawable(this));
	}

	public void setOnWheelViewListener(WheelViewListener listener) {
		this.listener = listener;
	}
	//设置一个wheelview项目进行选择
	public void setSeletion(int index) {
		lastTouchTime = System.currentTimeMillis();
		// The request is queued, so scrollToItem runs later on the handler's thread rather than in
		// this call.
		Message msg = new Message();
		msg.what = listener.MSG_SCROLL_TO_ITEM;
		msg.arg1 = index;
		handler.sendMessage(msg);
	}

}
