/*
 * An Android activity that hosts a WebView showing bundled HTML pages and sends links with special
 * schemes to other apps. onCreate configures the WebView, attaches HtmlWebViewClient and
 * HtmlChromeClient, and picks the start page from an intent extra, saved state or a string
 * resource. The WebView client decides for each navigation whether to load in place or launch an
 * intent, and records the page URL that refresh and retry reuse. The chrome client answers
 * geolocation prompts, keeping the callback in fields until onRequestPermissionsResult completes
 * it. onPause and onResume pause the WebView and cookie sync and set the resumed flag that gates
 * the retry dialog.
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

public class Html37396 extends AndromoActivity
{
	/**
	 * Both permissions are requested together under request code 1, and onRequestPermissionsResult
	 * grants geolocation only when every returned result is granted.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	WebView webView;

	MenuItem refreshItem;

	/**
	 * -1 means the theme is not resolved yet, and onCreate then fills it from ThemeResolver.
	 */
	int themeId = -1;

	private int requestCode = -1;
	/**
	 * Last URL whose load started, excluding about:blank; refresh and the retry dialog reload it,
	 * and showRetryDialog compares failing URLs against it.
	 */
	private String currentUrl;
	/**
	 * While false, sms and smsto links go through launchUriWithScheme and the generic
	 * external-scheme branch of handleUriLoad is skipped; while true, sms links fall through to
	 * that branch.
	 */
	private boolean customSchemeHandling = false;
	/**
	 * True from onPageStarted until onPageFinished, so onCreateOptionsMenu can restart the refresh
	 * animation if the menu is built during a load.
	 */
	private boolean pageLoading = false;
	/**
	 * True between onResume and onPause; showRetryDialog shows its dialog only while this is set.
	 */
	private boolean resumed;

	/**
	 * @param reflectedMethodName name of a no-argument WebView method, e.g. onPause or onResume
	 */
	private void invokeWebViewMethod(String reflectedMethodName)
	{
		// The public no-argument WebView method is looked up by name and invoked; lookup, access
		// and invocation failures are swallowed, so the call then does nothing, as it does when
		// webView is null after a render crash.
		if (webView != null)
		{
			try
			{
				Method method = WebView.class.getMethod(reflectedMethodName);
				method.invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
				// prevent fc on non existent api
			}
			catch (IllegalAccessException e)
			{
				// prevent fc on non existent api
			}
			catch (InvocationTargetException e)
			{
				// prevent fc on non existent api
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html37396_activity_title);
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
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * While false, onCreate leaves geolocation off in the settings and the chrome client denies
	 * every prompt.
	 */
	private boolean geolocationEnabled = false;

	/**
	 * One switch for built-in zoom, zoom support, overview mode and wide viewport, all applied in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * The pending geolocation prompt, held while a rationale dialog or the system permission
	 * request is open, and cleared once onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	final private class HtmlWebViewClient extends WebViewClient
	{
		// Last URL handled here, reloaded when an about:blank navigation is requested
		String lastLoadedUrl = "";

		/**
		 * The URI is recorded before launching so that a following about:blank navigation can be
		 * recognised as coming from this launch; if starting the activity throws, a toast appears
		 * unless the resource id is 0, and false is returned.
		 */
		private boolean launchIntentWithFallback(String action, Uri data, int failMessageResourceId)
		{
			lastLoadedUrl = data.toString();
			try
			{
				final Intent intent = new Intent(action, data);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				if (failMessageResourceId != 0)
				{
					Toast.makeText(getApplicationContext(), failMessageResourceId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Starts an activity for the uri with the given scheme, showing a toast when none is found.
		 */
		private void launchUriWithScheme(final Uri uri, final String scheme)
		{
			// Records the URI before launching, for the same about:blank check as
			// launchIntentWithFallback.
			lastLoadedUrl = uri.toString();
			try
			{
				final Intent i = IntentLauncher.createIntent(uri, scheme);
				startActivity(i);
			}
			catch (final Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * @return true if the load was handled here and the WebView should not load it itself.
		 */
		private boolean handleUriLoad(WebView view, Uri uri)
		{
			// Checks run in a fixed order: app links, then the tel, sms, mailto, geo, market and
			// youtube schemes, then the generic custom-scheme branch, then the asset and
			// about:blank cases, and finally a plain load. Because tel is tested before the custom
			// branch, a tel link always opens the dialer. For example, a mailto link is opened
			// with ACTION_VIEW, a toast reports when no email client exists, and true keeps the
			// WebView from loading it.
			final String scheme = uri.getScheme();
			final String url = uri.toString();

			// App links are handed to IntentLauncher; on failure a toast shows the display URL,
			// and either way the WebView does not load them.
			if (UriUtils.isAppLink(uri))
			{
				if (!IntentLauncher.launchUri(Html37396.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
							UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastLoadedUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme))
			{
				// The number URI from UriUtils opens with ACTION_DIAL, which puts it in the dialer
				// for the user to confirm rather than calling.
				final Uri tel = UriUtils.getPhoneNumber(uri);
				launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(tel, 5432), R.string.dialer_not_available);
				return true;
			}

			if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				launchUriWithScheme(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			if (customSchemeHandling)
			{
				Uri uriToOpen = null;
				String uriToOpenString = null;
				try
				{
					// Inside the custom branch, web URIs are still loaded by the WebView itself.
					if (UriUtils.isWebUri(uri))
					{
						lastLoadedUrl = url;
						return false;
					}

					// Other schemes are converted and opened externally; a missing handler gives a
					// toast, but the load still counts as handled.
					uriToOpen = IntentFactory.toExternalUri(uri);
					uriToOpenString = uriToOpen.toString();
					try
					{
						IntentLauncher.openUrl(view.getContext(), uriToOpenString);
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastLoadedUrl = uriToOpenString;
					return true;
				}
				catch (Exception e)
				{
					//ignore
				}

				// Reached only when conversion or opening threw: web URIs get a formatted display
				// URL, a URI that converted but failed to open is reported and recorded by its
				// converted form, and anything else is reported by its own display URL.
				String errorMessage;
				if (UriUtils.isWebUri(uri))
				{
					errorMessage = getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri)));
				}
				else if (uriToOpen != null)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
							UriUtils.getDisplayUrl(uriToOpen)), Toast.LENGTH_SHORT).show();
					lastLoadedUrl = uriToOpenString;
					return true;
				}
				else
				{
					errorMessage = getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri));
				}
				Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				lastLoadedUrl = url;
				return true;
			}

			// The WebView loads the webkit asset directory itself, without it being recorded as
			// lastLoadedUrl.
			if ("file:///android_asset/webkit/".equals(url))
			{
				return false;
			}

			// An about:blank request following an externally handled scheme relaunches that URI;
			// otherwise the last recorded URL is loaded again. Both paths return true, so the
			// blank page never replaces the content here.
			if ("about:blank".equalsIgnoreCase(url))
			{
				final Uri lastLoadUri = Uri.parse(lastLoadedUrl);
				final boolean shouldOpenUri;
				if (lastLoadUri != null)
				{
					final String lastLoadScheme = lastLoadUri.getScheme();
					shouldOpenUri = "andromo".equals(lastLoadScheme) || "tel".equals(lastLoadScheme)
							|| "mailto".equals(lastLoadScheme) || "geo".equals(lastLoadScheme)
							|| "market".equals(lastLoadScheme) || "vnd.youtube".equals(lastLoadScheme)
							|| "sms".equals(lastLoadScheme) || "smsto".equals(lastLoadScheme);
				}
				else
				{
					shouldOpenUri = false;
				}
				if (shouldOpenUri)
				{
					// prevent the about:blank navigation request if it's triggered by our app
					handleUriLoad(view, lastLoadUri);
				}
				else
				{
					view.loadUrl(lastLoadedUrl);
				}
				return true;
			}

			// Every other URL is recorded and left to the WebView to load.
			lastLoadedUrl = url;
			return false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlToLoad)
		{
			// Null or empty URLs are swallowed as handled and recorded as the last loaded URL.
			if (urlToLoad == null || "".equals(urlToLoad))
			{
				lastLoadedUrl = urlToLoad;
				return true;
			}
			Uri uriToLoad = Uri.parse(urlToLoad);
			return handleUriLoad(view, uriToLoad);
		}

		/**
		 * API 24 and later variant; passes the request URL to the same handleUriLoad logic.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUriLoad(view, request.getUrl());
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Pre-API 23 error callback; both error variants end in showRetryDialog with the
			// failing URL.
			showRetryDialog(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			int errorCode = error.getErrorCode();
			showRetryDialog(view, request.getUrl().toString());
		}

		private void showRetryDialog(final WebView view, final String failingUrl)
		{
			// Only a failure of the page tracked in currentUrl reacts, so errors on other requests
			// are ignored. The page is blanked, and the dialog appears only while the activity is
			// resumed and not finishing.
			if (currentUrl != null && currentUrl.equals(failingUrl))
			{
				view.loadUrl("about:blank");

				if (resumed && !isFinishing())
				{
					final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37396.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface dialog, int which)
						{
							if (currentUrl != null)
							{
								// currentUrl is read at click time, and about:blank never
								// overwrites it, so Retry reloads the page that failed.
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						public final void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon)
		{
			// Skipping about:blank keeps the blanking done by showRetryDialog from replacing the
			// page that refresh and Retry should reload.
			if (!url.equals("about:blank"))
			{
				currentUrl = url;
			}
			// Marks the load as running and expands the refresh action view; onPageFinished clears
			// the flag and collapses it.
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			pageLoading = false;
			if (refreshItem != null)
			{
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Flushes cookies after each page, using the CookieSyncManager instance created in
			// onCreate.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}


		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// The crashed WebView is detached, destroyed and nulled, and returning true reports
			// the crash as handled so the app process keeps running. Later null checks on webView
			// skip the missing view.
			if (webView != null)
			{
				((ViewGroup) webView.getParent()).removeView(webView);
				webView.destroy();
				webView = null;
			}
			return true;
		}
	}

	final private class HtmlChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(
				String url, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size, for example 10 MB for an estimate of 5 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				// The system request starts if either location permission is missing; with both
				// granted, the prompt is answered at once.
				if (android.support.v4.content.ContextCompat
						.checkSelfPermission(Html37396.this, Manifest.permission.ACCESS_FINE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED
						|| android.support.v4.content.ContextCompat
						.checkSelfPermission(Html37396.this, Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED)
				{
					geoCallback = callback;
					geoOrigin = origin;

					// With no rationale required the system request starts at once; otherwise a
					// dialog explains first, where OK starts the request and Cancel or dismissing
					// denies the origin.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html37396.this, Manifest.permission.ACCESS_FINE_LOCATION)
							&& !ActivityCompat.shouldShowRequestPermissionRationale(Html37396.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						requestPermissions();
					}
					else
					{
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									requestPermissions();
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}
						};
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37396.this);
						builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialog)
									{
										geoCallback.invoke(geoOrigin, false, false);
									}
								}).create().show();
					}
				}
				else
				{
					// Grants the origin without asking WebView to remember the decision.
					callback.invoke(origin, true, false);
				}
			}
			else
			{
				callback.invoke(origin, false, false);
			}
		}
	}

	private void requestPermissions()
	{
		ActivityCompat.requestPermissions(this, locationPermissions, 1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Other request codes, or a result arriving with no pending prompt, go to the base class.
		if (requestCode != 1 || geoCallback == null || geoOrigin == null)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		boolean result = false;
		// An empty result array, as from an interrupted request, denies; for results of granted
		// and denied the loop also denies.
		if (grantResults.length > 0)
		{
			result = true;
			for (int r : grantResults)
			{
				if (r != PackageManager.PERMISSION_GRANTED)
				{
					result = false;
					break;
				}
			}
		}
		geoCallback.invoke(geoOrigin, result, false);
		// Clearing the pending prompt keeps a later result from answering it a second time.
		geoCallback = null;
		geoOrigin = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (themeId == -1)
		{
			themeId = ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Html37396_activity_title);

		// initialize the webview event listeners
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new HtmlChromeClient());
		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new HtmlWebViewClient());
		// Plugins are enabled only above ECLAIR_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are stored in the app's private databases directory, built from the
		// package name.
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);

		webView.getSettings().setDomStorageEnabled(true);

		// On Lollipop and later, mixed content uses compatibility mode and third-party cookies are
		// accepted for this WebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			WebSettings settings = webView.getSettings();
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);

		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);

		// Zoom gestures stay available while the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// hand downloads over to an app that can view them
		webView.setDownloadListener(new DownloadListener()
		{
			// Downloads open with ACTION_VIEW for their MIME type; when no app matches,
			// IntentLauncher.openUrlOrToast handles the URL instead.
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
		if (i != null)
		{
			url = i.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
		}
		if (url == null || url.equals(""))
		{
			// Without an extra, saved WebView state is restored if present; otherwise the start
			// URL from the string resource loads.
			if (savedInstanceState != null)
			{
				webView.restoreState(savedInstanceState);
			}
			else
			{
				webView.loadUrl(getString(R.string.Html37396_webview_content));
			}
		}
		else
		{
			String dataPrefix = "file:///android_asset/Html37396";

			webView.loadUrl(dataPrefix + url);
		}

		// An ad loads into the content layout here and again in onDelayedAdLoad.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	static private AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// The refresh item is kept so page callbacks can expand and collapse it, and if a load is
		// already running the animation starts now.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
		{
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Does nothing until onCreateOptionsMenu has stored the refresh item.
	 */
	protected final void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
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
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// WebView history goes into the same bundle that onCreate restores when no navigation
		// extra is given.
		if (webView != null)
		{
			webView.saveState(outState);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first tries going back through WebView history; the key is consumed only when
		// goBackOverErrorPages reports that it moved.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			if (goBackOverErrorPages(webView)) {
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
				if (webView != null)
				{
					// Loading currentUrl instead of reloading means a page blanked after an error
					// is fetched again rather than reloading about:blank.
					if (currentUrl != null)
					{
						webView.loadUrl(currentUrl);
					}
					else
					{
						webView.reload();
					}
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Pausing the WebView and stopping cookie sync here, and clearing resumed, keeps the retry
		// dialog from appearing in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The WebView and cookie sync resume, and resumed lets the retry dialog appear again.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
}
