/*
 * Shows one web page in a WebView, loading it from bundled assets, from saved state or from a
 * string resource, and hands links with non-web schemes to other apps. onCreate configures the
 * WebView and installs two inner clients. PageChromeClient answers database quota and geolocation
 * prompts. PageWebViewClient tracks the current URL and loading state and decides which
 * navigations leave the WebView. The clients share fields with the activity: pageUrl and loading
 * feed the refresh menu item and the error dialog, and geoCallback/geoOrigin carry a pending
 * location prompt to onRequestPermissionsResult under request code 1.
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

public class Html37333 extends AndromoActivity
{
	/**
	 * Set in onCreate and set back to null by onRenderProcessGone, which is why the menu,
	 * lifecycle, save-state and back-key code check it for null first.
	 */
	WebView webView;

	/**
	 * Last URL that onPageStarted reported other than about:blank; refresh reloads it, and load
	 * errors only react when the failing URL equals it.
	 */
	private String pageUrl;

	/**
	 * -1 means not yet resolved; onCreate resolves it once through ThemeResolver.
	 */
	int themeId = -1;
	private int pendingId = -1;
	/**
	 * Stays null until onCreateOptionsMenu inflates the menu, so the expand and collapse calls
	 * check it first.
	 */
	MenuItem refreshItem;

	/**
	 * When true, handleUrl keeps web URIs in the WebView and opens other URIs in outside apps; it
	 * also stops the early sms/smsto branch.
	 */
	private boolean externalLinks = false;
	/**
	 * True from onPageStarted until onPageFinished, so a menu created mid-load can show the
	 * refresh item expanded at once.
	 */
	private boolean loading = false;
	/**
	 * While false, every geolocation prompt is denied at once and the WebView's geolocation
	 * setting is left untouched.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the five zoom and viewport settings in onCreate together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * True between onResume and onPause; the load-error dialog is shown only while it is true.
	 */
	private boolean resumed;

	/**
	 * Geolocation answer waiting on the runtime permission request; onRequestPermissionsResult
	 * invokes it and then clears both fields.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Resolves the theme only if no value was set before onCreate ran.
		if (themeId == -1)
		{
			themeId = com.EltaLio.ThemeResolver.resolve(this);
		}

		setToolbarTitle(R.string.Html37333_activity_title);

		// Creates the sync manager that onPause, onResume and onPageFinished later fetch with
		// getInstance().
		CookieSyncManager.createInstance(this);

		// The view comes from the webview_main layout named in the setContentView() override.
		webView = (WebView)findViewById(R.id.webView1);

		webView.setWebChromeClient(new PageChromeClient());

		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie acceptance exist only from Lollipop on, so
		// they sit behind the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		// The plugin state setting is applied only above Eclair MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// On-screen zoom buttons stay hidden even when pinch zoom is on.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads go to another app as ACTION_VIEW on the URL with its MIME type; if no app
		// accepts that pair, IntentLauncher.openUrlOrToast gets the bare URL.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimetype, long contentLength)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException ex)
				{
					IntentLauncher.openUrlOrToast(webView.getContext(), url);
				}
			}
		});

		String navigation = "";

		Intent intent = getIntent();
		if (intent != null)
		{
			navigation = intent.getStringExtra("com.EltaLio.NAVIGATION_PAGE");
		}

		// A missing extra (null) and an empty one both fall through to the other two cases.
		if (navigation != null && !navigation.equals(""))
		{
			String url = "file:///android_asset/Html37333" + navigation;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null)
		{
			// Restore web view state from bundle.
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Html37333_webview_content));
		}

		// The same ad load runs again from onDelayedAdLoad.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection; does nothing when the
	 * WebView is gone, and swallows a missing method or any exception the method throws. Used for
	 * onPause and onResume.
	 */
	private void invokeWebViewMethod(String name)
	{
		if (webView == null) return;

		try
		{
			Method method = WebView.class.getMethod(name);
			method.invoke(webView);
		}
		catch (NoSuchMethodException ignore)
		{
			// Do nothing
		}
		catch (IllegalAccessException ignore)
		{
			// Do nothing
		}
		catch (InvocationTargetException ignore)
		{
			// Do nothing
		}
	}

	/**
	 * Expands the refresh item's action view as a loading sign; does nothing before the menu
	 * exists.
	 */
	protected final void updateRefreshItem()
	{
		if (refreshItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// Keeps the item for the page callbacks and, if a load is already running, expands it
		// right away.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) updateRefreshItem();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.refresh)
		{
			if (webView != null)
			{
				// Reloads pageUrl rather than the current page because after a load error the
				// WebView shows about:blank, which onPageStarted never stores, so pageUrl still
				// holds the page that failed.
				if (pageUrl != null)
				{
					webView.loadUrl(pageUrl);
				}
				else
				{
					webView.reload();
				}
			}

			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Code 1 is the request code the chrome client uses for location; other results, or a
		// result with no pending prompt, go to the base class.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null)
		{
			boolean allowed = false;
			// Allowed only when the result array is non-empty and every entry is granted, so an
			// empty array counts as denied. Example: {GRANTED, DENIED} gives false.
			if (grantResults.length > 0)
			{
				allowed = true;
				for (int result : grantResults)
				{
					if (result != PackageManager.PERMISSION_GRANTED)
					{
						allowed = false;
						break;
					}
				}
			}
			// Answers with retain false so the WebView does not keep the decision, then clears the
			// pending fields so the same prompt is not answered twice.
			geoCallback.invoke(geoOrigin, allowed, false);
			geoCallback = null;
			geoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The WebView state goes into the bundle.
		if (webView != null) webView.saveState(outState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Pauses the WebView and cookie syncing, and marks the screen as not resumed so error
		// dialogs are held back.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Mirrors onPause: resumes the WebView and cookie syncing and allows error dialogs again.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed only when the WebView has history and goBackOverErrorPages reports that
		// it moved; otherwise the default back handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
		{
			if (goBackOverErrorPages(webView))
			{
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getResources().getString(R.string.Html37333_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "HTML Archive";
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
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

	@Override
	public String[]	getParentClassNamesArray()
	{
		// Parent activity class names come from an array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Both location permissions are always requested together, under request code 1.
	 */
	private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	private static ParentReachability parentChecker = new ParentReachability();

	final class PageChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants double the estimated size, e.g. an estimate of 5 MB raises the quota to 10
			// MB.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				// When both permissions are already granted the origin is allowed at once, without
				// any dialog.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html37333.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&&
						android.support.v4.content.ContextCompat.checkSelfPermission(Html37333.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					callback.invoke(origin, true, false);
				}
				else
				{
					// Stored before any request so the dialog listeners or
					// onRequestPermissionsResult can answer later.
					geoCallback = callback;
					geoOrigin = origin;

					// If the system asks for a rationale, a dialog explains first: OK starts the
					// permission request, while Cancel or dismissing the dialog denies the origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html37333.this, Manifest.permission.ACCESS_FINE_LOCATION)
							||
							ActivityCompat.shouldShowRequestPermissionRationale(Html37333.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						String message = Html37333.this.getString(R.string.location_permission_request);

						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html37333.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						new android.support.v7.app.AlertDialog.Builder(Html37333.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					}
					else
					{
						ActivityCompat.requestPermissions(Html37333.this, locationPermissions, 1);
					}
				}
			}
			else
			{
				// Geolocation is turned off for this screen, so the prompt is denied.
				callback.invoke(origin, false, false);
			}
		}
	}

	final class PageWebViewClient extends WebViewClient
	{
		/**
		 * Reacts only when the failing URL is the main page, so errors on other resources are
		 * ignored. It blanks the view and offers Retry, which reloads pageUrl.
		 */
		private void handleLoadError(final WebView view, String failingUrl)
		{
			if (pageUrl != null && pageUrl.equals(failingUrl))
			{
				view.loadUrl("about:blank");

				// The dialog is built only while the activity is resumed and not finishing.
				if (resumed && !isFinishing())
				{
					android.support.v7.app.AlertDialog.Builder dlg = new android.support.v7.app.AlertDialog.Builder(Html37333.this);
					dlg.setTitle("No Internet connection");
					dlg.setMessage("Please check your connection and try again.");

					dlg.setPositiveButton("Retry", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							if (pageUrl != null)
							{
								view.loadUrl(pageUrl);
							}
						}
					});

					dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});

					dlg.create().show();
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Ends the loading state, collapses the refresh item and pushes cookies to storage.
			loading = false;
			if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// about:blank is skipped so that after an error pageUrl still holds the real page for
			// Retry and refresh.
			if (!url.equals("about:blank"))
			{
				pageUrl = url;
			}

			loading = true;
			updateRefreshItem();
		}

		/**
		 * Both error callbacks, this one and the API N form below, pass just the failing URL to
		 * handleLoadError.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest webResourceRequest, WebResourceError webResourceError)
		{
			int errorCode = webResourceError.getErrorCode();
			handleLoadError(view, webResourceRequest.getUrl().toString());
		}

		/**
		 * Detaches and destroys the dead WebView and clears the field; returning true reports the
		 * loss as handled so the app process is not ended.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
		{
			// Web view failed to render. Release web view.
			if (webView != null)
			{
				((ViewGroup) webView.getParent()).removeView(webView);
				webView.destroy();
				webView = null;
			}

			return true;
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

		/**
		 * Last URL handleUrl dealt with; an about:blank navigation replays it.
		 */
		private String lastUrl = "";

		/**
		 * Records the URL, starts an activity for the action, and on any failure shows the given
		 * message unless the id is 0. Returns whether it started, though handleUrl ignores the
		 * result.
		 */
		private boolean launchIntent(String action, Uri uri, int notFoundResourceId)
		{
			String url = uri.toString();

			lastUrl = url;

			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception ex)
			{
				if (notFoundResourceId != 0) Toast.makeText(getApplicationContext(), notFoundResourceId, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Like launchIntent, but IntentLauncher builds the intent from the URI and scheme, and
		 * failure always shows the generic no-app message.
		 */
		private boolean launchUri(Uri uri, String scheme)
		{
			lastUrl = uri.toString();

			try
			{
				Intent intent = IntentLauncher.createIntent(uri, scheme);

				startActivity(intent);
				return true;
			}
			catch (Exception ex)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the WebView must not load the URI and false when it may. App links are
		 * checked first, then tel, sms/smsto (only with externalLinks off), mailto, geo, market
		 * and vnd.youtube. Each of these returns true even if nothing could be launched.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriUtils.isAppLink(uri))
			{
				if (!IntentLauncher.launchUri(Html37333.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();

				return true;
			}

			if ("tel".equals(scheme))
			{
				launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			// With externalLinks on, sms links skip this branch and are handled by the
			// external-link block below.
			if (!Html37333.this.externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				launchUri(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri,5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri,5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			String errorUriString = null;
			Uri targetUri = null;

			// Web URIs stay in the WebView. Any other URI is converted with toExternalUri and
			// opened outside; a missing app only shows a message.
			if (Html37333.this.externalLinks)
			{
				try
				{
					if (UriUtils.isWebUri(uri))
					{
						lastUrl = url;
						return false;
					}

					targetUri = IntentFactory.toExternalUri(uri);
					errorUriString = targetUri.toString();
					try
					{
						IntentLauncher.openUrl(view.getContext(), errorUriString);
					}
					catch (ActivityNotFoundException ignore)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = errorUriString;
					return true;
				}
				catch (Exception ex)
				{
					// The message depends on how far the conversion got; every branch returns true
					// so the WebView never loads the URI.
					if (UriUtils.isWebUri(uri))
					{
						String errorUrlName = UriUtils.getDisplayUrl(uri);
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(errorUrlName)), Toast.LENGTH_SHORT).show();
					}
					else if (targetUri != null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(targetUri)), Toast.LENGTH_SHORT).show();
						lastUrl = errorUriString;
						return true;
					}
					else
					{
						String errorUrlName = UriUtils.getDisplayUrl(uri);
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, errorUrlName), Toast.LENGTH_SHORT).show();
					}

					lastUrl = url;

					return true;
				}
 			}

			final String webviewBlankUrl = "file:///android_asset/webkit/";
			// This asset base URL always loads in the WebView.
			if (webviewBlankUrl.equals(url)) return false;

			// Replays lastUrl: if its scheme is one handleUrl intercepts, it is handled again,
			// otherwise it is loaded in the WebView. Example: lastUrl "tel:123" opens the dialer
			// again instead of showing a blank page.
			if ("about:blank".equalsIgnoreCase(url))
			{
				Uri last = Uri.parse(lastUrl);

				if (last != null)
				{
					String lastScheme = last.getScheme();
					boolean isAppLink = ("andromo".equals(lastScheme));
					boolean handledScheme = isAppLink || ("tel".equals(lastScheme));
					handledScheme = handledScheme || ("mailto".equals(lastScheme));
					handledScheme = handledScheme || ("geo".equals(lastScheme));
					handledScheme = handledScheme || ("market".equals(lastScheme));
					handledScheme = handledScheme || ("vnd.youtube".equals(lastScheme));
					handledScheme = handledScheme || ("sms".equals(lastScheme));
					handledScheme = handledScheme || ("smsto".equals(lastScheme));
					if (handledScheme)
					{
						handleUrl(view, last);
					}
					else
					{
						view.loadUrl(lastUrl);
					}
				}
				else
				{
					view.loadUrl(lastUrl);
				}

				return true;
			}

			// Any other URL is recorded and left to the WebView to load.
			lastUrl = url;

			return false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url)
		{
			// A null or empty URL is blocked and recorded as the last URL.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// The API N overload sends the request's Uri through the same handleUrl logic.
			return handleUrl(view, request.getUrl());
		}
	}
}
