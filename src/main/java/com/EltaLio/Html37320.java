/*
 * Shows a bundled HTML archive in a WebView inside a toolbar activity, with a refresh menu item,
 * content ads and runtime location permission for pages. The start page comes from a path in the
 * launching intent, from saved state, or from a string resource. The inner web client sends
 * special link schemes to other apps and lets the WebView load the rest. Its page callbacks keep
 * lastUrl and loadingPage up to date, and the refresh item, the error dialog and the retry button
 * all rely on them. Geolocation prompts are parked in two pending fields until
 * onRequestPermissionsResult answers request code 1.
 */
package com.EltaLio;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.CookieManager;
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

public class Html37320 extends AndromoActivity {
	
	/**
	 * Cleared to null by onRenderProcessGone, which is why most methods check it before use.
	 */
	WebView webView;
	/**
	 * Set in onCreateOptionsMenu and null until the menu exists, so every caller checks it first.
	 */
	MenuItem refreshItem;
	
	/**
	 * True between onResume and onPause; the connection error dialog is only shown while it is
	 * true.
	 */
	private boolean resumed;
	/**
	 * URL of the most recent page load that started, skipping about:blank; refresh, the retry
	 * button and the error filter all read it.
	 */
	private String lastUrl;	
	private int pendingIndex = -1;
	/**
	 * When true, non-web links leave the app and sms/smsto links go through the general external
	 * branch instead of their own case.
	 */
	private boolean openExternally = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can still
	 * show the loading state.
	 */
	private boolean loadingPage = false;
	
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds a page's geolocation callback and origin while a permission request or rationale
	 * dialog is still open.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	/**
	 * Both permissions are requested together under request code 1, the code
	 * onRequestPermissionsResult checks for.
	 */
	private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentReachability reachabilityChecker = new AndromoActivity.ParentReachability();

	// ------------------------------ WEBVIEW CALLS ------------------------------
	private void callWebViewMethod(String name) {
		// Looks up the no-argument WebView method by name at runtime and calls it; a missing
		// method or a failed call is ignored, and nothing happens when webView is null.
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				// No such method
			} catch (IllegalAccessException e) {
				// Ignore
			} catch (InvocationTargetException e) {
				// Ignore
			}
		}
	}
	
	/**
	 * Expands the refresh item's action view while a page loads; onPageFinished collapses it
	 * again.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	// ------------------------------ ANDROMO OVERRIDES ------------------------------
		
	int themeId = -1;
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html37320_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}	

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
        return false;
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(android.os.Bundle bundle) {
		super.onCreate(bundle);
		// -1 means not yet resolved, so the theme is looked up only once per instance.
		if (themeId == -1) {
			themeId = ThemeResolver.resolve(this);
		}
		
        setToolbarTitle(R.string.Html37320_activity_title);
	    
	    // Must run before the CookieSyncManager.getInstance() calls in onResume, onPause and
	    // onPageFinished.
	    CookieSyncManager.createInstance(this);
	    		
		webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new ArchiveWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);			
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookies are only set on API 21 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// zoom support
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Built-in zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden, so only
		// pinch zoom is offered.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Hands each download to another app as ACTION_VIEW with its URL and MIME type; if no app
		// matches, it falls back to opening the URL or showing a toast.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					IntentLauncher.openUrlOrToast(webView.getContext(), url);
				}
			}
		});

		String uri = "";
		Intent intent = getIntent();
		if (intent != null) {
			uri = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
		}
		// getStringExtra returns null when the extra is absent, so both null and empty mean no
		// path was given.
		if (uri == null || uri.equals("")) {
			if (bundle != null) {
				webView.restoreState(bundle);
			}
			else {
				webView.loadUrl(getString(R.string.Html37320_webview_content));
			}
		} else {
			String address = "file:///android_asset/Html37320" + uri;
			webView.loadUrl(address);

		}
		
  		final Context adManagerContext = this;
		// Loads the content ad into its layout; onDelayedAdLoad repeats the same call.
		AdLoader.loadAd(adManagerContext, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
  		final Context adManagerContext = this;
		AdLoader.loadAd(adManagerContext, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    	// If a page started loading before the menu existed, the loading state is applied now,
    	// because onPageStarted found no item to update.
    	refreshItem = menu.findItem(R.id.refresh);
    	if (loadingPage) {
    		updateRefreshItem();
    	}
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps back through the WebView's history via goBackOverErrorPages. Only when
		// that reports it handled the key is the event consumed; otherwise the default back
		// handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			if (goBackOverErrorPages(webView)) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.refresh) {
	    	if (webView != null) {
				// Loads lastUrl rather than calling reload, because after an error the view shows
				// about:blank and lastUrl still holds the page that failed.
				if (lastUrl != null) {
					webView.loadUrl(lastUrl);
				} else {
					webView.reload();
				}
	    	}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView and cookie syncing; clearing resumed stops error dialogs from opening
		// while the activity is in the background.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Access is allowed only if the result array is non-empty and every entry is granted; an
		// empty array, as from a cancelled request, means deny. The third argument, false, asks
		// the WebView not to remember the answer. The pending pair is then cleared so a later
		// result cannot reuse it.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean allow = false;
			if (grantResults.length > 0) {
				allow = true;
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						allow = false;
						break;
					}
				}
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		callWebViewMethod("onResume");		
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
	
	@Override
	public void onSaveInstanceState(android.os.Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Saves the WebView history into the bundle so onCreate can restore it when no start
			// path is given.
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onStop() {
		super.onStop();
	}
	
	final class ArchiveChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Raises the quota to twice the page's estimate; for example, an estimate of 5 MB
			// gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation off, every prompt is denied at once.
			if (geolocationEnabled) {
				// Both fine and coarse location must already be granted for immediate approval.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html37320.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					android.support.v4.content.ContextCompat.checkSelfPermission(Html37320.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

					// Permissions already granted
					callback.invoke(origin, true, false);
				} else {
					// Request runtime permissions
					pendingGeoCallback = callback;
					// Keeps the callback and origin until the dialog or the permission result
					// gives an answer.
					pendingGeoOrigin = origin;
					// When a rationale is due, a dialog explains why first: OK requests the
					// permissions, while Cancel or dismissing the dialog denies the page directly.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html37320.this, Manifest.permission.ACCESS_FINE_LOCATION)
					|| ActivityCompat.shouldShowRequestPermissionRationale(Html37320.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int buttonIndex) {
								switch (buttonIndex) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html37320.this, locationPermissions, 1);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html37320.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					} else {
						ActivityCompat.requestPermissions(Html37320.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}

	}
	
	final class ArchiveWebViewClient extends WebViewClient {

		/**
		 * Last URL handled by the override logic; when the WebView is sent to about:blank, that
		 * URL is routed again.
		 */
		String lastOverrideUrl = "";
		
		private void showConnectionErrorDialog(final WebView view, String failingUrl) {
			// Reacts only when the failing URL is the main page in lastUrl, so a failed
			// subresource causes no dialog. The WebView then shows about:blank instead of its
			// error page, and the dialog appears only if the activity is resumed and not
			// finishing; Retry loads lastUrl again.
			if (lastUrl != null && lastUrl.equals(failingUrl)) {
		    	view.loadUrl("about:blank");      		
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder dlg = new android.support.v7.app.AlertDialog.Builder(Html37320.this);
					dlg.setTitle("No Internet connection");
					dlg.setMessage("Please check your connection and try again.");
					dlg.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (lastUrl != null) {
								view.loadUrl(lastUrl);
							}
						}
					});
					dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {						
							dialog.dismiss();
						}
					});
					dlg.create().show();
				}
			}
		}
		
		/**
		 * Records the URL, then starts the intent built for it; any exception shows a toast and
		 * returns false.
		 */
		private boolean startIntentForUri(Uri uri, String protocol) {
			lastOverrideUrl = uri.toString();
			try {
				Intent intent = IntentLauncher.createIntent(uri, protocol);
				startActivity(intent);
				return true;
			} catch (Exception e) {  	
		    	Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();    	
		    	return false;
			}    		
	    }

		/**
		 * Like startIntentForUri but with a given action; an errorStringId of 0 means the failure
		 * shows no toast.
		 */
		private boolean startIntentWithFallback(String action, Uri uri, int errorStringId) {
			lastOverrideUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {  	
				if (errorStringId != 0) {
		    		Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
				}
		    	return false;
			}    		
	    }
		
		/**
		 * Returns true when the URL was handled here and the WebView must not load it, false to
		 * let the WebView load it. Checks run in a fixed order: app links, tel, sms/smsto (only
		 * when openExternally is false), mailto, geo, market, vnd.youtube, then the openExternally
		 * branch, and finally loading in the view.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String protocol = uri.getScheme();
			String url = uri.toString();

			// Handle special protocols
			if (UriUtils.isAppLink(uri)) {
				// Returns true whether or not the launch worked; a failure only shows a toast
				// naming the URL.
				if (!IntentLauncher.launchUri(Html37320.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastOverrideUrl = uri.toString();
				return true;
			} else if (TextUtils.equals("tel", protocol)) {
				// Handle telephone calls
				startIntentWithFallback(Intent.ACTION_DIAL,
						IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432),
						R.string.dialer_not_available);
				return true;
			} else if (!openExternally && (TextUtils.equals("sms", protocol) || TextUtils.equals("smsto", protocol))) {
				// Handle SMS messages (if not openExternally)
				startIntentForUri(IntentFactory.buildUri(uri, 5432), protocol);
				return true;
			} else if (TextUtils.equals("mailto", protocol)) {
				// Handle email messages
				startIntentWithFallback(Intent.ACTION_VIEW,
						IntentFactory.buildUri(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			} else if (TextUtils.equals("geo", protocol)) {
				// Handle opening map locations 
				startIntentWithFallback(Intent.ACTION_VIEW,
						IntentFactory.buildUri(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			} else if (TextUtils.equals("market", protocol)) {
				// Handle opening Google Play app
				startIntentWithFallback(Intent.ACTION_VIEW,
						IntentFactory.buildUri(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			} else if (TextUtils.equals("vnd.youtube", protocol)) {
				// Handle opening YouTube app
				startIntentWithFallback(Intent.ACTION_VIEW,
						IntentFactory.buildUri(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			} else if (openExternally) {
				// Open other links outside the WebView
				Uri intentUri = null;
				// Web URIs still load in the WebView; any other URI is converted and opened
				// outside.
				String intentUrl = null;
				try {
					if (!UriUtils.isWebUri(uri)) {
						intentUri = IntentFactory.toExternalUri(uri);
						intentUrl = intentUri.toString();
						try {
							IntentLauncher.openUrl(view.getContext(), intentUrl);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastOverrideUrl = intentUrl;
						return true;
					} else {
						// Let the WebView load it
						lastOverrideUrl = url;
						return false;
					}
				} catch (Exception e) {
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						lastOverrideUrl = url;
						return true;
					} else if (intentUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
						lastOverrideUrl = intentUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
						lastOverrideUrl = url;
						return true;
					}
				}
			} else {
				// This asset URL is always left for the WebView to load itself.
				if ("file:///android_asset/webkit/".equals(url)) {
					// Let the WebView load this URL itself
					return false;
				} else if ("about:blank".equalsIgnoreCase(url)) {
					// On "about:blank", handle the last overridden URL again:
					// special protocols go through handleUrlOverride, anything
					// else is loaded in the WebView.
					Uri lastOverrideUri = Uri.parse(lastOverrideUrl);
					// Example: if lastOverrideUrl is a mailto link, its scheme is in the list and
					// it goes through handleUrlOverride again; an http URL is not, so it is loaded
					// directly.
					boolean handled =false;
					if (lastOverrideUri != null) {
						String lastOverrideProtocol = lastOverrideUri.getScheme();
						handled = "andromo".equals(lastOverrideProtocol) ||
								  "tel".equals(lastOverrideProtocol) ||
								  "mailto".equals(lastOverrideProtocol) ||
								  "geo".equals(lastOverrideProtocol) ||
								  "market".equals(lastOverrideProtocol) ||
								  "vnd.youtube".equals(lastOverrideProtocol) ||
								  "sms".equals(lastOverrideProtocol) ||
								  "smsto".equals(lastOverrideProtocol);
					}
					if (handled) {
						handleUrlOverride(view, lastOverrideUri);
					} else {
						view.loadUrl(lastOverrideUrl);
					}
					return true;
				} else {
					// Any other URL is recorded and loaded in the WebView.
					lastOverrideUrl = url;
					return false;
				}
			}
		}
		
    	@Override
		public void onLoadResource(WebView view, String url) {
		}
    	
	    @Override
		public void onPageFinished(WebView view, String url) {
	    	// Ends the loading state, collapses the refresh action view and writes cookies to
	    	// storage.
	    	loadingPage = false;
	    	if (refreshItem != null) {
	    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
	    	}
	        CookieSyncManager.getInstance().sync();    	
	    }
	
	    @Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	// Skipping about:blank keeps the failed page's URL in lastUrl for Retry and refresh.
	    	if (!url.equals("about:blank")) {
	    		lastUrl = url;
	    	}
	    	loadingPage = true;
	    	updateRefreshItem();
	    }
	    
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    	// Both error callbacks lead to the same dialog; the newer one also reports subresource
	    	// errors, which the URL check in showConnectionErrorDialog filters out.
	    	showConnectionErrorDialog(view, failingUrl);
	    }

	    @TargetApi (Build.VERSION_CODES.N)
	    @Override
	    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
	    	int errorCode = error.getErrorCode();
	    	showConnectionErrorDialog(view, request.getUrl().toString());
	    }

	    @TargetApi(Build.VERSION_CODES.O)
	    @Override
	    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
	    	// Detaches and destroys the dead WebView and nulls the field; returning true reports
	    	// the loss as handled so the app is not ended. The null checks elsewhere then turn
	    	// refresh, back, pause and save into no-ops.
	    	if (webView != null) {
				((ViewGroup) webView.getParent()).removeView(webView);
				webView.destroy();
				webView = null;
			}
			return true; // Do not crash the entire app
	    }

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

	    @TargetApi (Build.VERSION_CODES.N)
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
	    	// Works for Android API 24 and later
	    	return handleUrlOverride(view, request.getUrl());
	    }

	    @SuppressWarnings("deprecation")
		@TargetApi (Build.VERSION_CODES.LOLLIPOP)
	    @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	// Works for Android API 23 and earlier
	    	if (url == null || url.equals("")) {
	    		// A null or empty URL is recorded and consumed, so the WebView does not load it.
	    		lastOverrideUrl = url;
	    		return true;
	    	}

	    	// Any other URL is parsed and sent through the same routing as the API 24+ override.
	    	return handleUrlOverride(view, Uri.parse(url));
	    }
		
	}
	
}
