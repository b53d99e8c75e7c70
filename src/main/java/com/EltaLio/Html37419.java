/*
 * Shows HTML content in a WebView inside a toolbar activity: a bundled asset page named by an
 * intent extra, a restored saved state, or a URL read from a string resource. A chrome client
 * answers page geolocation prompts, and when runtime permission is missing it keeps the callback
 * and origin in fields until the permission result arrives. A link client sends clicked URLs by
 * scheme to other apps or lets the WebView load them, and replaces a failed main page with a blank
 * one plus a retry dialog. The loading flag and refreshItem are shared by the link client and the
 * options menu, so the refresh action view expands while a page loads and collapses when it
 * finishes.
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

public class Html37419 extends AndromoActivity
{
	/**
	 * Last non-blank URL a page started loading; refresh and Retry reload it, and load errors
	 * count only when their URL equals it.
	 */
	private String currentUrl;
	/**
	 * When true, web links stay in the WebView and other links open externally, and the sms branch
	 * is skipped; false here, so handleUrl's later branches decide.
	 */
	private boolean externalLinks = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and ChromeClient denies every
	 * geolocation prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives four zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;

	WebView webView;
	MenuItem refreshItem;
	/**
	 * -1 means not yet resolved; onCreate resolves it once.
	 */
	int themeIndex = -1;
	private int lastIndex = -1;
	
	//Tracks the loading state so that onCreateOptionsMenu can show it.
	private boolean loading = false;
	/**
	 * Set by onResume and cleared by onPause; the connection error dialog is shown only while this
	 * is true.
	 */
	private boolean isResumed;
	
	/**
	 * Holds a geolocation prompt across the asynchronous permission flow until
	 * onRequestPermissionsResult answers it and clears both fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Matched in onRequestPermissionsResult to pick out the location request from other permission
	 * results.
	 */
	private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

	/**
	 * Both permissions are requested together, and the result counts as granted only if each one
	 * is granted.
	 */
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Resolved only when still unset, so a value already held is kept.
		if (themeIndex == -1) {
			themeIndex = ThemeResolver.resolve(this);
		}
		
		setToolbarTitle(R.string.Html37419_activity_title);

        //Initialize cookie support.
        CookieSyncManager.createInstance(this);

        // The view id comes from the webview_main layout set in setContentView().
        webView = (WebView)findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());
        if(geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new LinkWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are kept under the app's own databases directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content and third-party cookie settings exist only from Lollipop on, so they are
        // guarded by SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        //Allows zooming in WebView
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden even when pinch zoom is enabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is handed to any app that can view the URL with its MIME type; if none
        // exists, IntentLauncher.openUrlOrToast is tried with the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException nfe) {
                    IntentLauncher.openUrlOrToast(webView.getContext(), url);
                }
            }});

        String webviewContent = "";
        Intent intent = getIntent();
        if(intent != null) {
        	webviewContent = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
        }
        
        if(webviewContent != null && !webviewContent.equals("")) {
    		String pageUrl = "file:///android_asset/Html37419" + webviewContent;
        	webView.loadUrl(pageUrl);
        } else if(savedInstanceState != null) {
        	// Reached only without the extra, so when an activity started with the extra is
        	// recreated, it reloads that page rather than restoring history.
        	webView.restoreState(savedInstanceState);
        } else {
        	webviewContent = getString(R.string.Html37419_webview_content);
        	webView.loadUrl(webviewContent);
        }
        
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	/**
	 * Looks up a public no-argument WebView method by name and calls it; a missing method or a
	 * failed call is swallowed, and nothing happens once webView is null after the render process
	 * is gone.
	 */
	private void invokeWebViewMethod(String methodName) {
		// invoke a method on the WebView by reflection
		if (webView != null) {
			Class<?> webViewClass = WebView.class;
			try {
				java.lang.reflect.Method method = webViewClass.getMethod(methodName);
				method.invoke(webView);
				method = null;
			} catch (NoSuchMethodException e) {
				// ignore this error, method not available
			} catch (IllegalAccessException e) {
				// ignore this error, method not available
			} catch (InvocationTargetException e) {
				// ignore this error, method not available
			}
			webViewClass = null;
		}		
	}
	
	@Override
    public void onPause() {
    	super.onPause();
		// Pauses the WebView and stops cookie syncing, then marks the activity as not resumed so
		// error dialogs are held back.
		invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        isResumed = false;		
    }
		
	@Override
    public void onResume() {
        super.onResume();
		invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        isResumed = true;
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			webView.saveState(outState);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back is intercepted only when the WebView has history; if goBackOverErrorPages returns
	    // true the key is consumed, otherwise the activity handles it.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	        if (goBackOverErrorPages(webView)) {
	            return true;
	        }
	    }
	    return super.onKeyDown(keyCode, event);
	}
 
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	final class ChromeClient extends WebChromeClient {
	    @Override
	    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
	        // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
	        quotaUpdater.updateQuota(estimatedSize * 2);
	    }

	    /**
	     * A prompt is denied when geolocation is disabled and allowed when both permissions are
	     * already granted; otherwise it is stored and answered after the permission flow.
	     */
	    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
	        if(geolocationEnabled) {
				boolean hasFineLocation = android.support.v4.content.ContextCompat.checkSelfPermission(Html37419.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
				boolean hasCoarseLocation = android.support.v4.content.ContextCompat.checkSelfPermission(Html37419.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

				// Check for the location permissions before allowing access to HW location
				if (!hasFineLocation || !hasCoarseLocation) {
					// Stored so that the dialog or onRequestPermissionsResult can answer later; a
					// new prompt before then replaces the stored one.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// A rationale is shown first if the system asks for one for either permission.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html37419.this,
							Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html37419.this,
									Manifest.permission.ACCESS_COARSE_LOCATION)) {

						// Show rationale and request permission if the user clicks OK
						String rationalMessage = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// OK starts the system request, and its answer arrives in
										// onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Html37419.this,
												locationPermissions,
												LOCATION_PERMISSION_REQUEST_CODE);
										return;
									case DialogInterface.BUTTON_NEGATIVE:
										// Cancel answers the page with a denial at once.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog by back or an outside tap also denies.
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						(new android.support.v7.app.AlertDialog.Builder(Html37419.this))
								.setMessage(rationalMessage)
								.setPositiveButton( android.R.string.ok, dialogClickListener)
								.setNegativeButton( android.R.string.cancel, dialogClickListener)
								.setOnCancelListener(cancelListener)
								.create().show();
					} else {
						// No rationale is needed, so the system request is made directly.
						ActivityCompat.requestPermissions(Html37419.this,
								locationPermissions,
								LOCATION_PERMISSION_REQUEST_CODE);
					}
				} else {
					// Allowed, and the false argument means the grant is not retained for later
					// prompts.
					callback.invoke(origin, true, false);
				}
			} else {
	            callback.invoke(origin, false, false);
	        }
	    }
	}
	
	/**
	 * Handles link navigation and load errors for the WebView.
	 */
	final class LinkWebViewClient extends WebViewClient {

		/**
		 * Last URL handled here or by the launchers; the about:blank branch reloads or
		 * re-dispatches it.
		 */
		String lastUrl = "";
		
		public void onLoadResource(WebView view, String url) {
		}

		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading flag and collapses the refresh view, then flushes cookies to
			// storage.
			loading = false;
			if(refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped because the error path loads it, and currentUrl must keep the
			// failed page for refresh and Retry.
			if(!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			updateRefreshIcon();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded and its load is cancelled.
			if(url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view,
				WebResourceRequest request) {
			// The request overload gives the same routing through handleUrl.
			return handleUrl(view, request.getUrl());
		}


		/**
		 * Returns true when the link is handled outside the WebView (load cancelled) and false to
		 * let the WebView load it; app links and tel are checked before the externalLinks flag is
		 * consulted.
		 */
		private boolean handleUrl(WebView view, Uri uri) {

			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriUtils.isAppLink(uri)) {
				if(!IntentLauncher.launchUri(Html37419.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true;

			} else if ("tel".equals(scheme)) {
				Uri telNumber = UriUtils.getPhoneNumber(uri);
				// The phone number is extracted and opened in the dialer, with a toast if no
				// dialer exists.
				launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(telNumber, 5432), R.string.dialer_not_available);
				return true;
			}
			
			// sms and smsto go to an external app only while externalLinks is false.
			if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			
			Uri nonEscapedUri = null;
			String nonEscapedUrl = null;
			// default behavior; handle link
			if (externalLinks) {
				// links are opened in an external application
				try {
					// Web URIs still load inside the WebView in external mode.
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}

					nonEscapedUri = IntentFactory.toExternalUri(uri);

					nonEscapedUrl = nonEscapedUri.toString();

					try {
						IntentLauncher.openUrl(view.getContext(), nonEscapedUrl);
					} catch (ActivityNotFoundException ae) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = nonEscapedUrl; return true;

				} catch (Exception e) {
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url; return true;
					} else {
						if (nonEscapedUri != null) {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(nonEscapedUri)), Toast.LENGTH_SHORT).show();
							lastUrl = nonEscapedUrl; return true;
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
							lastUrl = url; return true;
						}
					}
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				// The asset webkit root loads normally.
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUri = Uri.parse(lastUrl);
				
				boolean handledScheme = false;

				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					handledScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme)
							|| "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}
				
				if (handledScheme) {
					// The last URL was a link handled outside the WebView; handle it again
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				// Any other URL is recorded and loaded in the WebView.
				lastUrl = url;
				return false;
			}
		}

		private void showConnectionErrorDialog(final WebView webView, String aFailedUrl) {
			// Acts only when the failed URL is the current page, so failed subresources raise no
			// dialog; about:blank replaces the page while currentUrl still names it for Retry.
			if(currentUrl != null && currentUrl.equals(aFailedUrl)) {
				// Block loading of URL that failed to load
				webView.loadUrl("about:blank");

				// The dialog is skipped while paused or finishing.
				if (isResumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37419.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Reload last URL on Retry click
							if (currentUrl != null) {
								webView.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		@Override
		public void onReceivedError(final WebView webView, int errorCode, String description, String aFailedUrl) {
			// The older overload passes the failed URL directly.
			showConnectionErrorDialog(webView, aFailedUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView webView, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			// The newer overload takes the failed URL from the request; the error code is not
			// used.
			String aFailedUrl = request.getUrl().toString();
			showConnectionErrorDialog(webView, aFailedUrl);
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Removes and destroys the view, then nulls the field so the null checks in the key,
			// save, refresh and reflection paths skip it; returning true keeps the app process
			// alive.
			if (webView != null) {
				((ViewGroup) webView.getParent()).removeView(webView);
				webView.destroy();
				webView = null;
			}
			return true;
		}
		
		/**
		 * Launches external application.  If no apps can respond, shows a toast instead.
		 */
		private boolean launchExternalIntent(Uri targetUri, String scheme) {
			// lastUrl is set before launching so the about:blank branch can replay this link.
			lastUrl = targetUri.toString();
			try {
				// Any failure to build or start the intent shows a generic toast and returns
				// false.
				Intent intent = IntentLauncher.createIntent(targetUri, scheme);
		    	startActivity(intent);
		    	return true;
			} catch (Exception e) {
	    		Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
	    		return false;
			}
		}

		/**
		 * Launches specified intent; if no apps can respond, shows a toast with the given
		 * string resource unless it is 0.
		 */
		private boolean launchIntentWithFallback(String action, Uri targetUri, int noAppFoundResource) {
			// lastUrl is set first so the launch can be replayed after about:blank, even if it
			// fails.
			lastUrl = targetUri.toString();
			try {
				Intent intent = new Intent(action, targetUri);
		    	startActivity(intent);
		    	return true;
			} catch (Exception e) {
				if(noAppFoundResource != 0) {
					Toast.makeText(getApplicationContext(), noAppFoundResource, Toast.LENGTH_SHORT).show();
				}
	    		return false;
			}
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so page callbacks can expand or collapse its action view.
		refreshItem = menu.findItem(R.id.refresh);
		// The menu may be built after a page started loading, so the loading state is applied
		// here.
		if (loading) {
			updateRefreshIcon();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// currentUrl is used first, so after an error the failed page is reloaded
					// rather than the blank page; reload() is used only if no URL was seen.
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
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
	 * Update refresh icon appropriately
	 */
	protected final void updateRefreshIcon() {
		// Does nothing until the menu exists; onCreateOptionsMenu applies the state later.
		if(refreshItem != null) {	
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html37419_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * One static helper is shared by every instance for the parent reachability check.
	 */
	private static ParentReachability navigationHelper = new ParentReachability();

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// A delayed ad load targets the same content ad container as onCreate.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onStart() {
		super.onStart();	
	}
	
	@Override
	public void onStop() {
		super.onStop();	
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Other requests, or a result with no stored prompt, go to the superclass.
		if (requestCode != LOCATION_PERMISSION_REQUEST_CODE || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		boolean locationGranted = false;
		// An empty result array, as when the request is interrupted, counts as denied; otherwise
		// each entry must be granted, so [GRANTED, DENIED] gives false.
		if (grantResults.length > 0) {
			locationGranted = true; // set to true unless location has not been granted below
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					locationGranted = false;
					break;
				}
			}
		}
		// The stored prompt is answered without retaining the grant, then cleared so a later
		// result cannot answer it twice.
		pendingGeoCallback.invoke(pendingGeoOrigin, locationGranted, false);
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}
}
