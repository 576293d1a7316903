package com.brirenix.view.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView of the in-app pages: JavaScript and DOM storage on, links open in the same view, and
 * page events (finished, progress, title, file chooser) forwarded to one OnWebViewLoadCallback.
 */
public class RalmezaWebView extends WebView {

	public interface OnWebViewLoadCallback {
		void onPageFinished();

		void onProgressChanged(int newProgress);

		void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType);

		void onReceiveTitle(String title);
	}

	private OnWebViewLoadCallback onWebViewLoadCallback;

	public RalmezaWebView(Context context) {
		super(context);
		init();
	}

	public RalmezaWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RalmezaWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setOnWebViewLoadCallback(OnWebViewLoadCallback callback) {
		this.onWebViewLoadCallback = callback;
	}

	/**
	 * Loads url into the given view (the callers pass this view itself).
	 */
	public void loadUrl(WebView view, String url) {
		view.loadUrl(url);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);

		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links stay inside this view.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (onWebViewLoadCallback != null) {
					onWebViewLoadCallback.onPageFinished();
				}
			}
		});

		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				if (onWebViewLoadCallback != null) {
					onWebViewLoadCallback.onProgressChanged(newProgress);
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				if (onWebViewLoadCallback != null) {
					onWebViewLoadCallback.onReceiveTitle(title);
				}
			}

			// The three openFileChooser forms are the hidden callbacks of Android 3.0 to 4.4.
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				openFileChooser(uploadMsg, "");
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
				if (onWebViewLoadCallback != null) {
					onWebViewLoadCallback.openFileChooser(uploadMsg, acceptType);
				} else {
					uploadMsg.onReceiveValue(null);
				}
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				openFileChooser(uploadMsg, acceptType);
			}

			/**
			 * Android 5.0 and later: the single chosen Uri (or null when cancelled) is handed on
			 * as a one-element array. The first accept type, if any, is passed to the callback.
			 */
			@Override
			public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
					FileChooserParams fileChooserParams) {
				String acceptType = "";
				if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null
						&& fileChooserParams.getAcceptTypes().length > 0) {
					acceptType = fileChooserParams.getAcceptTypes()[0];
				}
				openFileChooser(new ValueCallback<Uri>() {
					@Override
					public void onReceiveValue(Uri uri) {
						filePathCallback.onReceiveValue(uri == null ? null : new Uri[] { uri });
					}
				}, acceptType);
				return true;
			}
		});
	}
}
