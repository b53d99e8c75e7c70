/*
 * Hosts a WebView that shows bundled HTML assets, a page named by an intent extra, or a restored
 * history, with a content ad beneath it. WebChromeHandler grants database quota and turns web
 * geolocation prompts into runtime permission requests; the pending callback and origin fields
 * carry each request until onRequestPermissionsResult answers it with request code 1.
 * WebPageClient decides for each navigation whether the WebView loads it or an external intent
 * opens it. It tracks the current page in currentUrl and the last handled link in lastUrl, so
 * refresh, the retry dialog and about:blank recovery can replay them. The pageLoading flag and
 * refreshMenuItem keep the refresh animation in step with page callbacks, whichever of page load
 * and menu creation happens first. The lifecycle methods pause and resume the WebView and cookie
 * syncing, and the resumed flag decides whether error dialogs may appear.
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

public class Html37403
		extends AndromoActivity
{
	/**
	 * Both permissions are requested together with request code 1, and the geolocation prompt
	 * checks the same two before asking.
	 */
	private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
	/**
	 * Static, so every instance shares it; only isParentReachable uses it.
	 */
	private static ParentReachability activityUtils = new ParentReachability();

	/**
	 * -1 marks the theme as unresolved, so onCreate resolves it only once per instance.
	 */
	int themeResId = -1;
	WebView webView;
	MenuItem refreshMenuItem;

	private int pageIndex = -1;
	/**
	 * While false, sms and smsto links go through launchExternalIntent, and the catch-all external
	 * branch in handleUrlOverride is never taken, so ordinary links stay in the WebView.
	 */
	private boolean useExternalIntents = false;
	/**
	 * Holds the last page started other than about:blank; refresh, the retry button and
	 * handleLoadError all rely on it naming the real page even after the blank error page loads.
	 */
	private String currentUrl;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu built in the middle of a load
	 * can still start the refresh animation.
	 */
	private boolean pageLoading = false;
	/**
	 * True only between onResume and onPause; handleLoadError shows its dialog only while this is
	 * set.
	 */
	private boolean resumed;
	/**
	 * While false, onCreate leaves WebView geolocation off and every web geolocation prompt is
	 * denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives all four zoom and viewport settings in onCreate together.
	 */
	private boolean zoomEnabled = true;

	// Variables used to remember the last geolocation request
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	/**
	 * Set only when a runtime permission request must be made; onRequestPermissionsResult answers
	 * and clears both fields.
	 */
	private String pendingGeoOrigin = null;

	/**
	 * Finds a public no-argument WebView method by name through reflection and invokes it; lookup,
	 * access and invocation failures are swallowed so lifecycle callbacks always go on, and
	 * nothing happens once webView is null.
	 */
	private void callWebViewMethod( String methodName )
	{
		if( webView != null )
		{
			try
			{
				WebView.class.getMethod( methodName ).invoke( webView );
			}
			catch( NoSuchMethodException ex )
			{
			}
			catch( IllegalAccessException ex )
			{
			}
			catch( InvocationTargetException ex )
			{
			}
		}
	}

	/**
	 * Does nothing until onCreateOptionsMenu has stored the refresh item.
	 */
	protected final void startRefreshAnimation()
	{
		if( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Html37403_activity_title );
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
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Reachability is delegated to the shared helper with the "material" key.
		return activityUtils.isReachable( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Determine which theme we are using
		if( themeResId == -1 )
		{
			themeResId = ThemeResolver.resolve( this );
		}

		setToolbarTitle( R.string.Html37403_activity_title );

		// The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
		// call getInstance on it.
		CookieSyncManager.createInstance( this );
		webView = (WebView) findViewById( R.id.webView1 );
		// The chrome client must be installed for the quota and geolocation callbacks in
		// WebChromeHandler to run.
		webView.setWebChromeClient( new WebChromeHandler() );
		if( geolocationEnabled )
		{
			webView.getSettings().setGeolocationEnabled( true );
		}
		webView.setWebViewClient( new WebPageClient() );
		webView.getSettings().setJavaScriptEnabled( true );
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically( true );
		webView.getSettings().setLightTouchEnabled( true );
		webView.getSettings().setDatabaseEnabled( true );
		// Builds the database path from the package name, giving a directory under the app's
		// private data folder.
		webView.getSettings().setDatabasePath( "/data/data/" + getPackageName() + "/databases/" );
		webView.getSettings().setDomStorageEnabled( true );
		// Mixed content mode and third-party cookie settings exist only from Lollipop, hence the
		// guard.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
		{
			webView.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies( webView, true );
		}
		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 )
		{
			webView.getSettings().setPluginState( WebSettings.PluginState.ON );
		}
		// Built-in zoom is kept while its on-screen buttons are hidden, so pinch zoom works
		// without the overlay controls.
		webView.getSettings().setBuiltInZoomControls( zoomEnabled );
		webView.getSettings().setDisplayZoomControls( false );
		webView.getSettings().setSupportZoom( zoomEnabled );
		webView.getSettings().setLoadWithOverviewMode( zoomEnabled );
		webView.getSettings().setUseWideViewPort( zoomEnabled );

		// Handle downloads
		webView.setDownloadListener( new DownloadListener()
		{
			@Override
			public final void onDownloadStart( String url, String userAgent, String contentDisposition, String mimetype, long contentLength )
			{
				// Try to start an activity that can handle this content type. If there is none, open the URL in the browser.
				Intent downloadHandler = new Intent( Intent.ACTION_VIEW );
				// Pairs the URL with the server's MIME type so an app that handles that type can
				// be chosen.
				downloadHandler.setDataAndType( Uri.parse( url ), mimetype );
				try
				{
					startActivity( downloadHandler );
				}
				catch( ActivityNotFoundException ex )
				{
					// Reached when no installed activity accepts the URL and type pair.
					IntentLauncher.openUrlOrToast( webView.getContext(), url );
				}
			}

		} );


		// Check if we're loading a specific page
		String navigationPage = "";
		Intent intent = getIntent();
		if( intent != null )
		{
			navigationPage = intent.getStringExtra( "com.EltaLio.NAVIGATION_PAGE" );
		}

		// getStringExtra returns null when the extra is absent, hence the null check. The extra
		// wins over saved state, so recreating the activity with the extra still present reloads
		// that page instead of restoring history.
		if( ( navigationPage != null ) && !navigationPage.equals( "" ) )
		{
			// Load the page to navigate to
			String rootUrl = "file:///android_asset/Html37403";
			String url = rootUrl + navigationPage;
			webView.loadUrl( url );
		}
		else if( savedInstanceState != null )
		{
			// Restore the WebView from the saved state
			webView.restoreState( savedInstanceState );
		}
		else
		{
			// Load the default content url
			webView.loadUrl( getString( R.string.Html37403_webview_content ) );
		}

		//================================================
		// Load the content ad
		//================================================
		AdLoader.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ), AdConfig.AdPlacement.CONTENT );

	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.webview_options_menu, menu );
		refreshMenuItem = menu.findItem( R.id.refresh );
		// If onPageStarted ran before the menu existed, its animation call did nothing, so it is
		// started here.
		if( pageLoading )
		{
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public void onDelayedAdLoad()
	{
		// Repeats the content ad load when the base class signals a delayed load.
		super.onDelayedAdLoad();

		// Load the content ad
		AdLoader.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ), AdConfig.AdPlacement.CONTENT );

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		// Only a back press with WebView history to walk is intercepted; if goBackOverErrorPages
		// reports nothing handled, the key falls through to the default handling.
		if( ( keyCode == KeyEvent.KEYCODE_BACK ) && webView != null && webView.canGoBack() )
		{
			if (goBackOverErrorPages(webView))
			{
				return true;
			}
		}

		return super.onKeyDown( keyCode, event );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		int itemId = item.getItemId();
		if( itemId == R.id.refresh )
		{
			if( webView != null )
			{
				// Reload the last started page, or the current one if none was recorded
				if( currentUrl != null )
				{
					webView.loadUrl( currentUrl );
				}
				else
				{
					webView.reload();
				}
			}
			return true;
		}

		return super.onOptionsItemSelected( item );
	}

	@Override
	public void onPause()
	{
		super.onPause();
		callWebViewMethod( "onPause" );
		// Sync stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		// When the request completes, check whether permissions were granted and pass the result to the pending geolocation request
		if( requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null )
		{
			boolean granted = false;
			// An empty result array, as from an interrupted request, counts as denial; any single
			// denial also denies, so [GRANTED, DENIED] gives false.
			if( grantResults.length > 0 )
			{
				granted = true;
				for( int grantResult : grantResults )
				{
					if( grantResult != PackageManager.PERMISSION_GRANTED )
					{
						granted = false;
						break;
					}
				}
			}

			// The last argument false tells the WebView not to remember the decision, so the
			// origin is asked again next time.
			pendingGeoCallback.invoke( pendingGeoOrigin, granted, false );
			// Cleared so a later permission result cannot answer an old request.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		callWebViewMethod( "onResume" );
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		if( webView != null )
		{
			// Saves the WebView history into the same bundle that onCreate hands to restoreState.
			webView.saveState( outState );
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

	@Override
	protected void setContentView()
	{
		// The layout must contain webView1 and contentAdLayout, which onCreate looks up.
		setContentView( R.layout.webview_main );
	}

	/**
	 * Answers WebView storage and geolocation requests for the page.
	 */
	final class WebChromeHandler
	        extends WebChromeClient
	{
		@Override
		public final void onExceededDatabaseQuota( String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater )
		{
			// Request twice the estimated size
			long maxSize = 2 * estimatedSize;
			// For example an estimated size of 5 MB is granted a 10 MB quota.
			quotaUpdater.updateQuota( maxSize );
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt( final String origin, final GeolocationPermissions.Callback callback )
		{
			if( geolocationEnabled )
			{
				// Check if permissions are already granted
				int permissionStatus = android.support.v4.content.ContextCompat.checkSelfPermission( Html37403.this, Manifest.permission.ACCESS_FINE_LOCATION );
				// Geolocation is granted at once only when both fine and coarse location are
				// already held.
				if( ( permissionStatus == PackageManager.PERMISSION_GRANTED ) && ( android.support.v4.content.ContextCompat.checkSelfPermission( Html37403.this, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED ) )
				{
					callback.invoke( origin, true, false );
				}
				else
				{
					// Remember the request
					pendingGeoCallback = callback;
					// Stored first because the answer arrives later, from the dialog handlers or
					// onRequestPermissionsResult.
					pendingGeoOrigin = origin;

					// If a rationale should be shown, show a prompt first. Otherwise, request permission.
					if( ActivityCompat.shouldShowRequestPermissionRationale( Html37403.this, "android.permission.ACCESS_FINE_LOCATION" ) || ActivityCompat.shouldShowRequestPermissionRationale( Html37403.this, "android.permission.ACCESS_COARSE_LOCATION" ) )
					{
						String permissionRequest = getString( R.string.location_permission_request );
						DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick( DialogInterface dialog, int which )
							{
								// One listener serves both dialog buttons and tells them apart by
								// the which argument.
								switch( which )
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// User can grant or deny
										ActivityCompat.requestPermissions( Html37403.this, locationPermissions, 1 );
										break;
									}

									// Don't bother asking
									case DialogInterface.BUTTON_NEGATIVE:
									{
										// A refused rationale denies the request without asking
										// the system.
										pendingGeoCallback.invoke( pendingGeoOrigin, false, false );
										break;
									}
								}

							}

						};
						// Dismissing the dialog by back or an outside touch denies just as the
						// negative button does.
						DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel( DialogInterface dialogInterface )
							{
								// If cancelled, deny the request
								pendingGeoCallback.invoke( pendingGeoOrigin, false, false );
							}
						};

						android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder( Html37403.this );
						alertDialogBuilder.setMessage( permissionRequest ).setPositiveButton(android.R.string.ok,  clickHandler ).setNegativeButton(android.R.string.cancel,  clickHandler ).setOnCancelListener( cancelHandler ).create().show();
					}
					else
					{
						// Ask for permission
						ActivityCompat.requestPermissions( Html37403.this, locationPermissions, 1 );
					}
				}
			}
			else
			{
				callback.invoke( origin, false, false );
			}
		}
	}

	/**
	 * Routes navigations, handles load errors and keeps the loading state and the URL fields
	 * current.
	 */
	final class WebPageClient
	        extends WebViewClient
	{
		/**
		 * The last link this client handled, whether or not it opened; the about:blank branch
		 * replays it.
		 */
		String lastUrl = "";

		/**
		 * Acts only when the failing URL equals currentUrl, so failed subresources such as images
		 * or scripts are ignored.
		 */
		private void handleLoadError( final WebView view, String url )
		{
			if( ( currentUrl != null ) && currentUrl.equals( url ) )
			{
				// Loading a blank page hides the broken page. Back in onKeyDown steps over it and
				// the failed load. The blank load happens even when the dialog is skipped.
				view.loadUrl( "about:blank" );
				// Skips the dialog when the activity is in the background or finishing.
				if( !resumed || isFinishing() )
				{
					// Do not display a dialog while not resumed
					return;
				}

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( Html37403.this );

				builder.setTitle( "No Internet connection" );
				builder.setMessage( "Please check your connection and try again." );
				builder.setPositiveButton( "Retry", new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick( DialogInterface dialog, int which )
					{
						// Retry loading the page
						if( currentUrl != null )
						{
							// currentUrl still names the failed page, because onPageStarted
							// ignores about:blank.
							view.loadUrl( currentUrl );
						}
					}
				} );

				builder.setNegativeButton( "Cancel", new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick( DialogInterface dialog, int which )
					{
						dialog.dismiss();
					}
				} );

				builder.create().show();
			}
		}

		/**
		 * Records lastUrl before trying, so about:blank recovery can replay the link even when the
		 * launch fails; returns true only if an activity started.
		 */
		private boolean launchExternalIntent( Uri uri, String scheme )
		{
			// Open using intent from the phone
			lastUrl = uri.toString();
			try
			{
				Intent intent = IntentLauncher.createIntent( uri, scheme );
				startActivity( intent );
				return true;
			}
			catch( Exception ex )
			{
				// Notify the user that we were not able to open the URL
				Toast.makeText( getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT ).show();
			}

			return false;
		}

		/**
		 * Returns true when the navigation is consumed and false to let the WebView load it.
		 * Branch order matters: app links first, then specific schemes, then the external-intent
		 * branch, which consumes everything that is not a web URI, so the asset and about:blank
		 * branches are reached only when useExternalIntents is false.
		 */
		private boolean handleUrlOverride( WebView view, Uri uri )
		{
			String scheme = uri.getScheme();
			String url = uri.toString();
			if( UriUtils.isAppLink( uri ) )
			{
				// Open WebView navigation link in the appropriate in-app view
				if( !IntentLauncher.launchUri( Html37403.this, uri ) )
				{
					// Even when launching fails, the link is consumed so the WebView never loads
					// it.
					Toast.makeText( getApplicationContext(), getString( R.string.failed_to_open_url, UriUtils.getDisplayUrl( uri ) ), Toast.LENGTH_SHORT ).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			else if( "tel".equals( scheme ) )
			{
				// Open using intent from the phone
				launchIntent( Intent.ACTION_DIAL, IntentFactory.buildUri( UriUtils.getPhoneNumber( uri ), 5432 ), R.string.dialer_not_available );
				return true;
			}
			else if( !useExternalIntents && ( "sms".equals( scheme ) || "smsto".equals( scheme ) ) )
			{
				// Open the sms link using an intent from the phone
				launchExternalIntent( IntentFactory.buildUri( uri, 5432 ), scheme );
				return true;
			}
			else if( "mailto".equals( scheme ) )
			{
				// Open using email intent from the phone
				launchIntent( Intent.ACTION_VIEW, IntentFactory.buildUri( uri, 5418 ), R.string.no_email_clients_configured );
				return true;
			}
			else if( "geo".equals( scheme ) )
			{
				// Open using maps intent from the phone
				launchIntent( Intent.ACTION_VIEW, IntentFactory.buildUri( uri, 5418 ), R.string.no_app_found_to_open_map_location );
				return true;
			}
			else if( "market".equals( scheme ) )
			{
				// Open the market link using an intent from the phone
				launchIntent( Intent.ACTION_VIEW, IntentFactory.buildUri( uri, 5432 ), R.string.no_app_found_to_open_market_link );
				return true;
			}
			else if( "vnd.youtube".equals( scheme ) )
			{
				// Open the youtube link using an intent from the phone
				launchIntent( Intent.ACTION_VIEW, IntentFactory.buildUri( uri, 5383 ), R.string.no_app_found_to_open_url );
				return true;
			}
			else if( useExternalIntents )
			{
				// Open using an intent from the phone
				Uri browsableUri = null;
				String browsableUrl = null;
				try
				{
					// Web URIs stay in the WebView even in external mode.
					if( UriUtils.isWebUri( uri ) )
					{
						lastUrl = url;
						return false;
					}

					// Attempt to open in a browser or application
					browsableUri = IntentFactory.toExternalUri( uri );
					browsableUrl = browsableUri.toString();
					try
					{
						IntentLauncher.openUrl( view.getContext(), browsableUrl );
					}
					catch( ActivityNotFoundException ex )
					{
						Toast.makeText( getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT ).show();
					}
					lastUrl = browsableUrl;
					return true;
				}
				catch( Exception ex )
				{
					// Notify the user that we were not able to open the URL
					if( UriUtils.isWebUri( uri ) )
					{
						Toast.makeText( getApplicationContext(), getString( R.string.failed_to_open_url, UriUtils.formatForDisplay( UriUtils.getDisplayUrl( uri ) ) ), Toast.LENGTH_SHORT ).show();
					}
					else if( browsableUri != null )
					{
						// The browsable URI was created but could not be opened
						Toast.makeText( getApplicationContext(), getString( R.string.failed_to_open_url, UriUtils.getDisplayUrl( browsableUri ) ), Toast.LENGTH_SHORT ).show();
						lastUrl = browsableUrl;
						return true;
					}
					else
					{
						// The request is probably bad so let the user know
						Toast.makeText( getApplicationContext(), getString( R.string.failed_to_open_url, UriUtils.getDisplayUrl( uri ) ), Toast.LENGTH_SHORT ).show();
					}

					lastUrl = url;
					return true;
				}
			}
			else if( "file:///android_asset/webkit/".equals( url ) )
			{
				return false;
			}
			else if( "about:blank".equalsIgnoreCase( url ) )
			{
				// Determine if the last URL loaded was an app navigation link or an outside URI
				uri = Uri.parse( lastUrl );
				boolean isAndromoUri = false;
				if( uri != null )
				{
					scheme = uri.getScheme();
					// The list matches the schemes handled by the earlier branches, plus
					// "andromo".
					if( "andromo".equals( scheme ) || "tel".equals( scheme ) || "mailto".equals( scheme ) || "geo".equals( scheme ) || "market".equals( scheme ) || "vnd.youtube".equals( scheme ) || "sms".equals( scheme ) || "smsto".equals( scheme ) )
					{
						isAndromoUri = true;
					}
				}

				// If the last URI was an app navigation link, handle it again. Otherwise, load the last URL so the page isn't blank
				if( isAndromoUri )
				{
					// Sends the stored URI back through the branches above; its scheme is not
					// about:blank, so this branch is not re-entered with it.
					handleUrlOverride( view, uri );
				}
				else
				{
					view.loadUrl( lastUrl );
				}
				return true;
			}
			else
			{
				// Any other URL is recorded and loaded by the WebView itself.
				lastUrl = url;
				return false;
			}
		}

		/**
		 * Starts a plain intent with the given action; an errorMessage of 0 suppresses the failure
		 * toast.
		 */
		private boolean launchIntent( String intentAction, Uri uri, int errorMessage )
		{
			// Open using intent from the phone
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(intentAction, uri);
				startActivity( intent );
				return true;
			}
			catch( Exception ex )
			{
				// Notify the user that we were not able to open the app
				if( errorMessage != 0 )
				{
					Toast.makeText( getApplicationContext(), errorMessage, Toast.LENGTH_SHORT ).show();
				}
			}

			return false;
		}


		@Override
		public final void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public final void onPageFinished( WebView view, String url )
		{
			pageLoading = false;
			if( refreshMenuItem != null )
			{
				android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
			}

			// Pushes cookies from the finished page to storage now rather than waiting for the
			// next sync.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted( WebView view, String url, Bitmap favicon )
		{
			// Skipping about:blank keeps currentUrl on the real page, which refresh, retry and
			// handleLoadError depend on.
			if( !url.equals( "about:blank" ) )
			{
				currentUrl = url;
			}
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public final void onReceivedError( final WebView view, int errorCode, String description, String failingUrl )
		{
			// Both error overloads pass only the failing URL on; handleLoadError decides whether
			// it matters.
			handleLoadError( view, failingUrl );
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError( final WebView view, WebResourceRequest request, WebResourceError error )
		{
			error.getErrorCode();

			// Handle the error
			handleLoadError( view, request.getUrl().toString() );
		}

		@Override
		public final boolean onRenderProcessGone( WebView view, RenderProcessGoneDetail detail )
		{
			// Destroy the crashed WebView and report the crash as handled
			if( webView != null )
			{
				((ViewGroup) webView.getParent()).removeView(webView);
				webView.destroy();
				webView = null;
			}
			// Returning true tells the system the crash was handled, so the app process is not
			// killed.
			return true;
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest( WebView view, String url )
		{
			return super.shouldInterceptRequest( view, url );
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest request )
		{
			// Newer overload; it passes the parsed request URL to the same routing as the string
			// overload.
			return handleUrlOverride( view, request.getUrl() );
		}

		@Override
		public final boolean shouldOverrideUrlLoading( WebView view, String url )
		{
			// Handle custom URLs
			if( ( url != null ) && !url.equals( "" ) )
			{
				return handleUrlOverride( view, Uri.parse( url ) );
			}
			else
			{
				lastUrl = url;
				return true;
			}
		}

	}

}
