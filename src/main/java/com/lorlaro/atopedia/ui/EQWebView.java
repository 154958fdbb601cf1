/*
 * WebView that shows article HTML with its top padding set to the height of an overlaid fade view,
 * and fades that view out as the page scrolls. setHtml stores the page, and reloadHtml rewrites
 * its .offset CSS rule. A layout listener on the fade view reloads the page whenever that view's
 * height changes.
 */
package com.lorlaro.atopedia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import com.lorlaro.atopedia.core.util.ValidationUtils;

public class EQWebView extends WebView {

	private View fadeView;
	private float fadeViewHeight;
	private String html;

	public EQWebView(Context context) {
		super(context);
	}

	public EQWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EQWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * fadeViewHeight sets both the fade distance and the HTML top padding.
	 */
	public void setFadeView(View fadeView) {
		// fadeView must be non-null when it differs from the current one, since its height is read
		// at once. That height may still be 0 before layout, which the listener below corrects.
		if (this.fadeView != fadeView) {
			this.fadeView = fadeView;
			fadeViewHeight = this.fadeView.getHeight();

			// The listener stays registered and reloads only when the measured height changes, not
			// on every layout pass.
			this.fadeView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							if (fadeViewHeight != EQWebView.this.fadeView
									.getHeight()) {
								fadeViewHeight = EQWebView.this.fadeView
										.getHeight();
								EQWebView.this.reloadHtml();
							}
						}
					});
		}
	}

	public void setHtml(String html) {
		this.html = html;
		reloadHtml();
	}

	public void reloadHtml() {
		if (ValidationUtils.isNotEmpty(html)) {
			// html must contain a .offset rule followed by a closing brace; the whole rule, from
			// .offset through that brace, is replaced.
			int start = html.indexOf(".offset");
			int end = html.indexOf("}", start);
			String htmlBefore = html.substring(0, start);
			String htmlAfter = html.substring(end + 1);

			// Pixels are divided by density to get CSS pixels, so a 300 px fade view at density 2
			// gives padding-top 150px. The asset base URL makes relative references in the page
			// resolve against the html asset folder.
			loadDataWithBaseURL("file:///android_asset/html/article.html",
					htmlBefore
							+ ".offset{ padding-top: "
							+ (fadeViewHeight / getResources()
									.getDisplayMetrics().density) + "px; }"
							+ htmlAfter, "text/html", "UTF-8", null);
		}
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX,
			boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		if (fadeView != null) {
			// Same linear fade as EQScrollView, but over the fade view's height and clamped to
			// 0..1. Height 300 and scrollY 150 give 300/100 = 3, 150/3 = 50, and alpha 0.5.
			float alpha = (100f - (scrollY / (fadeViewHeight / 100f))) / 100f;
			if (alpha > 1f) {
				alpha = 1f;
			} else if (alpha <= 0f) {
				alpha = 0f;
			}
			if (((alpha != 0f) || (fadeView.getAlpha() != 0f))
					&& ((alpha != 1f) || (fadeView.getAlpha() != 1f)))
				fadeView.setAlpha(alpha);
		}
	}
}
