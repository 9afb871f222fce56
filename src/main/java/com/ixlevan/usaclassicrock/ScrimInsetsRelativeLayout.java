/*
 * Children are drawn first, and the scrim is painted over the inset strips afterwards, using a
 * drawable read from the ScrimInsetsFrameLayout styleable. fitSystemWindows supplies the insets,
 * enables drawing when a drawable exists, and posts a redraw on the next animation frame. Attach
 * and detach set and clear the drawable's callback.
 */
package com.ixlevan.usaclassicrock;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/// <p>
/// A layout that draws a scrim drawable over the system window insets.
/// </p>
public class ScrimInsetsRelativeLayout extends RelativeLayout {

  private Drawable scrimDrawable;
  private Rect drawBounds = new Rect();
  private Rect insets;
  private OnInsetsCallback insetsCallback;

  public interface OnInsetsCallback {
  }

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs, 0);
  }

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(context, attrs, defStyle);
  }

  private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
    TypedArray a =
        context.obtainStyledAttributes(
            attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
    if (a == null) {
      return;
    }

    scrimDrawable = a.getDrawable(0);
    a.recycle();

    // Drawing is disabled until fitSystemWindows enables it.
    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);

    int width = getWidth();
    int height = getHeight();
    if (insets != null && scrimDrawable != null) {
      int count = canvas.save();
      // The canvas is translated by the scroll offset and restored afterwards, so the strips stay
      // on the visible edges and later drawing is unaffected.
      canvas.translate(getScrollX(), getScrollY());
      // Top
      drawBounds.set(0, 0, width, insets.top);
      scrimDrawable.setBounds(drawBounds);
      scrimDrawable.draw(canvas);
      // Bottom
      drawBounds.set(0, height - insets.bottom, width, height);
      scrimDrawable.setBounds(drawBounds);
      scrimDrawable.draw(canvas);
      // Left
      drawBounds.set(0, insets.top, insets.left, height - insets.bottom);
      scrimDrawable.setBounds(drawBounds);
      scrimDrawable.draw(canvas);
      // Right
      drawBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
      scrimDrawable.setBounds(drawBounds);
      scrimDrawable.draw(canvas);

      canvas.restoreToCount(count);
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // Copying keeps a private Rect. Skipping super keeps the insets out of the padding, and
    // returning true consumes them.
    this.insets = new Rect(insets);
    setWillNotDraw(scrimDrawable == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The callback lets the drawable ask this view to redraw, for instance when animating;
    // detaching clears it.
    if (scrimDrawable != null) {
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

  public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
    this.insetsCallback = insetsCallback;
  }
}
