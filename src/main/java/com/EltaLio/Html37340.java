/*
 * Shows bundled or remote HTML in a WebView and decides, link by link, whether a URL loads in the
 * view or is handed to another app. onCreate configures the view, installs ChromeClient and
 * LinkWebViewClient, then loads an asset page named by the launching intent, the saved state or a
 * default URL. LinkWebViewClient tracks the main page in lastUrl, which the refresh item and the
 * retry dialog both reload. ChromeClient parks a page's geolocation callback in shared fields
 * while a runtime permission request is open, and onRequestPermissionsResult resolves and clears
 * it. onResume and onPause resume and pause the WebView and cookie syncing, and set the resumed
 * flag that gates the error dialog.
 */
package com.EltaLio;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html37340 extends AndromoActivity
{
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable queries it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

	/**
	 * Stays -1 until onCreate resolves it once through ThemeResolver.
	 */
	int themeId = -1;

	WebView webView;
	MenuItem refreshItem;
	private int pendingId = -1;
	/**
	 * When true, SMS links skip the dedicated SMS branch of handleUrl and, with every other
	 * non-web URI, go through the external-conversion branch instead.
	 */
	private boolean externalHandling = false;
	/**
	 * Set on page start and cleared on finish, so a menu built in the middle of a load can still
	 * show the loading state.
	 */
	private boolean pageLoading = false;
	/**
	 * Holds the last main-frame URL that started, excluding about:blank, so the blank page loaded
	 * after an error does not replace the URL that Retry and Refresh reload.
	 */
	private String lastUrl;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * True only between onResume and onPause; showLoadError shows its dialog only while it is
	 * true.
	 */
	private boolean resumed;

	// Location services security
	private static String locationPermissions[] = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
	/**
	 * Holds a geolocation callback while a permission request or rationale dialog is open;
	 * onRequestPermissionsResult answers it and sets both fields back to null.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name and calls it by reflection; a missing
	 * method or a failed call is swallowed, and a null view is skipped, so the lifecycle callers
	 * never throw here.
	 */
	private void invokeWebViewMethod(String name) {
		if (this.webView != null) {
			try {
				Method m = WebView.class.getMethod(name);
				m.invoke(this.webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	final class ChromeClient extends WebChromeClient {
		/**
		 * With geolocation off, the origin is refused without remembering the choice. If both
		 * location permissions are granted, it is allowed. Otherwise the callback is stored, and
		 * either a rationale dialog or the system prompt asks the user, using request code 1 that
		 * onRequestPermissionsResult matches.
		 */
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
			} else {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html37340.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Html37340.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html37340.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html37340.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK starts the real permission request, whose result arrives in
								// onRequestPermissionsResult; Cancel refuses the origin at once.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html37340.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						// Dismissing the dialog without a button also refuses the origin, so the
						// page is not left waiting for an answer.
						DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder dlgbuilder = new android.support.v7.app.AlertDialog.Builder(Html37340.this);
						dlgbuilder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
						dlgbuilder.create().show();
					} else {
						ActivityCompat.requestPermissions(Html37340.this, locationPermissions, 1);
					}
				}
			}
		}
		
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
	}
	
	/**
	 * currentUrl records the last URL that handleUrl or an intent helper dealt with; when
	 * about:blank is requested, it is used to re-dispatch or reload that target.
	 */
	final class LinkWebViewClient extends WebViewClient {
		String currentUrl = "";
		
		@Override
		public final void onLoadResource(WebView view, String url) {
		}
		
		/**
		 * Collapses the refresh action view that updateRefreshItem expanded and flushes cookies to
		 * storage.
		 */
		public final void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			
			CookieSyncManager.getInstance().sync();
		}

		public final void onPageStarted(WebView view, String url, Bitmap favIcon) {
			if (!url.equals("about:blank")) {
				Html37340.this.lastUrl = url;
			}

			// Expands the refresh action view as a loading indicator; if the menu does not exist
			// yet, onCreateOptionsMenu does this once it is built.
			pageLoading = true;
			updateRefreshItem();
		}

		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Drop the dead WebView so the activity keeps running
			if (Html37340.this.webView != null) {
				((ViewGroup) Html37340.this.webView.getParent()).removeView(Html37340.this.webView);
				// After this the field is null, which is why onKeyDown, the refresh item,
				// onSaveInstanceState and invokeWebViewMethod all check for null.
				Html37340.this.webView.destroy();
				Html37340.this.webView = null;
			}

			// Returning true reports the crash as handled to the WebView framework.
			return true;
		}


		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both error overloads pass the failing URL to showLoadError, which acts only when
			// that URL is the current main page.
			showLoadError(view, failingUrl);
		}

		@TargetApi(android.os.Build.VERSION_CODES.N)
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();

			// The request may be for a subresource such as an image; showLoadError ignores it
			// unless its URL equals lastUrl.
			showLoadError(view, request.getUrl().toString());
		}
		
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(android.os.Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// A true result cancels the load in this view; false lets the WebView load the URL
			// itself.
			return handleUrl(view, request.getUrl());
		}

		public final boolean shouldOverrideUrlLoading(WebView view, String urlString) {
	        // A null or empty URL is swallowed without loading anything.
	        if (urlString == null || urlString.equals("")) {
	        	currentUrl = urlString;
	        	return true;
	        }
	        
	        return handleUrl(view, Uri.parse(urlString));
	    }

		/**
		 * Branch order sets priority: app links first, then dial, SMS, mail, map, store and video
		 * schemes, then the external-handling catch-all, then the asset webkit root and
		 * about:blank, and finally a plain load in the view. Each intent branch returns true even
		 * when no app could be started, so the WebView never tries to render those schemes.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			final String urlString = uri.toString();

			if (UriUtils.isAppLink(uri)) {
				if (!IntentLauncher.launchUri(Html37340.this, uri)) {
					Toast.makeText(Html37340.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				
				currentUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// tel URLs are handled via the DIAL action, which doesn't require permission
				startActionIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
                startActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalHandling) {
				String intentUrl = null;
				Uri intentUri = null;

				try {
					if (UriUtils.isWebUri(uri)) {
						currentUrl = urlString;
						return false;
					}

					intentUri = IntentFactory.toExternalUri(uri);
					intentUrl = intentUri.toString();

					try {
						IntentLauncher.openUrl(view.getContext(), intentUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					currentUrl = intentUrl;
					return true;
				} catch (Exception e) {
					// Intent launch failed
				}

				// Fallback after a failed conversion or launch: if a converted URI was produced,
				// it is reported and recorded as currentUrl; otherwise the original URI is
				// reported.
				if (UriUtils.isWebUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
				} else if (intentUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
					currentUrl = intentUrl;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}

				currentUrl = urlString;
				return true;
			} else if ("file:///android_asset/webkit/".equals(urlString)) {
				// Loads in the view but leaves currentUrl untouched.
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlString)) {
				// If the previous target used one of the intent schemes, handleUrl runs again on
				// it to reopen the other app; otherwise the previous URL is loaded again.
				// Returning true cancels the blank page itself.
				Uri currentUri = Uri.parse(currentUrl);
				boolean needsIntentHandling = false;

				if (currentUri != null) {
					String previousScheme = currentUri.getScheme();
					needsIntentHandling = "andromo".equals(previousScheme) || "tel".equals(previousScheme)
							|| "mailto".equals(previousScheme) || "geo".equals(previousScheme)
							|| "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme)
							|| "sms".equals(previousScheme) || "smsto".equals(previousScheme);
				}

				if (needsIntentHandling) {
					handleUrl(view, currentUri);
				} else {
					view.loadUrl(currentUrl);
				}

				return true;
			}

	        // Any URL no branch claimed loads in the view and becomes the new currentUrl.
	        currentUrl = urlString;
	        return false;
		}

		/**
		 * Records the target before launching, so a later about:blank request can re-dispatch it.
		 * An errorMessageId of 0 suppresses the toast. Callers ignore the result and report the
		 * link as handled either way.
		 */
		private boolean startActionIntent(String action, Uri intentData, int errorMessageId) {
			currentUrl = intentData.toString();
			
	        try {
	        	startActivity(new Intent(action, intentData));
	        	return true;
	        } catch (Exception e) {
	        	if (errorMessageId != 0) {
	        		Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
	        	}
	        }
			
	        return false;
		}
		
		/**
		 * Like startActionIntent, but IntentLauncher builds the intent for the given scheme and a
		 * failure always shows the generic toast.
		 */
		private boolean startExternalIntent(Uri uri, String scheme) {
			currentUrl = uri.toString();
			
			try {
	        	Intent intent = IntentLauncher.createIntent(uri, scheme);
	        	startActivity(intent);
	        	return true;
	        } catch (Exception e) {
	        	Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
	        	return false;
	        }
		}

		/**
		 * Only a failure of the page in lastUrl counts. The view switches to about:blank, which
		 * onPageStarted does not record, so Retry reloads the page that failed. The dialog is
		 * skipped while the activity is paused or finishing.
		 */
		private void showLoadError(final WebView view, String failUrl) {
			if (lastUrl != null && lastUrl.equals(failUrl)) {
				view.loadUrl("about:blank");

				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder dlgbuilder = new android.support.v7.app.AlertDialog.Builder(Html37340.this);
					dlgbuilder.setTitle("No Internet connection");
					dlgbuilder.setMessage("Please check your connection and try again.");
					dlgbuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (lastUrl != null) {
								view.loadUrl(lastUrl);
							}
						}
					});
					dlgbuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					dlgbuilder.create().show();
				}
			}
		}
	}
	
	/**
	 * refreshItem is null until onCreateOptionsMenu runs, so calls made before that have no
	 * effect.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html37340_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Both clients and all settings are installed before any loadUrl, so the first page already
	 * goes through link routing, error handling and geolocation prompts.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (themeId == -1) {
			themeId = ThemeResolver.resolve(this);
		}
		
		setToolbarTitle(R.string.Html37340_activity_title);
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		
		if (this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new LinkWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database storage sits in the app's private data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// From Lollipop on, mixed-content compatibility mode is used and third-party cookies are
		// accepted for this view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// One flag drives all the zoom settings. The on-screen zoom buttons stay hidden while
		// pinch zoom works.
		webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		
		// Downloads open in an app that can view the URL with its MIME type; if none exists,
		// IntentLauncher tries the plain URL and shows a toast on failure.
		webView.setDownloadListener(new DownloadListener() {
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentLauncher.openUrlOrToast(webView.getContext(), url);
                }
			}
		});

		String urlToLoad = "";
		
		Intent intent = this.getIntent();
		if (intent != null) {
			urlToLoad = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
		}
		
		if (urlToLoad != null && !urlToLoad.equals("")) {
			urlToLoad = "file:///android_asset/Html37340" + urlToLoad;
			webView.loadUrl(urlToLoad);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				urlToLoad = getString(R.string.Html37340_webview_content);

				webView.loadUrl(urlToLoad);
			}
		}
		
		// The content ad goes into the layout's ad container; onDelayedAdLoad repeats this when
		// called.
		final ViewGroup ad_layout = (ViewGroup) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, (LinearLayout) ad_layout, AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Captures the refresh item; if a page started loading before the menu existed, the item is
	 * expanded now.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		
		menuInflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		
		if (pageLoading) {
			updateRefreshItem();
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final ViewGroup ad_layout = (ViewGroup) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, (LinearLayout) ad_layout, AdConfig.AdPlacement.CONTENT);
	}
	
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Back walks the WebView history while goBackOverErrorPages consumes the key; otherwise the
	 * default handling runs.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView != null && this.webView.canGoBack()) {
			if (goBackOverErrorPages(this.webView)) {
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * lastUrl is preferred over reload because after an error the view holds about:blank, and
	 * reload would reload the blank page.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					if (lastUrl != null) {
						webView.loadUrl(lastUrl);
					} else {
						webView.reload();
					}
				}
				
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Pausing the WebView and cookie syncing, and clearing resumed, keeps error dialogs from
	 * appearing while the activity is in the background.
	 */
	public void onPause() {
		super.onPause();

		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();

		resumed = false;
	}

	/**
	 * Handles only request code 1 while a geolocation callback is pending; anything else goes to
	 * the superclass. The origin is allowed only if every returned result is granted, and an empty
	 * result array counts as a refusal. Either way the pending fields are cleared.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} else if (grantResults.length > 0) {

			boolean found_denied = false;
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					found_denied = true;
					break;
				}
			}

			pendingGeoCallback.invoke(pendingGeoOrigin, !found_denied, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}
	}
	
	/**
	 * Restarts what onPause stopped; resumed lets showLoadError show its dialog again.
	 */
	public void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();

		resumed = true;
	}
	
	/**
	 * The saved WebView state is restored in onCreate only when the launching intent carries no
	 * navigation extra.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Uses the layout that provides webView1 and contentAdLayout, which onCreate looks up.
	 */
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
}
