/*
 * Shows one screen around a WebView that has JavaScript, DOM storage, databases, cookies and zoom
 * set up, and loads one of three things: a bundled asset page named by an intent extra, saved
 * state, or a default URL from resources. Each navigation goes through WebPageClient.handleUrl,
 * which hands dial, SMS, mail, map, store, video and app-link URIs to other apps and lets ordinary
 * pages load in place. ChromeClient answers geolocation prompts by checking or requesting runtime
 * location permission. Both inner clients share the activity's fields: currentUrl and pageLoading
 * drive the refresh item, resumed gates the error dialog, and geoCallback with geoOrigin carries a
 * pending prompt until onRequestPermissionsResult answers it.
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
 * Most of this activity's behaviour comes from the base-class hooks overridden below; onCreate
 * sets up the WebView and the fields it shares with the two inner clients.
 */
public class Html37401 extends AndromoActivity
{
	/**
	 * Null until onCreate assigns it, and null again after onRenderProcessGone destroys it, so the
	 * methods that use it later check for null first.
	 */
	WebView webView;
	/**
	 * Holds the last URL whose load started, other than about:blank; refresh, retry and load-error
	 * matching all rely on it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the connection error dialog is shown only while this
	 * holds.
	 */
	private boolean resumed;

	/**
	 * The value -1 means the theme is not resolved yet; onCreate fills it once.
	 */
	int themeId = -1;
	private int pendingCode = -1;

	/**
	 * When true, handleUrl lets web URIs load in place and opens every other unmatched scheme
	 * outside the app; when false, sms links go through launchIntent instead.
	 */
	private boolean externalMode = false;
	MenuItem refreshItem;
	/**
	 * Set when a page starts and cleared when it finishes, so a menu that is built during a load
	 * can start the refresh animation straight away.
	 */
	private boolean pageLoading = false;

	/**
	 * onCreate reads this to enable WebView geolocation, and ChromeClient reads it to decide
	 * whether any prompt may be granted at all.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * onCreate applies this one flag to built-in zoom, zoom support, overview mode and the wide
	 * viewport together.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Stores a WebView geolocation answer that is still owed while a permission request or
	 * rationale dialog is open; onRequestPermissionsResult invokes it and then clears this field
	 * and geoOrigin.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Both location permissions are requested together under request code 1, the code that
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions =
	{
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * This field is static, so all instances share one helper; isParentReachable queries it with
	 * the string "material".
	 */
	private static AndromoActivity.ParentReachability navHelper = new AndromoActivity.ParentReachability();

	/**
	 * Calls a public no-argument WebView method by name through reflection, so a method the
	 * running platform lacks is simply skipped. Any reflection failure is swallowed, including an
	 * exception thrown by the method itself.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView == null)
			return;

		try
		{
			Method method = WebView.class.getMethod(methodName);
			method.invoke(webView);
		}
		catch (NoSuchMethodException e) {}
		catch (IllegalAccessException e) {}
		catch (InvocationTargetException e) {}
	}

	/**
	 * Expands the refresh item's action view to act as a loading indicator; it does nothing until
	 * onCreateOptionsMenu has stored the item.
	 */
	protected final void startRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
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

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return navHelper.isReachable(this, "material");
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

		// Resolves the theme only while the field still holds its initial -1.
		if (themeId == -1)
			themeId = ThemeResolver.resolve(this);

		setToolbarTitle(R.string.Html37401_activity_title);

		// The sync manager must exist before onResume, onPause and onPageFinished call getInstance
		// on it.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		// The clients and settings are installed before any load starts, so the first page already
		// uses them.
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new WebPageClient());

		// Setting up WebView options

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database files are kept under the app's own data directory, whose path is built from the
		// package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// The mixed-content mode and the third-party cookie setting are applied only from Lollipop
		// (API 21) onward.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Hand downloads to an app that can view them

		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				// A download is offered to any app that can view the URL with its MIME type; if
				// none exists, IntentLauncher tries to open the URL or shows a toast.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);

				try
				{
					startActivity(i);
				}
				catch (ActivityNotFoundException e)
				{
					IntentLauncher.openUrlOrToast(webView.getContext(), url);
				}
			}
		});

		// Loading URL

		String navPage = "";

		Intent startIntent = getIntent();
		if (startIntent != null)
			navPage = startIntent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");

		if (navPage != null && !navPage.equals(""))
		{
			String url = "file:///android_asset/Html37401" + navPage;

			webView.loadUrl(url);
		}
		else if (savedInstanceState != null)
		{
			// restoreState restores the history that onSaveInstanceState wrote into this bundle.
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Html37401_webview_content));
		}

		// The content ad loads after the page load has started; onDelayedAdLoad repeats the same
		// call later.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// The item is kept so that the page callbacks can expand and collapse its action view.
		refreshItem = menu.findItem(R.id.refresh);

		// If a page is already loading when the menu is built, the indicator starts here, because
		// onPageStarted ran before the item existed.
		if (pageLoading)
			startRefreshAnimation();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
				if (webView != null)
				{
					// Refresh loads the last started URL rather than the current history entry, so
					// after an error has swapped in about:blank it fetches the failed page again.
					// With no such URL it falls back to reload().
					if (currentUrl != null)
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
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		boolean granted = false;

		// Only a result for request code 1 that has a pending prompt is handled here; any other
		// result goes to the base class.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null)
		{
			// granted ends true only if the array is non-empty and every entry is granted. For
			// example, {GRANTED, DENIED} breaks at the second entry with false, and an empty array
			// leaves it false.
			if (grantResults.length > 0)
			{
				for (int result : grantResults)
				{
					if (result != PackageManager.PERMISSION_GRANTED)
					{
						granted = false;
						break;
					}

					granted = true;
				}
			}

			// The last argument, false, asks WebView not to retain the decision, so the origin is
			// asked again next time.
			geoCallback.invoke(geoOrigin, granted, false);

			// Clearing both fields stops a later result from answering this same prompt a second
			// time.
			geoCallback = null;
			geoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// onResume and onPause reach the WebView through reflection, so the call is skipped if the
		// WebView is gone or the method is missing.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// saveState writes the WebView history into the same bundle that onCreate later hands to
		// restoreState.
		super.onSaveInstanceState(outState);
		// The WebView state is saved into the bundle.
		if (webView != null)
			webView.saveState(outState);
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
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first walks the WebView history through goBackOverErrorPages. The base handling
		// runs only when there is no history or that call returns false, and it may close the
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (webView != null && webView.canGoBack())
			{
				if (goBackOverErrorPages(webView))
				{
					return true;
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html37401_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Answers requests from page content for storage quota and for geolocation.
	 */
	final class ChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Each quota request is granted twice the page's estimated size; for example, an
			// estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				// If both location permissions are already granted, the origin is allowed at once;
				// otherwise the callback and origin wait in fields until the user answers.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html37401.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Html37401.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					callback.invoke(origin, true, false);
				}
				else
				{
					geoCallback = callback;
					geoOrigin = origin;

					// When the system says a rationale is due for either permission, a dialog
					// explains it first. OK starts the permission request, while Cancel or
					// dismissing the dialog denies the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html37401.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html37401.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						String rationaleMessage = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener rationaleListener = new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html37401.this, locationPermissions, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37401.this);
						builder.setMessage(rationaleMessage);
						builder.setPositiveButton(android.R.string.ok, rationaleListener);
						builder.setNegativeButton(android.R.string.cancel, rationaleListener);
						builder.setOnCancelListener(cancelListener);
						android.support.v7.app.AlertDialog d = builder.create();
						d.show();
					}
					else
					{
						// Without a rationale, the request goes straight to the system dialog, and
						// onRequestPermissionsResult receives the answer.
						ActivityCompat.requestPermissions(Html37401.this, locationPermissions, 1);
					}
				}
			}
			else
			{
				// With geolocation disabled, every origin is denied without asking the user.
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Tracks navigation for the activity and decides which URLs the WebView loads itself and which
	 * go to other apps.
	 */
	final class WebPageClient extends WebViewClient
	{
		/**
		 * Holds the last URL handled or dispatched, starting empty; the about:blank branch of
		 * handleUrl replays it.
		 */
		String lastUrl = "";

		private void handleLoadError(final WebView view, String failedUrl)
		{
			// Only an error for the page the user navigated to is acted on, so failed subresources
			// with other URLs are ignored. That page is then replaced with about:blank.
			if (currentUrl != null && currentUrl.equals(failedUrl))
			{
				view.loadUrl("about:blank");

				// The dialog is built only while the activity is resumed and not finishing, so it
				// never appears over a paused or closing screen.
				if (resumed && !isFinishing())
				{
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html37401.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Retry loads currentUrl again; onPageStarted never stores about:blank
							// there, so it still holds the failed page.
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

		private boolean launchIntent(Uri uri, String scheme)
		{

			// lastUrl is recorded even if the start fails; any exception from building or starting
			// the intent turns into a toast and a false result.
			lastUrl = uri.toString();

			try
			{
				Intent intent = IntentLauncher.createIntent(uri, scheme);

				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		private boolean startIntentOrToast(String action, Uri uri, int errorTextResId)
		{
			lastUrl = uri.toString();

			try
			{
				Intent intent = new Intent(action, uri);

				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				// Passing 0 as errorTextResId suppresses the toast; the caller still gets false.
				if (errorTextResId != 0)
					Toast.makeText(getApplicationContext(), errorTextResId, Toast.LENGTH_SHORT).show();

				return false;
			}
		}

		/**
		 * Returns true when the URI was consumed here, either dispatched or replayed, and false to
		 * let the WebView load it. The checks run in order, so an app link beats every scheme
		 * test, and tel, mailto, geo, market and vnd.youtube are dispatched even in external mode.
		 */
		private boolean handleUrl(final WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String urlAsString = uri.toString();

			if (UriUtils.isAppLink(uri))
			{
				if (!IntentLauncher.launchUri(Html37401.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();

				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme))
			{
				startIntentOrToast(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			// sms and smsto links are handled here only outside external mode; in external mode
			// they reach the block below.
			if (!externalMode && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				launchIntent(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme))
			{
				startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme))
			{
				startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme))
			{
				startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme))
			{
				startIntentOrToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// In external mode, web URIs load in the WebView and every other URI is converted by
			// IntentFactory.toExternalUri and opened outside. A missing handler shows a toast, but
			// the URI still counts as handled.
			if (externalMode)
			{
				Uri fallbackUri = null;

				try
				{
					if (UriUtils.isWebUri(uri))
					{
						lastUrl = urlAsString;
						return false;
					}

					fallbackUri = IntentFactory.toExternalUri(uri);
					urlAsString = fallbackUri.toString();

					try
					{
						IntentLauncher.openUrl(view.getContext(), urlAsString);
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = urlAsString;
					return true;
				}
				catch (Exception stringEx)
				{
				}

				// Reached only when a step in the try block above threw. A toast names the best
				// URI available, and the URL is still treated as handled.
				if (UriUtils.isWebUri(uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					lastUrl = urlAsString;
					return true;
				}
				else if (fallbackUri != null)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(fallbackUri)), Toast.LENGTH_SHORT).show();
					lastUrl = urlAsString;
					return true;
				}
				else
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = urlAsString;
					return true;
				}
			}

			// This exact asset URL is always left to the WebView to load.
			if ("file:///android_asset/webkit/".equals(urlAsString))
				return false;

			// A blank page: re-dispatch the last URL if it used an external scheme, otherwise reload it
			if ("about:blank".equalsIgnoreCase(urlAsString))
			{
				// For example, if lastUrl is "tel:123", it is parsed and passed back through
				// handleUrl so the dialer opens again, whereas an http lastUrl is simply loaded
				// again.
				boolean processedLastUrl = false;
				Uri lastUri = Uri.parse(lastUrl);

				if (lastUri != null)
				{
					String lastUrlScheme = lastUri.getScheme();

					if ("andromo".equals(lastUrlScheme) || "tel".equals(lastUrlScheme) || "mailto".equals(lastUrlScheme) || "geo".equals(lastUrlScheme) || "market".equals(lastUrlScheme) || "vnd.youtube".equals(lastUrlScheme) || "sms".equals(lastUrlScheme) || "smsto".equals(lastUrlScheme))
						processedLastUrl = true;
				}

				if (processedLastUrl)
					handleUrl(view, lastUri);
				else
					view.loadUrl(lastUrl);

				return true;
			}

			// Every other URI loads normally in the WebView and becomes the URL to replay.
			lastUrl = urlAsString;
			return false;
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Stops the loading indicator and flushes cookies to storage once the page has
			// finished.
			pageLoading = false;

			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// about:blank is excluded so the blank page swapped in after an error never replaces
			// the URL that failed.
			if (!url.equals("about:blank"))
				currentUrl = url;

			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Both error callbacks pass the failing URL, as a string, to handleLoadError.
			handleLoadError(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			int errorCode = error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// After the render process dies, the WebView cannot be used again. It is destroyed and
			// the field set to null, and returning true keeps the app running.
			if (webView != null)
			{
				((ViewGroup) webView.getParent()).removeView(webView);
				webView.destroy();
				webView = null;
			}

			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is reported as handled, so nothing loads, and it is stored as
			// lastUrl; the request-based overload above passes every URI straight to handleUrl.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}
	}
}
