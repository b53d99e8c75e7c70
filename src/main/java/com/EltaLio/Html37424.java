/*
 * Shows bundled HTML pages in a WebView inside a toolbar activity and hands links the WebView
 * should not load itself to other apps through intents. onCreate configures the WebView, attaches
 * ArchiveWebViewClient and ArchiveChromeClient, and loads an asset page named by an intent extra,
 * the saved state, or a default URL string. The WebView client tracks currentUrl and its own
 * lastUrl, replaces a failed main page with about:blank and offers a retry dialog. The chrome
 * client asks for location permission and keeps the WebView callback in pendingGeoCallback until
 * onRequestPermissionsResult answers it. The resumed flag, set in onResume and cleared in onPause,
 * decides whether the retry dialog may appear.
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

public class Html37424 extends AndromoActivity
{
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs, so every use checks it first; expanding its action view
	 * shows loading and collapsing it ends that.
	 */
	MenuItem refreshMenuItem;
	private int pendingId = -1;
	private boolean externalLinks = false;
	/**
	 * True between onPageStarted and onPageFinished, so a menu created mid-load can still show the
	 * loading state.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	/**
	 * Drives five zoom and viewport settings at once in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Both the direct request and the rationale dialog request these two permissions with request
	 * code 1, which onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	
    /**
     * Holds a WebView geolocation prompt that waits for a runtime permission answer; it is cleared
     * only after onRequestPermissionsResult invokes it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
	
	final class ArchiveWebViewClient extends WebViewClient
	{
		/**
		 * The last URL this client routed or allowed; the about:blank branch of handleUrlLoading
		 * reloads or re-dispatches it.
		 */
		String lastUrl = "";

		/**
		 * The lastUrl parameter is the failing URL and shadows the field. Only a failure of the
		 * current main page counts, so a failed image or script on that page does not blank it.
		 */
		private void showConnectionError(final WebView view, String lastUrl)
		{
			if (currentUrl != null && currentUrl.equals(lastUrl))
			{
				view.loadUrl("about:blank");
				// Avoids showing a dialog for an activity that is paused or closing.
				if (resumed && !isFinishing())
				{
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37424.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// currentUrl never holds about:blank, so Retry reloads the failed page
							// rather than the blank one.
							if (currentUrl != null)
								view.loadUrl(currentUrl);
						}
					});
					
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							 dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// Both overloads share handleUrlLoading; true means the app handled the link and the
			// WebView stays put, false lets the WebView load it.
			return handleUrlLoading(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// An empty or null URL is swallowed without navigating.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}
			
			return handleUrlLoading(view, Uri.parse(url));
		}
		
		private boolean handleUrlLoading(WebView view, Uri uri)
		{
			final String scheme = uri.getScheme();
			String urlString = uri.toString();
			
			// Branch order matters: app links first, then fixed schemes, then the externalLinks
			// rule, so with externalLinks true an sms link skips the sms branch and reaches the
			// external one.
			if (UriUtils.isAppLink(uri))
			{
				if (!IntentLauncher.launchUri(Html37424.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				
				lastUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme))
			{
				launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (externalLinks == false && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				launchExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (externalLinks)
			{
				// Kept outside the try so the catch can tell whether conversion to an external URI
				// had already succeeded.
				Uri browserUri = null;
				String browserUrl = null;
				try 
				{
					// Web URIs still load inside the WebView even in external-link mode.
					if (UriUtils.isWebUri(uri))
					{
						lastUrl = urlString;
						return false;
					}
					
					browserUri = IntentFactory.toExternalUri(uri);
					browserUrl = browserUri.toString();
					try 
					{
						IntentLauncher.openUrl(view.getContext(), browserUrl);
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = browserUrl;
					return true;
				}
				catch (Exception e)
				{
					// A web URI, a converted URI and an unconverted URI each get their own toast;
					// only the converted case records browserUrl.
					if (UriUtils.isWebUri(uri))
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					else if (browserUri != null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(browserUri)), Toast.LENGTH_SHORT).show();
						lastUrl = browserUrl;
						return true;
					}
					else
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				
				lastUrl = urlString;
				return true;
			}
			else if ("file:///android_asset/webkit/".equals(urlString))
			{
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(urlString))
			{
				// Go back to the URL that led here, dispatching special schemes again
				Uri lastUri = Uri.parse(lastUrl);
				boolean isSpecialUri = false;
				if (lastUri != null)
				{
					String lastUriScheme = lastUri.getScheme();
					// These are the schemes the branches above dispatch, so re-entering
					// handleUrlLoading sends them to their app again instead of loading them in
					// the WebView.
					if ("andromo".equals(lastUriScheme) || "tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme) || "geo".equals(lastUriScheme) || "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme) || "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme))
						isSpecialUri = true;
				}
				
				if (!isSpecialUri)
				{
					view.loadUrl(lastUrl);
				}
				else
					handleUrlLoading(view, lastUri);
				
				return true;
			}
			else
			{
				lastUrl = urlString;
				return false;
			}
		}

		private boolean launchIntent(String action, Uri uri, int errorMessage)
		{
			// Recorded before launching, so lastUrl names the intent even when no app can handle
			// it.
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			}
			catch (Exception e)
			{
				// Zero suppresses the toast.
				if (errorMessage != 0)
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				return false;
			}
			
			return true;
		}
		
		private boolean launchExternalIntent(Uri uri, String scheme)
		{
			lastUrl = uri.toString();
			
			try
			{
				// The scheme is passed along with the URI, here sms or smsto.
				Intent i = IntentLauncher.createIntent(uri, scheme);
				startActivity(i);
				return true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// Returning true tells the system the app dealt with the crash, which stops the
			// process from being killed. The dead WebView must not be used again, so the field is
			// set to null. Later callers check it for null.
			if (webView != null)
			{
				((ViewGroup) webView.getParent()).removeView(webView);
				webView.destroy();
				webView = null;
			}

			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Ends the loading state, collapses the refresh item and flushes cookies so they
			// survive a restart.
			loading = false;
			if (refreshMenuItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Skipping about:blank keeps currentUrl on the last real page, which refresh and Retry
			// depend on.
			if (!url.equals("about:blank"))
				currentUrl = url;
			loading = true;
			setRefreshLoading();
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			error.getErrorCode();
			showConnectionError(view, request.getUrl().toString());
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Both error callbacks go through showConnectionError, whatever the error code.
			showConnectionError(view, failingUrl);
		}
	}

	final class ArchiveChromeClient extends WebChromeClient
	{

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size; for example an estimate of 5 MB raises the quota to
			// 10 MB.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            // When geolocation is off, every prompt is refused at once.
            if (geolocationEnabled)
            {
	            if (android.support.v4.content.ContextCompat.checkSelfPermission(Html37424.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
	            		android.support.v4.content.ContextCompat.checkSelfPermission(Html37424.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
	                callback.invoke(origin, true, false);
	            else
	            {
	            	pendingGeoCallback = callback;
	            	pendingGeoOrigin = origin;
	            	// With no rationale needed the system dialog is requested directly; otherwise
	            	// an explanation dialog comes first and requests only on OK.
	            	if (!ActivityCompat.shouldShowRequestPermissionRationale(Html37424.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html37424.this, Manifest.permission.ACCESS_COARSE_LOCATION))
	            		ActivityCompat.requestPermissions(Html37424.this, locationPermissions, 1);
	            	else
	            	{
		            	String reason = getString(R.string.location_permission_request);
		            	DialogInterface.OnClickListener dialogHandler = new DialogInterface.OnClickListener()
		            	{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html37424.this, locationPermissions, 1);
										break;
										
									case DialogInterface.BUTTON_NEGATIVE:
										// Refusing here answers the WebView even though no
										// permission request was made.
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									default:
										break;
								}
							}
		            	};
		            	
		            	DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
		            	{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// Dismissing the dialog with back or an outside tap refuses the
								// same way as Cancel.
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
		            	};
		            	
		            	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37424.this);
		            	builder.setMessage(reason);
		            	builder.setPositiveButton( android.R.string.ok, dialogHandler);
		            	builder.setNegativeButton( android.R.string.cancel, dialogHandler);
		            	builder.setOnCancelListener(cancelHandler);
		            	builder.create().show();
	            	}
	            }
            }
            else
                callback.invoke(origin, false, false);
        }		
	}

	private String currentUrl;
	private boolean resumed;
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// -1 means no theme has been resolved yet.
		if (themeId == -1)
			themeId = ThemeResolver.resolve(this);

		setToolbarTitle(R.string.Html37424_activity_title);
		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ArchiveChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new ArchiveWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Databases are stored in the app's private databases directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are offered to an app that views the URL with its MIME type; if none exists,
		// the URL is handed to IntentLauncher instead.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try 
				{
					startActivity(intent);
				} 
				catch (ActivityNotFoundException e) 
				{
					IntentLauncher.openUrlOrToast(webView.getContext(), url);
				}
			}
		});
		
		String url = "";
		Intent i = getIntent();
		// getStringExtra gives null when the extra is absent, which the check below treats like an
		// empty string.
		if (i != null)
			url = i.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
		
		if (url == null || url.equals(""))
		{
			// Saved state is restored only when no page was requested, so a requested page always
			// wins after recreation.
			if (savedInstanceState != null)
				webView.restoreState(savedInstanceState);
			else
				webView.loadUrl(getString(R.string.Html37424_webview_content));
		}
		else
		{
			url = "file:///android_asset/Html37424" + url;
			webView.loadUrl(url);
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);
		// The page may have started loading before the menu existed.
		if (loading)
			setRefreshLoading();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back moves through WebView history first, skipping blank error pages and the failed
        // pages they replaced, and only leaves the activity when there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
        {
            // If goBackOverErrorPages returns false, the key falls through to the default
            // handling.
            if (goBackOverErrorPages(webView))
            {
                return true;
            }
        }
        
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.refresh)
		{
			if (webView != null)
			{
				// Loading currentUrl rather than reload() recovers a page replaced by about:blank
				// after an error.
				if (currentUrl != null)
					webView.loadUrl(currentUrl);
				else
					webView.reload();
			}
				
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stops the WebView's work while the activity is hidden; resumed turns false so no retry
		// dialog appears.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only answers a pending prompt from the location request; any other request code goes to
        // the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null)
        {
        	boolean granted = true;
        	// An empty result array counts as a refusal.
        	if (grantResults.length <= 0)
        		granted = false;
        	else
        	{
        		// Every permission must be granted; for example [GRANTED, DENIED] gives false.
        		for (int grant : grantResults)
        			if (grant != PackageManager.PERMISSION_GRANTED)
        			{
        				granted = false;
        				break;
        			}
        	}
        	
        	pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
        	pendingGeoCallback = null;
        	pendingGeoOrigin = null;
        }
        else
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
	@Override
	public void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The WebView state goes into the bundle.
		if (webView != null)
			webView.saveState(outState);
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it; a missing method or a
	 * failing call is ignored, and nothing runs once webView is null after a render crash.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
				WebView.class.getMethod(methodName).invoke(webView);
			}
			catch (NoSuchMethodException e)                  
			{

			}
			catch (IllegalAccessException e) 
			{

			}
			catch (InvocationTargetException e) 
			{

			}
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	/**
	 * Called from onPageStarted and onCreateOptionsMenu, whichever comes last.
	 */
	protected final void setRefreshLoading()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html37424_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Shared by all instances of this activity.
	 */
	private static ParentReachability parentReachability = new ParentReachability();

	@Override
	protected boolean isParentReachable()
	{
		// The "material" argument is passed as a fixed string to the reachability check.
		return parentReachability.isReachable(this, "material");
	}
	
	int themeId = -1;
}
