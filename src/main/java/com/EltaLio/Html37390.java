/*
 * Hosts an HTML archive bundled in the app's assets, or a configured start page, in a full-screen
 * WebView with JavaScript, DOM storage and zoom enabled. onCreate configures the view and picks
 * what to load: a navigation extra, saved history or the default content. The nested Chrome client
 * grants storage quota and runs the location-permission flow, which finishes in
 * onRequestPermissionsResult through the stored callback and origin. The nested WebView client
 * tracks currentUrl and pageLoading for the refresh menu item, replaces failed loads with a retry
 * dialog, and sends non-web schemes to other apps instead of loading them.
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
import java.lang.reflect.Method;

/**
 * Screen settings such as the analytics title and type, toolbar use and parent classes come from
 * the overrides below; the lifecycle overrides add WebView pause, resume and state saving to the
 * base activity's handling.
 */
public class Html37390 extends AndromoActivity {

    /**
     * Requested together under request code 1, the same code onRequestPermissionsResult matches
     * before completing a pending geolocation prompt.
     */
    private static String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
                                                    Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so one helper is shared by every instance of this screen.
     */
    private static AndromoActivity.ParentReachability navHelper = new AndromoActivity.ParentReachability();

    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can show the
     * loading state when the menu is built after a load has already begun.
     */
    private boolean pageLoading = false;
    /**
     * True only between onResume and onPause; showRetryDialog checks it so no dialog opens while
     * the screen is in the background.
     */
    private boolean resumed;
    WebView webView;
    MenuItem refreshItem;
    /**
     * Last started URL other than about:blank; it still holds the failed address after an error
     * page is blanked, so refresh and Retry reload the real page.
     */
    private String currentUrl;
    int themeId = -1;
    private boolean useExternalHandlers = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation request, kept while the runtime permission dialog is open and cleared
     * once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    private int requestCode = -1;

    /**
     * Calls the WebView's no-argument method of this name by reflection; if the method is missing,
     * not accessible or throws, nothing happens, and nothing runs once webView is null.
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
	 * Expands the refresh item's action view to show that a page is loading; onPageFinished
	 * collapses it again.
	 */
	protected final void refreshMenuState() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html37390_activity_title);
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
        return navHelper.isReachable(this, "material");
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1 means not yet resolved, so the theme is looked up at most once per instance.
		if (themeId == -1) {
			themeId = ThemeResolver.resolve(this);
		}

        setToolbarTitle(R.string.Html37390_activity_title);

        // Must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are kept in the app's private data folder, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // API 21 and up only: allows some insecure subresources on secure pages and accepts
        // third-party cookies, which are off by default there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // All four zoom-related settings follow zoomEnabled; the on-screen zoom buttons stay
        // hidden, so zooming is by pinch only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are never saved by the WebView; the URL and MIME type go to any app that can
        // view them.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app claims this MIME type, so the URL is passed on by itself.
                    IntentLauncher.openUrlOrToast(webView.getContext(), url);
                }
            }
        });
 
        String navUrl = "";
        Intent i = getIntent();
        if (i != null) {
        	navUrl = i.getStringExtra("com.EltaLio" + ".NAVIGATION_PAGE"); 
        }
        if (navUrl != null && !navUrl.equals("")) {
	        String archiveDir = "Html37390";
	        String url = "file:///android_asset/" + archiveDir + navUrl;
	        webView.loadUrl(url);
        } else if(savedInstanceState != null) {
        	// Restore the state of the WebView
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html37390_webview_content));
        }

        // onDelayedAdLoad repeats this call into the same layout.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// The item is looked up on every menu build, because the activity can create the menu
		// after a load has already started.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			refreshMenuState();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed only when the WebView has history and goBackOverErrorPages
		// reports that it moved back; otherwise the base class handles it, which can leave the
		// screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			if (goBackOverErrorPages(webView)) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// After an error, currentUrl still holds the failed page and the view shows about:blank,
		// so loading currentUrl retries the real page where reload would only reload the blank
		// one.
		case R.id.refresh:
			if (webView != null) {
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pauses the WebView and stops cookie syncing; clearing resumed here also suppresses retry
		// dialogs until onResume.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();

		resumed = false;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a code-1 result with a stored prompt is handled here. Permission is granted only if
        // every result is granted: for example, {GRANTED, DENIED} gives false, and an empty array
        // from a cancelled request also gives false.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean allGranted = false;
            if (grantResults.length > 0) {
                allGranted = true;
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            }

            // The final false asks WebView not to remember the answer, so the page asks again next
            // time; the stored fields are cleared so a later result cannot reuse this callback.
            geoCallback.invoke(geoOrigin, allGranted, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	@Override
	public void onResume() {
		super.onResume();
		
		// Mirrors onPause: resumes the WebView and cookie syncing, then allows retry dialogs
		// again.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the WebView's history into the bundle so onCreate can restore it when no
		// navigation extra is given.
		super.onSaveInstanceState(outState);
        // Save the state of the WebView
		if (webView != null) {
			webView.saveState(outState);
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
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * Answers storage-quota and geolocation requests coming from page scripts.
	 */
	final class ArchiveChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page asks for, for example 3 MB requested becomes a 6 MB
            // quota, so slightly larger requests do not ask again at once.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html37390.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html37390.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored so onRequestPermissionsResult, or the dialog below, can answer this
                    // prompt later.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html37390.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html37390.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // A rationale is shown first if the system says the user declined before;
                        // OK goes on to the permission request and Cancel denies the origin.
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener dlg = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html37390.this, LOCATION_PERMISSIONS, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Denies through the stored fields but does not clear them;
                                    // they stay until the next prompt overwrites them.
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                                }
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37390.this);
                        builder.setMessage(message).setPositiveButton(android.R.string.ok, dlg).setNegativeButton(android.R.string.cancel, dlg).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog by back or outside touch counts as a
                                // denial, so the page's request is still answered.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        }).create().show();
                    } else {
                        // No rationale is needed, so the system dialog opens directly; its answer
                        // arrives in onRequestPermissionsResult with code 1.
                        ActivityCompat.requestPermissions(Html37390.this, LOCATION_PERMISSIONS, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Tracks page loads for the refresh item and the retry dialog, and decides per URL whether the
     * WebView loads it or another app gets it.
     */
    final class ArchiveWebViewClient extends WebViewClient {
        /**
         * Last URL handled or dispatched; when the page later goes to about:blank, handleUrl uses
         * it to reopen or re-dispatch the previous target.
         */
        String lastUri = "";

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // API 24 and later give a request object; both overloads end in handleUrl, where
            // returning true stops the WebView from loading.
            return handleUrl(view, request.getUrl());
        }

		@Override
		public void onLoadResource(WebView view, String url) {
			
		}

		/**
		 * Acts only when the failing URL is the current page, so a failed subresource on another
		 * URL leaves the page as it is. The error page is swapped for about:blank, and the dialog
		 * opens only while the screen is resumed and not finishing.
		 */
		private void showRetryDialog(final WebView view, String url){
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					final android.support.v7.app.AlertDialog.Builder tryAgainBuilder = new android.support.v7.app.AlertDialog.Builder(Html37390.this);
					tryAgainBuilder.setTitle("No Internet connection");
					tryAgainBuilder.setMessage("Please check your connection and try again.");
					tryAgainBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// currentUrl still holds the failed address, because onPageStarted
							// does not record about:blank.
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					tryAgainBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					android.support.v7.app.AlertDialog alert = tryAgainBuilder.create();
					alert.show();
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Loading is finished: clear the flag, collapse the refresh indicator, and flush
			// cookies to storage.
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so the blank page that hides an error cannot overwrite the
            // URL that refresh and Retry need.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            refreshMenuState();
        }

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Older error callback; both overloads pass the failing URL to showRetryDialog to
			// compare with currentUrl.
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
            // After the renderer dies, this WebView cannot be used again, so it is destroyed and
            // released. Returning true keeps the app process alive. Every other use of webView
            // must tolerate null after this.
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

        /**
         * Records the URI, then starts the given action on it. It returns false and shows the
         * prompt on any failure; a prompt id of 0 means fail silently. Callers in handleUrl ignore
         * the result.
         */
        private boolean startIntentWithFallback(String intentAction, Uri uri, int fallbackPrompt) {
            lastUri = uri.toString();
            try {
                Intent intent = new Intent(intentAction, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (fallbackPrompt != 0) {
                    Toast.makeText(getApplicationContext(), fallbackPrompt, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Same as startIntentWithFallback, but the intent is built from the URI and its scheme and
         * failure always shows the "no app found" message.
         */
        private boolean launchIntent(Uri uri, String protocol) {
            lastUri = uri.toString();
            try {
                Intent intent = IntentLauncher.createIntent(uri, protocol);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed (true keeps the WebView from navigating), and it is
            // still recorded as lastUri.
            if (url == null || url.equals("")) {
                lastUri = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }

        /**
         * Checks run in a fixed order: app links, then tel, sms/smsto, mailto, geo, market and
         * vnd.youtube. Each dispatches to an app and returns true so the WebView stays put, even
         * if no app opens. After that come the external-handler mode, then asset, about:blank and
         * ordinary URLs.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String protocol = uri.getScheme();
            String url = uri.toString();

            // App links are checked before scheme matching, so they take priority over every
            // scheme rule below.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentLauncher.launchUri(Html37390.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUri = uri.toString();
                return true;
            }

            if ("tel".equals(protocol)) {
                startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // sms and smsto go through launchIntent only when external handlers are off; with them
            // on, they fall through to the general branch below.
            if (!useExternalHandlers && ("sms".equals(protocol) || "smsto".equals(protocol))) {
                launchIntent(IntentFactory.buildUri(uri, 5432), protocol);
                return true;
            }

            if ("mailto".equals(protocol)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(protocol)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(protocol)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(protocol)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // In this mode, web URIs load in the WebView and every other URI is converted and
            // opened outside. If the conversion or launch throws, a failure toast names the most
            // specific address known, and the WebView still does not navigate.
            if (useExternalHandlers) {
                String httpUrl = null;
                Uri httpUri = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUri = url;
                        return false;
                    }
                    httpUri = IntentFactory.toExternalUri(uri);
                    httpUrl = httpUri.toString();
                    try {
                        // A missing handler is caught here, so this case still records the
                        // converted URL and returns true without reaching the toasts below.
                        IntentLauncher.openUrl(view.getContext(), httpUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUri = httpUrl;
                    return true;
                } catch (Exception e) {
                }

                // Reached only after an exception in the try block; httpUri is non-null only if
                // the conversion finished before the failure.
                String displayUrl = null;
                if (UriUtils.isWebUri(uri)) {
                    displayUrl = UriUtils.getDisplayUrl(uri);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(displayUrl)), Toast.LENGTH_SHORT).show();
                } else if (httpUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(httpUri)), Toast.LENGTH_SHORT).show();
                    lastUri = httpUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUri = url;
                return true;
            }

            // This exact asset URL always loads in the WebView.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Seeing about:blank means an earlier step replaced the page. If lastUri used one
                // of the listed schemes, it is dispatched again through handleUrl; otherwise the
                // WebView reloads lastUri itself. Either way the blank page is not loaded.
                Uri lastValidUri = Uri.parse(lastUri);
                boolean shouldOpen = false;
                if (lastValidUri != null) {
                    String uriScheme = lastValidUri.getScheme();
                    // URIs with these schemes are dispatched again instead of being loaded into the page
                    if ("andromo".equals(uriScheme) || "tel".equals(uriScheme) || "mailto".equals(uriScheme) || "geo".equals(uriScheme) || "market".equals(uriScheme) || "vnd.youtube".equals(uriScheme) || "sms".equals(uriScheme) || "smsto".equals(uriScheme)) {
                        shouldOpen = true;
                    }
                }
                if (shouldOpen) {
                    handleUrl(view, lastValidUri);
                } else {
                    view.loadUrl(lastUri);
                }
                return true;
            } else {
                // Any other URL is recorded and loaded by the WebView, since false lets the
                // navigation go ahead.
                lastUri = url;
                return false;
            }
        }
    }
}
