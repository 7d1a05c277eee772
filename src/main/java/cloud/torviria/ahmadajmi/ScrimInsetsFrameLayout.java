/*
 * Frame layout that paints a drawable, read from the insetForeground attribute, over the edge
 * bands given by system window insets. fitSystemWindows stores the insets and asks for a redraw,
 * and draw then paints the top, bottom, left and right bands on top of the children. The
 * drawable's callback is attached only while the view is in a window.
 */
package cloud.torviria.ahmadajmi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

	private Drawable scrimDrawable;
	private Rect scrimInset;
	/**
	 * Reused for every band so draw does not allocate.
	 */
	private Rect tempRect = new Rect();
	private OnInsetsCallback onInsetsCallback;

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
			defStyle, 0);
		if (a == null) {
			return;
		}
		scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		a.recycle();
		// Drawing stays off until fitSystemWindows finds a drawable.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		final int width = getWidth();
		final int height = getHeight();
		if (scrimInset != null && scrimDrawable != null) {
			// Translating by the scroll offset keeps the bands on the visible edges instead of
			// scrolling with the content; restoreToCount undoes it. The side bands run between the
			// top and bottom bands, so corners are painted once: with height 800, top 24 and
			// bottom 48, the sides span 24 to 752.
			int sc = canvas.save();
			canvas.translate(getScrollX(), getScrollY());

			// Top
			tempRect.set(0, 0, width, scrimInset.top);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);
			// Bottom
			tempRect.set(0, height - scrimInset.bottom, width, height);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);
			// Left
			tempRect.set(0, scrimInset.top, scrimInset.left, height - scrimInset.bottom);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);
			// Right
			tempRect.set(width - scrimInset.right, scrimInset.top, width,
				height - scrimInset.bottom);
			scrimDrawable.setBounds(tempRect);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// The rect is copied so later changes by the caller do not alter the stored insets;
		// returning true marks the insets as consumed.
		scrimInset = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// Lets an animated or changing drawable invalidate this view; the callback is cleared
			// on detach.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(
		OnInsetsCallback onInsetsCallback) {
		this.onInsetsCallback = onInsetsCallback;
	}

	public interface OnInsetsCallback {

	}
}
