/*
 * ScrollView that fades a separate view as its content scrolls. setView measures the content
 * height once after layout, and onOverScrolled maps the scroll offset to the fade view's alpha.
 * Fading needs setFadeView, and the fade distance comes from the height that setView measures.
 */
package com.lorlaro.atopedia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

public class EQScrollView extends ScrollView {

	private View scrollContent;
	private View fadeView;
	private float contentHeight;

	public void setView(final View scrollContent) {
		this.scrollContent = scrollContent;
		if (scrollContent != null) {
			// The listener removes itself on its first call, so contentHeight is read once, after
			// the content is first laid out.
			this.scrollContent.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						// Wait for the layout to be built to get the content
						// height
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							EQScrollView.this.scrollContent.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
							contentHeight = EQScrollView.this.scrollContent.getHeight();
						}
					});
		}
	}

	public void setFadeView(View fadeView) {
		this.fadeView = fadeView;
	}

	public EQScrollView(Context context) {
		super(context);
	}

	public EQScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EQScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		// Alpha falls linearly from 1 at the top to 0 after scrolling the full content height,
		// without clamping. With contentHeight 2000 and scrollY 500: 2000/100 = 20, 500/20 = 25,
		// and alpha = (100-25)/100 = 0.75.
		float alpha = (100f - (scrollY / (contentHeight / 100f))) / 100f;
		// Skips the set only when the new and current alpha are both 0 or both 1.
		if (fadeView != null && ((alpha != 0f) || (fadeView.getAlpha() != 0f))
				&& ((alpha != 1f) || (fadeView.getAlpha() != 1f)))
			fadeView.setAlpha(alpha);
	}
}
