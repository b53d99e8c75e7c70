/*
 * Hosts an embedded WebView that shows bundled HTML or a configured start page and sends link
 * clicks to the right place by their URL scheme. onCreate sets up the WebView and attaches
 * PageWebViewClient, which handles navigation, load state, load errors and loss of the renderer,
 * and ChromeWebViewClient, which handles storage quota and geolocation prompts. It then picks the
 * first page from an intent extra, saved state or a string resource. The inner clients share
 * activity fields: currentUrl and pageLoading drive the refresh menu item and the retry dialog.
 * pendingGeoCallback and pendingGeoOrigin carry a geolocation prompt across the runtime permission
 * request to onRequestPermissionsResult.
 */
package com.EltaLio;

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

/**
 * Answers the base activity's configuration hooks with fixed values and owns one WebView, which
 * lives until the renderer process is lost.
 */
public class Html37375 extends AndromoActivity {

    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * Found in onCreate and set to null in onRenderProcessGone, which is why the lifecycle and
     * menu handlers check it for null before use.
     */
    WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs; its action view is expanded while a page loads and
	 * collapsed when loading finishes, so it works as a progress indicator.
	 */
	MenuItem refreshMenuItem;
	/**
	 * The last URL other than about:blank that started loading; refresh reloads it, the error
	 * handler compares against it and the retry button reloads it.
	 */
	private String currentUrl;
	/**
	 * True only between onResume and onPause; the connection error dialog is shown only while it
	 * is true.
	 */
	private boolean resumed;

	/**
	 * Holds -1 until onCreate first resolves a theme.
	 */
	int themeId = -1;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it; a
     * missing, inaccessible or throwing method is ignored, and nothing happens when webView is
     * null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }
        }
    }

    /**
     * Does nothing before the menu exists, which is why onCreateOptionsMenu calls it again when a
     * load is already under way.
     */
    protected final void updateRefreshIcon() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html37375_activity_title);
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
        return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only delegates; back navigation inside the WebView is handled earlier, in onKeyDown.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private int lastErrorCode = -1;
	/**
	 * When true, handleUrlLoading skips the sms branch and opens every URI that is not a web URI
	 * outside the app through the externalSchemes branch.
	 */
	private boolean externalSchemes = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
	 * load can show the loading state.
	 */
	private boolean pageLoading = false;
	/**
	 * With false, onCreate leaves WebView geolocation off and the chrome client denies every
	 * prompt without asking for permission.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the five zoom and viewport settings in onCreate together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Requested together under request code 1, the code that onRequestPermissionsResult checks
	 * for.
	 */
	private static String[] locationPermissions = new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Set when a geolocation prompt needs a runtime permission, then answered and cleared in
	 * onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    // themeId keeps its -1 sentinel until the first create resolves it. After that it is never
	    // resolved again.
	    if (themeId == -1) themeId = ThemeResolver.resolve(this);
		setToolbarTitle(R.string.Html37375_activity_title);	
		// Creates the sync manager that onResume, onPause and onPageFinished later fetch with
		// getInstance, so it has to exist before those run.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeWebViewClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Builds a path under the app's private data directory from the package name.
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);
        // Both calls exist only from Lollipop on. Compatibility mode lets HTTPS pages load some
        // HTTP subresources, and cookies set by other sites are accepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // With zoomEnabled true: pinch zoom is on, the on-screen zoom buttons are hidden, and
        // pages use a wide viewport zoomed out to fit the screen.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Passes each download URL and MIME type to whatever app can view it, and falls back to
		// IntentLauncher.openUrlOrToast when no app matches.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

					try {
						startActivity(intent);
					} catch (ActivityNotFoundException anfe) {
						IntentLauncher.openUrlOrToast(webView.getContext(), url);
					}
				}
			});

        String navigationPage = "";
    	Intent intent = getIntent();
    	if (intent != null) {
    		navigationPage = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
    	}	
    	if (navigationPage != null && !navigationPage.equals("")) {
    		String baseUrl = "file:///android_asset/Html37375";
    		baseUrl += navigationPage;
    		webView.loadUrl(baseUrl);
    	} else {
    		if (savedInstanceState != null) {
    			webView.restoreState(savedInstanceState);
    		} else {
				webView.loadUrl(getString(R.string.Html37375_webview_content));
    		}
    	}

		// Puts a content ad into contentAdLayout; onDelayedAdLoad repeats the same call later.
		LinearLayout adHolder = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adHolder, AdConfig.AdPlacement.CONTENT);


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);
		// Keeps the item for the page clients, and expands it right away if a load began before
		// the menu was built.
		this.refreshMenuItem = menu.findItem(R.id.refresh);
		if (this.pageLoading) updateRefreshIcon();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adHolder = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adHolder, AdConfig.AdPlacement.CONTENT);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Consumes the back key only when the WebView has history and goBackOverErrorPages reports
	 * that it moved back; in any other case the default back handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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
		case R.id.refresh:
			// Loads currentUrl rather than calling reload(). After an error has swapped in
			// about:blank, this fetches the failed page again. With no WebView, the item still
			// counts as handled.
			if (webView != null) 
				if (currentUrl != null) webView.loadUrl(currentUrl);
				else webView.reload();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Clearing resumed stops error dialogs from showing while the activity is not in front.
	 */
	@Override
	public void onPause() {
		super.onPause();
        invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		this.resumed = false;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a code-1 result with a pending prompt is handled here. Access is granted only when
        // at least one result came back and all of them are granted, so an empty array from an
        // interrupted request counts as denied. The false retain flag makes the WebView ask again
        // next time.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allGranted = false;
            if (grantResults.length > 0) {
                allGranted = true;
                for (int gr : grantResults) {
                    if (gr != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	@Override
	public void onResume() {
		super.onResume();
        invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		this.resumed = true;		
	}

	/**
	 * The saved state is restored in onCreate only when no navigation page extra is present.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The WebView state is saved here.
		if (webView != null) webView.saveState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Routes every navigation request and tracks load state. lastUrl records the most recent URL
	 * it routed, so that an about:blank navigation can be turned back into that destination.
	 */
	final class PageWebViewClient extends WebViewClient {

        String lastUrl = "";

        /**
         * Newer overload with a request object; it sends the URI through the same routing as the
         * string overload.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlLoading(view, request.getUrl());
        }

        /**
         * Non-empty strings are parsed and routed; a null or empty URL is cancelled by returning
         * true.
         */
        @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null && !url.equals("")) {
                return handleUrlLoading(view, Uri.parse(url));
            }
            lastUrl = url;
            return true;
        }


        /**
         * The checks run in a fixed order and the first match wins. Returning true cancels the
         * WebView load because the link was handled elsewhere or refused; returning false lets the
         * WebView load it.
         */
        private boolean handleUrlLoading(final WebView view, final Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            // Handle internal app links.
            if (UriUtils.isAppLink(uri)) {
                // When the app link cannot be launched, a toast shows its display form and the
                // WebView still does not load it.
                if (!IntentLauncher.launchUri(Html37375.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // Handle telephone links.
            if ("tel".equals(scheme)) {
                // The dial action opens the dialer with the number filled in; it does not place
                // the call.
                startIntentAction("android.intent.action.DIAL",
                        IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // Handle sms links.
            if (!externalSchemes && ("sms".equals((scheme)) || "smsto".equals((scheme)))) {
                startActivityForUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }

            // Handle mailto links.
            if ("mailto".equals(scheme)) {
                startIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }

            // Handle map links.
            if ("geo".equals(scheme)) {
                startIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }

            // Handle market links.
            if ("market".equals(scheme)) {
                startIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432),
                		R.string.no_app_found_to_open_market_link);
                return true;
            }

            // Handle YouTube links.
            if ("vnd.youtube".equals(scheme)) {
                startIntentAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383),
                		R.string.no_app_found_to_open_url);
                return true;
            }

            // Web URIs stay in the WebView. Any other URI is converted and opened outside the app.
            // An exception from the check or the conversion ends up in the fallback toasts after
            // the try, which pick the most useful URL to show.
            if (externalSchemes) {
                Uri validUri = null;
                String validUrl = null;
                try {
                    // URIs the WebView can show stay in this WebView.
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    // Otherwise open the converted link externally.
                    validUri = IntentFactory.toExternalUri(uri);
                    validUrl = validUri.toString();

                    // When no app can open the converted link, a toast appears, but the link still
                    // counts as handled and is recorded.
                    try {
                        IntentLauncher.openUrl(view.getContext(), validUrl);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = validUrl;
                    return true;
                } catch (Exception e) {
                    // Report the failure below.
                }

                // Fallback order: a web URI shows its formatted display URL, then the converted
                // URI if conversion succeeded, otherwise the original.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
                if (validUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                            UriUtils.getDisplayUrl(validUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = validUrl;
                    return true;
                }
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                        UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = url;
                return true;
            }

            // Let the WebView load its own webkit asset page.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // On about:blank, re-dispatch or reload the last URL.
            if ("about:blank".equalsIgnoreCase(url)) {
                Uri blockedUri = Uri.parse(lastUrl);
                boolean shouldHandleSpecially = blockedUri != null && (
                        "andromo".equals(blockedUri.getScheme())
                                || "tel".equals(blockedUri.getScheme())
                                || "mailto".equals(blockedUri.getScheme())
                                || "geo".equals(blockedUri.getScheme())
                                || "market".equals(blockedUri.getScheme())
                                || "vnd.youtube".equals(blockedUri.getScheme())
                                || "sms".equals(blockedUri.getScheme())
                                || "smsto".equals(blockedUri.getScheme()));
                if (shouldHandleSpecially) {
                    handleUrlLoading(view, blockedUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Load everything else in the WebView.
            lastUrl = url;
            return false;
        }

        /**
         * Records lastUrl before launching so the about:blank path can replay it. Any exception
         * gives false, with a toast only when a non-zero message id was passed.
         */
        private boolean startIntentAction(String action, Uri uri, int errorMsgResourceId) {
            lastUrl = uri.toString();
            try {
                Intent actionIntent = new Intent(action, uri);
                startActivity(actionIntent);
                return true;
            } catch (Exception e) {
                if (errorMsgResourceId != 0) {
                    Toast.makeText(getApplicationContext(), errorMsgResourceId,
                            Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Same recording and fallback as startIntentAction, but always shows the generic no-app
         * toast on failure.
         */
        private boolean startActivityForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentLauncher.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
            }
            return false;
        }

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Html37375.this.pageLoading = false;
			if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is not recorded, so currentUrl keeps the failed page for refresh and
			// retry.
			if (!url.equals("about:blank")) currentUrl = url;
			Html37375.this.pageLoading = true;
			updateRefreshIcon();
		}

        /**
         * Acts only when the failing URL equals currentUrl, the main page. A failed image or
         * script at another URL is ignored. The page is replaced with about:blank, and the retry
         * dialog appears only while resumed and not finishing.
         */
        private void handleErrorUrl(final WebView view, final String errorUrl) {
            if (currentUrl != null && currentUrl.equals(errorUrl)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37375.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    android.support.v7.app.AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }

        /**
         * Newer overload; it forwards the request URL to the same handler as the older one.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            String errorUrl = request.getUrl().toString();
            handleErrorUrl(view, errorUrl);
        }

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String errorUrl) {
            handleErrorUrl(view, errorUrl);
		}

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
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

	}

	/**
	 * Handles storage quota requests and geolocation prompts from page scripts.
	 */
	final class ChromeWebViewClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB raises the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html37375.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || android.support.v4.content.ContextCompat.checkSelfPermission(Html37375.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html37375.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html37375.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // OK starts the same code-1 request as the branch without a
                                    // rationale; Cancel, or dismissing the dialog, denies the
                                    // saved prompt.
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Html37375.this, locationPermissions, 1);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    }
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html37375.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    } else {
                        ActivityCompat.requestPermissions(Html37375.this, locationPermissions, 1);
                    }
                } else {
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

    }
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

}
