/*
 * Shows bundled HTML pages in a WebView inside a toolbar activity, sends links with special
 * schemes to outside apps, and offers a retry dialog when the main page fails to load. onCreate
 * sets up the WebView and installs the inner HtmlWebViewClient and HtmlChromeClient. It then picks
 * the first page from an intent extra, the saved state or a string resource. The web client
 * records currentUrl and isPageLoading as pages start, and the menu and refresh action read them.
 * Geolocation prompts park their callback in geoCallback/geoOrigin until
 * onRequestPermissionsResult answers them under request code 1. The lifecycle methods pause and
 * resume the WebView and cookie sync, and isResumed decides whether the retry dialog may appear.
 */
package com.EltaLio;

import android.annotation.SuppressLint;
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
import java.lang.reflect.Method;

public class Html37394 extends AndromoActivity {


	/**
	 * -1 means the theme has not been resolved yet; onCreate resolves it only while the field
	 * still holds -1.
	 */
	int themeId = -1;

	
	/**
	 * Fine and coarse location are requested together under request code 1, and
	 * onRequestPermissionsResult grants geolocation only if every entry in the result is granted.
	 */
	private static String[] locationPermissions = new String[] {
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION
	};


	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable queries it
	 * with the "material" key.
	 */
	private static ParentReachability parentChecker = new ParentReachability();

	WebView webView;
	MenuItem refreshMenuItem;

	private String currentUrl;							// The URL of the most recently loaded page.
	private int lastErrorCode = -1;
	private boolean externalAppFallback = false;        // Whether to enable Android Intent fallback functionality
	private boolean isPageLoading = false;          	// Whether a page is currently loading (used to start refresh animation when the menu is created)
	private boolean isResumed;                      	// Whether activity is resumed. Used to not display the retry dialog if activity isn't resumed
	private boolean geolocationEnabled = false;			// Whether geolocation permission should be granted for this WebView
	private boolean zoomEnabled = true;            		// Whether the user is allowed to zoom with pinch and spread gestures

	private GeolocationPermissions.Callback geoCallback = null;	// Callback for Geolocation API, stored while waiting for Runtime Permission response.
	private String geoOrigin = null;		   					// Origin in Geolocation API, stored while waiting for Runtime Permission response.

	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it. Any
	 * reflection failure is swallowed, and the call does nothing once webView is null, for example
	 * after onRenderProcessGone has dropped it.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * Expanding the refresh item's action view shows the loading indicator. Before the menu exists
	 * this does nothing, so onCreateOptionsMenu repeats the call if a load is still running.
	 */
	protected final void startRefreshAnimation() {
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		return;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);
		// A page can start loading before the menu is created; this catches up the indicator for a
		// load already in progress.
		if (isPageLoading) startRefreshAnimation();
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back presses first walk the WebView history. If goBackOverErrorPages reports nothing was
		// handled, or there is no history, the key falls through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			if (goBackOverErrorPages(webView)) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html37394_activity_title);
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
		return getResources().getStringArray(com.EltaLio.R.array.activity_000_classes);
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker; this activity always asks with the "material"
		// key.
		return parentChecker.isReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	@Override
	public void onPause() {
		// Order: the activity pauses, then the WebView is paused by reflection, then cookie
		// syncing stops.
		super.onPause();
		
		// call onPause()
		invokeWebViewMethod("onPause");
		
		// stop sync
		CookieSyncManager.getInstance().stopSync();

		// Cleared so that load errors arriving while paused replace the page but show no retry
		// dialog.
		isResumed = false;
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a pending geolocation callback is handled here; any other
		// result, or one with no stored callback, goes to the base class.
		if (requestCode == 1 && (geoCallback != null) && (geoOrigin != null)) {
			boolean hasLocationPermission = false;
			// An empty result array, as from an interrupted request, counts as a denial. Otherwise
			// one denied entry is enough, e.g. fine granted but coarse denied gives false.
			if (grantResults.length > 0) {
				hasLocationPermission = true;
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						hasLocationPermission = false;
						break;
					}
				}
			}
			geoCallback.invoke(geoOrigin, hasLocationPermission, false);
			// Clearing the pending pair keeps a later permission result from answering the same
			// callback twice.
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	
    @Override
    public void onResume(){
    	super.onResume();
    	
		// Call onResume()
		invokeWebViewMethod("onResume");

		// start sync
        CookieSyncManager.getInstance().startSync();

		// Set last, after the WebView and cookie sync are running again, so errors from here on
		// may show the retry dialog.
		isResumed = true;
    }


    @Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView's back/forward state goes into the same bundle, and onCreate hands it to
		// restoreState when no page extra is given.
		if (webView != null) webView.saveState(outState);
	}
	
	
	/**
	 * Builds the WebView and loads the first page. CookieSyncManager.createInstance must run
	 * before the getInstance calls in onResume, onPause and onPageFinished. Zoom settings all
	 * follow zoomEnabled. Downloads are passed to an outside viewer.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Call parent
		super.onCreate(savedInstanceState);
		
		// determine theme id
		if (themeId == -1) themeId = ThemeResolver.resolve(this);

		// Set title
		setToolbarTitle(com.EltaLio.R.string.Html37394_activity_title);

		// Cookie sync manager
		CookieSyncManager.createInstance(this);
		
		// Set up the WebView
		webView = (WebView) findViewById(R.id.webView1);

		// Chrome client handles geolocation prompts and database quota
        webView.setWebChromeClient(new HtmlChromeClient());
		if(this.geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		// Set client that's responsible for capturing all the UI and notification events for the WebView.
		webView.setWebViewClient(new HtmlWebViewClient());
		
		// turn on Javascript
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // enable touch optimizations
        webView.getSettings().setLightTouchEnabled(true);
        
		// turn on DOM database
		webView.getSettings().setDatabaseEnabled(true);
	    // The DOM database lives in the app's private data directory, built from the package name.
	    String databasePath = "/data/data/" + getPackageName() + "/databases/";
	    webView.getSettings().setDatabasePath(databasePath);

		// Allow mixed content and third-party cookies
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On Lollipop and later, mixed http/https content is loaded in compatibility mode and
			// third-party cookies are accepted for this WebView only.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}
		
		// use DOM storage
        webView.getSettings().setDomStorageEnabled(true);
        
        // if supported, enable plugins
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

		// pinch-zoom functionality
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// The on-screen zoom buttons stay hidden even when pinch zoom is on.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		// Overview mode and wide viewport follow the same flag, so with zoom off pages lay out at
		// device width instead of zoomed out.
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Hand downloads to an external app
		webView.setDownloadListener(new DownloadListener() {
            // Asks any app to view the download URL with its MIME type. If none can, the URL goes
            // to IntentLauncher.openUrlOrToast instead.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                    long contentLength)
            {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    IntentLauncher.openUrlOrToast(webView.getContext(), url);
                }
            }
        });
		
		String startUrl = getString(com.EltaLio.R.string.Html37394_webview_content);

        // Start page priority: a non-empty NAVIGATION_PAGE extra, then restoring the saved WebView
        // state, then the default URL from resources.
        Intent i=getIntent();
        if( i !=null ) {
            String page = i.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
            if (page!= null && !page.equals("") ){
                    startUrl = "file:///android_asset/Html37394"+page;
            	webView.loadUrl(startUrl);
            }else if(savedInstanceState != null) {
        		webView.restoreState(savedInstanceState);
            }else{
            	webView.loadUrl(startUrl);
            }
        }else if(savedInstanceState != null) {
    		webView.restoreState(savedInstanceState);
        }else{
        	webView.loadUrl(startUrl);
        }

		// set up content ad
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the content ad into the same layout container as onCreate.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			// Reloading currentUrl instead of calling reload() matters after an error: the WebView
			// is then showing about:blank, which onPageStarted never stores, so refresh returns to
			// the failed page.
			if (webView != null) {
				// Always load the current page, if possible.
				if(currentUrl != null)
					webView.loadUrl(currentUrl);
				else
					webView.reload();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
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
	public void onDestroy() {
		super.onDestroy();
	}


	/**
	 * Routes each navigation by scheme and reports load state back to the activity. lastUrl keeps
	 * the most recent navigation target so that a later about:blank navigation can reopen it.
	 */
	final class HtmlWebViewClient extends WebViewClient {

		String lastUrl = "";
		
		// Clear the webview and show a retry dialog (unless the activity is finishing or not resumed).
		private void showRetryDialog(final WebView webView, String url) {
			// If the current URL matches the one that failed, it's a legit failure.
			if(currentUrl != null && currentUrl.equals(url)) {
				// Blanking replaces the WebView's error page. Because onPageStarted skips
				// about:blank, currentUrl still names the failed page for the Retry button.
				webView.loadUrl("about:blank");
				if (isResumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37394.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) webView.loadUrl(currentUrl);
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}


		// launches an Intent, returns whether a valid intent handler was found
		private boolean launchIntent(Uri uri, String scheme) {
			// Save lastUrl as URL string
			this.lastUrl = uri.toString();

			// Call Intent
			try {
				// Any exception, from building the intent or from finding no handler, ends in the
				// same toast and a false result.
				Intent i = IntentLauncher.createIntent(uri, scheme);
                Html37394.this.startActivity(i);
				return true;
			} catch (Exception e) {
				Toast.makeText(Html37394.this.getApplicationContext(), com.EltaLio.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}


		// this method handles URL loading for Html activities
		private boolean handleUrlLoading(WebView webView, Uri uri) {
			// Returns true when the navigation was handled here and the WebView must not load it,
			// or false to let the WebView load it. The checks run in order, so app links win over
			// scheme rules and the fallback branch comes before the about:blank rule.
			String scheme = uri.getScheme();
			String urlString = uri.toString();

			// Check for links that should open in external browser
			if(UriUtils.isAppLink(uri)) {
				// App links always open outside the WebView; if launching fails the user gets a
				// toast naming the display form of the URL.
				if(!IntentLauncher.launchUri(Html37394.this, uri)) {
					Toast.makeText(Html37394.this.getApplicationContext(),
							getString(com.EltaLio.R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			// phone call
			if("tel".equals(scheme)) {
                // Only the phone number extracted from the URI is passed to the dialer, which is
                // opened without placing a call.
                startActivityOrToast(android.content.Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), com.EltaLio.R.string.dialer_not_available);
				return true;
			}

			// SMS
			if((!externalAppFallback) && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchIntent(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}

			// email
			if("mailto".equals(scheme)) {
                startActivityOrToast(android.content.Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), com.EltaLio.R.string.no_email_clients_configured);
				return true;
			}

			// map
			if("geo".equals(scheme)) {
                startActivityOrToast(android.content.Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), com.EltaLio.R.string.no_app_found_to_open_map_location);
				return true;
			}
			
			// market
			if("market".equals(scheme)) {
                startActivityOrToast(android.content.Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), com.EltaLio.R.string.no_app_found_to_open_market_link);
				return true;
			}
			
			// Youtube
			if("vnd.youtube".equals(scheme)) {
                startActivityOrToast(android.content.Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), com.EltaLio.R.string.no_app_found_to_open_url);
				return true;
			}

			// Hand links the WebView shouldn't load over to external apps
			if(externalAppFallback) {
				String externalUrl = null;
				Uri externalUri = null;
				try {
					if(UriUtils.isWebUri(uri)) {
						lastUrl = urlString;
						return false;
					}
					externalUri = IntentFactory.toExternalUri(uri);
					externalUrl = externalUri.toString();
					try {
						IntentLauncher.openUrl(webView.getContext(), externalUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(Html37394.this.getApplicationContext(), com.EltaLio.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = externalUrl;
					return true;
				} catch (Exception e) {
					// fall through to the error message below
				}
				// The toast depends on how far the attempt got. If the conversion threw,
				// externalUri is still null and the original URI is shown. If it succeeded but
				// opening failed, the converted URI is shown and kept as lastUrl.
				if(UriUtils.isWebUri(uri)) {
					Toast.makeText(Html37394.this.getApplicationContext(),
							getString(com.EltaLio.R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
				} else if(externalUri != null) {
					Toast.makeText(Html37394.this.getApplicationContext(),
							getString(com.EltaLio.R.string.failed_to_open_url, UriUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
					lastUrl = externalUrl;
					return true;
				} else {
					Toast.makeText(Html37394.this.getApplicationContext(),
							getString(com.EltaLio.R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = urlString;
				return true;
			}

			// Native WebView error page
			if(!externalAppFallback && ("file:///android_asset/webkit/".equals(urlString))) {
				return false;
			}

			// about:blank: reopen the last URL
			if(!externalAppFallback && "about:blank".equalsIgnoreCase(urlString)) {
				// last URL has priority
				Uri lastUri = Uri.parse(lastUrl);
				boolean launch = false;
				if(lastUri != null) {
					String lastScheme = lastUri.getScheme();
					launch = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                        || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                        || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}
				if(launch) {
					// This cannot loop: lastUri's scheme is one of the listed ones, so it never
					// reaches this about:blank branch again.
					handleUrlLoading(webView, lastUri);
				} else {
					webView.loadUrl(this.lastUrl);
				}
				return true;
			}

			// Default is just loading the URL
			lastUrl = urlString;
			return false;
		}

		private boolean startActivityOrToast(String action, Uri uri, int errorRes) {
			// Recorded first so that about:blank can find it even if the launch fails.
			lastUrl = uri.toString();
			try {
				Intent i = new Intent(action, uri);
                Html37394.this.startActivity(i);
				return true;
			} catch (Exception e) {
				// Passing 0 as errorRes turns off the toast; callers ignore the result and still
				// report the link as handled.
				if(errorRes != 0) {
					Toast.makeText(Html37394.this.getApplicationContext(), errorRes, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}


		@Override
		public void onLoadResource(WebView view, String url) {
		}


		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the flag read by onCreateOptionsMenu, stops the refresh indicator and writes
			// cookies to storage after each page.
			isPageLoading = false;
			if(Html37394.this.refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(Html37394.this.refreshMenuItem);
			// Sync cookies on page load
			CookieSyncManager.getInstance().sync();
		}


		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Don't store about:blank as the current URL.
			if(!url.equals("about:blank")) {
				currentUrl = url;
			}
			isPageLoading = true;
			Html37394.this.startRefreshAnimation();
		}


		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both error callbacks pass the failing URL to showRetryDialog, which acts only when
			// it is the page in currentUrl.
			showRetryDialog(view, failingUrl);
		}


		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showRetryDialog(view, request.getUrl().toString());
		}


		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Refers to the activity's webView field. The view is detached and destroyed and the
			// field nulled, so the null checks elsewhere turn into no-ops. Returning true tells
			// the system the app has dealt with the lost renderer.
			if (webView != null) {
				((ViewGroup) webView.getParent()).removeView(webView);
				webView.destroy();
				webView = null;
			}
			return true;
		}


		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}


		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
			// Used on API 24 and later; the String overload below serves older versions, and both
			// share handleUrlLoading.
			return handleUrlLoading(webView, request.getUrl());
		}


		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// A null or empty URL is swallowed: nothing loads and the WebView is told the
			// navigation was handled.
			if(url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
            return handleUrlLoading(webView, Uri.parse(url));
        }

    }

	/**
	 * Grows storage quotas and connects the page's geolocation prompts to Android runtime
	 * permissions.
	 */
	final class HtmlChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The quota becomes twice the estimated size, e.g. a 5 MB estimate gives 10 MB,
			// whatever currentQuota holds.
			long newQuota = estimatedSize * 2;
			quotaUpdater.updateQuota(newQuota);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation off every prompt is denied at once. Otherwise it is allowed at once
			// if both permissions are held, or else parked until the user answers.
			if(Html37394.this.geolocationEnabled) {
				if(android.support.v4.content.ContextCompat.checkSelfPermission(Html37394.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						android.support.v4.content.ContextCompat.checkSelfPermission(Html37394.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					geoCallback = callback;
					geoOrigin = origin;
					// A rationale dialog comes first only when Android says to explain the
					// request. Otherwise the permission request goes out directly, and its answer
					// arrives in onRequestPermissionsResult under code 1.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html37394.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Html37394.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(com.EltaLio.R.string.location_permission_request);
						DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										// Cancel answers the parked callback with a denial; OK
										// asks the system for the permissions.
										geoCallback.invoke(geoOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html37394.this, Html37394.locationPermissions, 1);
										break;
									default:
										break;
								}
							}
						};
						DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog without a button press also denies the
								// page's request.
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Html37394.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, dialogListener)
								.setNegativeButton(android.R.string.cancel, dialogListener)
								.setOnCancelListener(dialogCancelListener);
						android.support.v7.app.AlertDialog alert = alertBuilder.create();
						alert.show();
					} else {
						ActivityCompat.requestPermissions(Html37394.this, Html37394.locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}
}
