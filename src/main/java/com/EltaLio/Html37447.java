/*
 * Hosts a WebView screen that loads a bundled HTML asset page or a URL taken from a string
 * resource, and routes links to other apps by URI scheme. onCreate configures the view, attaches
 * PageWebViewClient and PermissionChromeClient, and picks the first page from an intent extra,
 * saved state or the default resource. PageWebViewClient keeps currentUrl and the loading flag up
 * to date, and the options menu reads them to drive the refresh animation and the refresh action.
 * PermissionChromeClient parks a pending geolocation callback in geoCallback and geoOrigin, and
 * onRequestPermissionsResult answers it later. The lifecycle methods pause and resume the WebView
 * and cookie syncing, and they set the resumed flag that decides whether error dialogs may appear.
 */
package com.EltaLio;

import android.Manifest;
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

public class Html37447 extends AndromoActivity {

	/**
	 * -1 marks the theme as not yet resolved; onCreate resolves it only while the value is still
	 * -1.
	 */
	int themeId = -1;

	/**
	 * Set in onCreate and set back to null by onRenderProcessGone, which is why the other methods
	 * check it for null before use.
	 */
	WebView webView;
	/*
	 * This function allows you to invoke a WebView method.
	 * Usage:
	 *   invokeWebViewMethod("onPause");
	 *   invokeWebViewMethod("onResume");
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// Looks up a public no-argument method by name and calls it; every lookup, access
				// or invocation failure is swallowed, so a name this WebView lacks makes the call
				// a no-op.
				WebView.class.getMethod(methodName).invoke(webView); 
			} 
			catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) { } 
		}
	}

	protected final void startRefreshAnimation() {
	    // refreshItem stays null until onCreateOptionsMenu runs, so a page that starts loading
	    // earlier shows no animation until the menu catches up.
	    if (refreshItem != null) {
	        android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	    }
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html37447_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "HTML Archive";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	/**
	 * Static, so one instance is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentReachability helper = new AndromoActivity.ParentReachability();
	
	@Override
	protected boolean isParentReachable()
	{
		return helper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		//return true to enable this feature; return false to disable
		return true;
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	/**
	 * Called when the activity is first created.
	 */
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// themeId is only resolved when not already set.
		if (themeId == -1) {
			themeId = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Html37447_activity_title);
		
		// Creates the singleton that onPause, onResume and onPageFinished later reach through
		// getInstance().
		CookieSyncManager.createInstance(this);
		
		// The view comes from the webview_main layout that setContentView() installs, so that
		// layout must contain webView1.
		webView = (WebView) findViewById(R.id.webView1);
									
		webView.setWebChromeClient(new PermissionChromeClient());
		
		// geolocationEnabled starts out false, so this branch is skipped unless the field is
		// changed before onCreate.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new PageWebViewClient());
		
		//Enable Javascript
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
		//Enable touch emulation
		webView.getSettings().setLightTouchEnabled(true);
		
		//Enable database
		webView.getSettings().setDatabaseEnabled(true);
		String packageName = getPackageName();
		// The path is built from the package name; for example, package com.EltaLio gives
		// /data/data/com.EltaLio/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + packageName + "/databases/");

		// Enable DOM storage
		webView.getSettings().setDomStorageEnabled(true);
		
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Mixed content mode and third-party cookies exist only from API 21 (Lollipop), hence
			// the version check.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		//Enable plugins
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			// Runs only on API 8 and above, since ECLAIR_MR1 is API 7 and the test is strictly
			// greater.
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		//Enable zoom
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Keeps the on-screen zoom buttons hidden even when zoom is on, so zooming stays
		// pinch-only.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Enable download function
		webView.setDownloadListener(new DownloadListener() {
		    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		        // Offers the download URL and its MIME type to any app that can view it; when no
		        // app matches, the fallback opens the URL another way or shows a toast.
		        Intent i = new Intent(Intent.ACTION_VIEW);    
		        i.setDataAndType(Uri.parse(url), mimetype);
		        try {
		            startActivity(i);
		        } catch (ActivityNotFoundException e) {
		            IntentLauncher.openUrlOrToast(webView.getContext(), url);
		        }
		    }
		});
		
		// Open a page specified by NAVIGATION_PAGE parameter in the Intent
		// else load the default content.
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra gives null when the extra is absent, so the check below treats null
			// and empty the same.
			navigationPage = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
		}
		if (navigationPage == null || navigationPage.equals("")) {
			//NOTE If savedInstanceState is not null and navigation_page is not specified, restore previously saved web page state.
			if (savedInstanceState != null) {
				// A saved history is restored only when no page was asked for in the intent; an
				// explicit page wins over saved state.
				webView.restoreState(savedInstanceState);
			}
			else {
				webView.loadUrl(getString(R.string.Html37447_webview_content));
			}
		}
		else {
			String asset = String.format("file:///android_asset/Html37447%s", navigationPage);
			webView.loadUrl(asset);
		}

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad repeats this same load into the same layout.
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
        // Saved for the page callbacks; if a page is already loading when the menu is built, the
        // animation starts at once.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
        	startRefreshAnimation();
        }
		return(super.onCreateOptionsMenu(menu));
	}
    MenuItem refreshItem;
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}
	@Override 
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	/**
	 * Detect when the back button is pressed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With back history available, goBackOverErrorPages decides whether the key is
			// consumed; otherwise the superclass handles Back.
			if (webView != null && webView.canGoBack()) {
				if (goBackOverErrorPages(webView)) {
					return true;
				}
			}
		}
		return(super.onKeyDown(keyCode, event));
	}

	@Override
	/**
	 * Triggered when a menu option is selected.
	 */
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		int id = menuItem.getItemId();
		switch (id) {
		//The refresh button
		case R.id.refresh:
			if (webView != null) {
				// Loads currentUrl rather than calling reload(), because after an error the view
				// shows about:blank, and reload() would only reload that blank page.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				}
				else {
					webView.reload();
				}
			}
			
	    	// Return true -- we have everything we need, no further processing necessary
	    	return(true);

		default: 
			// Return the result of our parent onOptionsItemSelected call
			return(super.onOptionsItemSelected(menuItem));
		}
	}
	
	@Override
	/** This is sometimes called when the activity has been sent to the background. */
	public void onPause() {
		super.onPause();
		
		invokeWebViewMethod("onPause");
		
		CookieSyncManager.getInstance().stopSync();
		// Cleared so that PageWebViewClient shows no error dialog while the activity is in the
		// background.
		resumed = false;
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
	        case GEOLOCATION_PERMISSION_REQUEST: {
	        	// Acts only while a geolocation prompt is pending. An empty result array, as when
	        	// the request is interrupted, counts as denied, and any single non-granted entry
	        	// denies the whole request. The callback is answered with retain=false and then
	        	// cleared, so a later prompt starts fresh.
	        	if (geoCallback != null && geoOrigin != null) {
	        		boolean granted = false;
	        		if (grantResults.length > 0) {
	        			granted = true;
	        			for (int r : grantResults) {
	        				if (r != PackageManager.PERMISSION_GRANTED) {
	        					granted = false;
	        					break;
	        				}
	        			}
	        		}
					geoCallback.invoke(geoOrigin, granted, false);
	        		geoCallback = null;
	        		geoOrigin = null;
	        	}
	        	else {
	        		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        	}
	        }
	        break;
	        default: {
	        	// Handled by AndromoActivity
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        }
	        break;
        }
    }

	@Override
	/** This is called to return to the activity  */
	public void onResume() {
		super.onResume();
		
		invokeWebViewMethod("onResume");
		
		CookieSyncManager.getInstance().startSync();
		// Re-enables error dialogs once the activity is in the foreground again.
		resumed = true;
	}
				
	@Override
	/** Called to save the state of this activity */
	public void onSaveInstanceState(Bundle saveInstanceState) {
		super.onSaveInstanceState(saveInstanceState);
		// Save WebView's state
		if (webView != null) {
			// Stores the back/forward history so that onCreate can restore it when no navigation
			// page is passed.
			webView.saveState(saveInstanceState);
		}
	}
	
	@Override
	/** Called after onCreate is called and the activity is now visible */
	public void onStart() {
		super.onStart();
	} 

	@Override 
	public void onStop() {
		super.onStop();
	} 
	
	@Override
	/** This is where the view is set for this activity */
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	

	/**
	 * Both location permissions are requested together, and onRequestPermissionsResult grants
	 * access only if every one comes back granted.
	 */
	private static String[] permissionsList = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Identifies this request in onRequestPermissionsResult; any other request code goes to the
	 * superclass.
	 */
	private static final int GEOLOCATION_PERMISSION_REQUEST = 1;
	/**
	 * The last non-blank URL that began loading; refresh and retry reload it, and error handling
	 * uses it to ignore failures of sub-resources.
	 */
	private String currentUrl;
	private int lastId = -1;
	/**
	 * When true, web links stay in the WebView and other URIs are opened outside the app; sms and
	 * smsto also move from their own branch into that external path.
	 */
	private boolean externalLinks = false;
	private boolean loading = false;
	private boolean resumed;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds a geolocation request that is waiting on the permission dialog or the system prompt,
	 * together with geoOrigin.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	final class PageWebViewClient extends WebViewClient {
		
    	/**
    	 * The last URL that handleUrl or the override dealt with; when about:blank comes through,
    	 * this value is used to replay an app scheme or to reload.
    	 */
    	String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading state that onCreateOptionsMenu checks, and stops the refresh
			// animation.
			loading = false;
			if (refreshItem != null) {
	            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
	        }
			CookieSyncManager.getInstance().sync();
		}
		
		@Override 
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so that blanking the view after an error keeps the failed URL
			// available for retry and refresh.
			if (!url.equals("about:blank")) {
				//Remember current page so we can reload the page if the requested page fails to open.
				currentUrl = url;
			}
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionErrorDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showConnectionErrorDialog(view, request.getUrl().toString());
		}

		private void showConnectionErrorDialog(final WebView view, String failingUrl) {
			// Only react to failures of the page currently being shown
			if (currentUrl == null || !currentUrl.equals(failingUrl)) {
				return;
			}

			// Blanking the page hides the WebView's own error page; Back in onKeyDown steps over
			// the blank page and the failed one.
			view.loadUrl("about:blank");
			// The dialog is shown only while the activity is in the foreground and not finishing,
			// because showing a dialog from a paused or finishing activity can fail.
			if (resumed && !isFinishing()) {
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37447.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (currentUrl != null) {
							// currentUrl still holds the failed page here, because the about:blank
							// load did not overwrite it.
							view.loadUrl(currentUrl);
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				android.support.v7.app.AlertDialog dialog = builder.create();
				dialog.show();
			}
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The crashed view is detached and destroyed, and the field is nulled so that later
			// callbacks skip it. Returning true tells the WebView the app has handled the crash,
			// so the app process is not killed.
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
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}
		
		@Override 
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed by returning true, so the WebView loads nothing.
			if ((url != null) && (!url.equals(""))) {
                Uri uri = Uri.parse(url);
				return handleUrl(view, uri);
			}
			else {
				lastUrl = url;
				return true;
			}		
		}

		@SuppressWarnings("ConstantConditions")
		private boolean handleUrl(WebView view, Uri uri) {
			// The branches are tried in order: app links, then fixed schemes, then external
			// routing, then the asset and about:blank cases, and finally a normal in-view load. A
			// true result means the WebView must not load the URI itself. The launch helpers' own
			// true/false results are ignored, so those branches return true even when no app could
			// be started.
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriUtils.isAppLink(uri)) {
				if (!IntentLauncher.launchUri(Html37447.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme)) {
				Uri number = UriUtils.getPhoneNumber(uri);
				Uri intentUri = IntentFactory.buildUri(number, 5432);
				startActionIntent(Intent.ACTION_DIAL, intentUri, R.string.dialer_not_available);
				return true;
			}
			else if ((!externalLinks) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
				Uri intentUri = IntentFactory.buildUri(uri, 5432);
				startActivityForUri(intentUri, scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				Uri intentUri = IntentFactory.buildUri(uri, 5418);
				startActionIntent(Intent.ACTION_VIEW, intentUri, R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				Uri intentUri = IntentFactory.buildUri(uri, 5418);
				startActionIntent(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				Uri intentUri = IntentFactory.buildUri(uri, 5432);
				startActionIntent(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				Uri intentUri = IntentFactory.buildUri(uri, 5383);
				startActionIntent(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_url);
				return true;
			}
			else if (externalLinks) {
				Uri intentUri = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}
					else {
						intentUri = IntentFactory.toExternalUri(uri);
						String proxyUrl = intentUri.toString();
						try {
							IntentLauncher.openUrl(view.getContext(), proxyUrl);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = proxyUrl;
						return true;
					}
				} catch (Exception e) {
					if (!UriUtils.isWebUri(uri)) {
						// intentUri is still null if the exception came from the conversion
						// itself, so the toast then falls back to the original URI.
						if (intentUri != null) {
							Toast.makeText(getApplicationContext(),
									getString(R.string.failed_to_open_url,
											UriUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
							lastUrl = intentUri.toString();
							return true;
						} else {
							Toast.makeText(getApplicationContext(),
									getString(R.string.failed_to_open_url,
											UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
							lastUrl = url;
							return true;
						}
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url,
										UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))),
								Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					}
				}
			}
			else if ("file:///android_asset/webkit/".equals(url)) {
				// This exact asset URL is allowed to load in the view unchanged.
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(url)) {
				// An about:blank request replays lastUrl. For example, if lastUrl is "tel:123",
				// its scheme is in the list, so handleUrl runs the dial step again; if the scheme
				// is not in the list, lastUrl is loaded in the view.
				boolean handleScheme = false;
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					String lastUriScheme = lastUri.getScheme();
					if (lastUriScheme != null) {
						final String[] HANDLED_SCHEMES =
								{"andromo", "tel", "mailto", "geo", "market", "vnd.youtube", "sms", "smsto"};
						for (String appScheme : HANDLED_SCHEMES) {
							if (lastUriScheme.equals(appScheme)) {
								handleScheme = true;
								break;
							}
						}
					}
				}
				if (handleScheme) {
					handleUrl(view, lastUri);
				} else {
					// we were passed a scheme we don't handle; reload the last url
					view.loadUrl(lastUrl);
				}
				return true;
			}
			else {
				lastUrl = url;
				return false;
			}
		}

		private boolean startActionIntent(String action, Uri uri, int errorMessageId) {
			// lastUrl is recorded before the launch, so the about:blank branch can replay it even
			// if the launch fails.
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				// A message id of 0 suppresses the toast and leaves only the false result.
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		private boolean startActivityForUri(Uri uri, String scheme) {
			// Same pattern as startActionIntent, except that IntentLauncher builds the intent from
			// the URI and its scheme, and the failure toast is always the generic one.
			lastUrl = uri.toString();
			try {
				Intent intent = IntentLauncher.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
	}

    final class PermissionChromeClient extends WebChromeClient {
		/**
		 * For example, an estimatedSize of 1,000,000 bytes results in a quota of 2,000,000.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Let the web sql database grow to twice its estimated size
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

	    @Override
	    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
           // With geolocation turned off, every origin is denied immediately and nothing is
           // stored.
           if (geolocationEnabled) {
	            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html37447.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
	            		android.support.v4.content.ContextCompat.checkSelfPermission(Html37447.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
	                // Granted without remembering (retain=false), so the WebView asks again the
	                // next time this origin requests location.
	                callback.invoke(origin, true, false);
	            }
	            else {
	            	// Stored before any dialog or system prompt appears, because both paths answer
	            	// the request asynchronously through these fields.
	            	geoCallback = callback;
	            	geoOrigin = origin;
	            
	            	// When a rationale is due, a dialog explains the request first. OK goes on to
	            	// the system request, while Cancel or dismissing the dialog denies the origin
	            	// directly.
	            	if (ActivityCompat.shouldShowRequestPermissionRationale(Html37447.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
	            			ActivityCompat.shouldShowRequestPermissionRationale(Html37447.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
		            	String message = getString(R.string.location_permission_request);
		            	DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {	            		
		            		@Override
		                    public void onClick(DialogInterface dialog, int which) {
		            			switch (which) {
		            				case DialogInterface.BUTTON_NEGATIVE: {
		                	            geoCallback.invoke(geoOrigin, false, false);
		            					break;
		            				}
		            				case DialogInterface.BUTTON_POSITIVE: {
		                	            ActivityCompat.requestPermissions(Html37447.this, permissionsList, GEOLOCATION_PERMISSION_REQUEST);
			                            break;
		                            }
		                        }
		            		}
	            		};
		                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		                	
		            		@Override
	                        public void onCancel(DialogInterface dialog) {
         	                    geoCallback.invoke(geoOrigin, false, false);
		            		}
	            		};
	            		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37447.this);
			            builder.setMessage(message)
			                   .setPositiveButton( android.R.string.ok, handler)
			                   .setNegativeButton( android.R.string.cancel, handler)
			                   .setOnCancelListener(cancelListener).create().show();
	            	}
	            	else {
		            	// No rationale is needed, so the system prompt is shown straight away, and
		            	// onRequestPermissionsResult receives the answer.
		            	ActivityCompat.requestPermissions(Html37447.this, permissionsList, GEOLOCATION_PERMISSION_REQUEST);
	            	}
	            }
            }
            else {
                callback.invoke(origin, false, false);
            }
	    }
    }
}
