/*
 * Shows bundled or remote HTML in a WebView and decides, link by link, whether the WebView loads
 * it or another app handles it. onCreate configures the view and picks the first page from an
 * intent extra, saved state or a string resource. ChromeClient answers storage-quota and
 * geolocation prompts; a geolocation prompt waiting on a runtime permission is parked in two
 * fields that onRequestPermissionsResult answers under request code 1. UrlClient routes each
 * navigation by scheme and tracks currentUrl and the loading flag, which feed the refresh menu
 * item and the connection-error dialog. onPause and onResume pause the WebView and cookie sync and
 * set the resumed flag that gates that dialog.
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
import android.support.v4.content.ContextCompat;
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

public class Html37462 extends AndromoActivity {
	/**
	 * Shared by every instance of this activity; isParentReachable is its only user and passes it
	 * the key "material".
	 */
	private static ParentReachability helper = new ParentReachability();
	
	
    
    /// UI
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu runs, so every use checks for null first.
	 */
	MenuItem refreshItem;
    
    /// State
    private String currentUrl;
	/**
	 * True only between onResume and onPause; handleLoadError shows its dialog only while it is
	 * true.
	 */
	private boolean resumed;
    
    /**
     * -1 marks an unresolved theme, so onCreate resolves it at most once per instance.
     */
    int themeId = -1;

        private int pendingRequestCode = -1;
    
    
    /**
     * While false, sms and smsto links go through startExternalIntent and the branch that hands
     * non-web links to other apps is not taken.
     */
    private boolean externalOpenEnabled = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it to restore
	 * the refresh item's state if a load began before the menu existed.
	 */
	private boolean loading = false;
	
	
	
    /**
     * While false, onCreate leaves geolocation off and ChromeClient denies every location prompt
     * without asking.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom settings in onCreate at once, so changing it turns pinch zoom, overview
     * mode and the wide viewport on or off together.
     */
    private boolean zoomEnabled = true;

    
    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
    


	
    /**
     * Any lookup, access or invocation exception is caught and ignored, so a failing call leaves
     * the activity running; a null webView, as after onRenderProcessGone, skips the call.
     */
    private void invokeWebViewMethod(String methodName) {
        // Invokes a no-argument WebView method by reflection
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
    
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html37462_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

	@Override
	protected boolean isParentReachable() {
		// Whether the parent screen can be reached is delegated to the shared helper with the key
		// "material".
		return helper.isReachable(this, "material");
	}

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
	
	
	
    /* Page/Dialog Lifecycle *************************/
	@SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is resolved only once. Any value other than -1 is kept.
        if (this.themeId == -1) {
            this.themeId = ThemeResolver.resolve(this);
        }
        setToolbarTitle(R.string.Html37462_activity_title);

        // The sync manager must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        
		// Later code null-checks this field because onRenderProcessGone can destroy the view and
		// clear it.
		webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        
		webView.setWebViewClient(new UrlClient());
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so a package named com.EltaLio gives
        // /data/data/com.EltaLio/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Fix http/https mixed content
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // Accept third-party cookies
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

		// Plugin state is set only on API levels above ECLAIR_MR1, that is from API 8 upward.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Built-in zoom stays on but the on-screen buttons are hidden, so zooming is by gesture
        // only.
        webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
        // Each download is offered to any app that can view the URL with its MIME type; when none
        // can, openUrlOrToast gets the URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (android.content.ActivityNotFoundException exc) {
                    IntentLauncher.openUrlOrToast(webView.getContext(), url);
                }
            }
        });

        // A missing extra makes page null, which the check below treats like an empty string.
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.EltaLio" + ".NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("")) {
            String url = "file:///android_asset/Html37462" + page;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html37462_webview_content));
        }
        // Load ads
        AdLoader.loadAd( this, ((LinearLayout) findViewById(R.id.contentAdLayout)), AdConfig.AdPlacement.CONTENT );

	}


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
	protected boolean isDetailActivity() {
	    return false;
	}
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // If a page began loading before the menu was inflated, the item is expanded now to match.
        if (loading) updateRefreshItem();
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
            if (webView != null) {
                // currentUrl is preferred to reload() because after a load error the view shows
                // about:blank, which reload() would just load again.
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
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd( this, ((LinearLayout) findViewById(R.id.contentAdLayout)), AdConfig.AdPlacement.CONTENT );
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    
	    // Back goes through WebView history only when there is history and goBackOverErrorPages
	    // reports it handled the key; otherwise the activity's own back handling runs.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	        if (goBackOverErrorPages(webView)) {
	            return true;
	        }
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// The WebView is paused before cookie sync stops, and resumed turns false so no error
		// dialog opens while the activity is in the background.
		invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Mirrors onPause in reverse, re-enabling the error dialog once the WebView and cookie
		// sync are running again.
		invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
	}
	
	
	@Override
	public void onSaveInstanceState (Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // The WebView state is written to the bundle. It is read back in onCreate when no
	    // navigation page is given.
	    if (webView != null) webView.saveState(outState);	    
	}
	
	
	
	
	
	
	/* Geolocation Permissions **********************/
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Set when a location prompt has to wait for a runtime permission, and cleared once
     * onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        // Code 1 matches both requestPermissions calls in ChromeClient; with no prompt pending,
        // the result goes to the superclass.
        case 1:
            if (geolocationCallback != null && geolocationOrigin != null) {
                // Allowed only if at least one result was returned and all were granted
                boolean allow = grantResults.length > 0;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allow = false;
                        break;
                    }
                }
                // The last argument false asks the WebView not to remember this answer, so the
                // origin is asked again next time.
                geolocationCallback.invoke(geolocationOrigin, allow, false);
                // Clearing both fields means a later result under code 1 with nothing pending
                // falls through to the superclass.
                geolocationCallback = null;
                geolocationOrigin = null;
                return;
            }
            // Falls through to the default handling
            
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota becomes twice the estimated need, so an estimate of 5 MB allows 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Permission counts as held only when both the fine and the coarse location
                // permissions are granted.
                if (ContextCompat.checkSelfPermission( Html37462.this, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED && 
                        ContextCompat.checkSelfPermission(Html37462.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
                    // We already have permission, so handle as normal
                    callback.invoke(origin, true, false);
                } else {
                    // Need to ask for permission
                    geolocationCallback = callback;
                    // The callback and origin are stored before any dialog or request, so the
                    // dialog listeners and onRequestPermissionsResult can answer the page later.
                    geolocationOrigin = origin;
                    // The explanation dialog appears when either permission wants a rationale; OK
                    // starts the system request, while Cancel or dismissing the dialog denies the
                    // origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html37462.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html37462.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions( Html37462.this, locationPermissions, 1 );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geolocationCallback.invoke( geolocationOrigin, false, false);
                                        break;
                                }                            
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                geolocationCallback.invoke( geolocationOrigin, false, false);
                            }
                        };
                        
                        new android.support.v7.app.AlertDialog.Builder(Html37462.this)
                                .setMessage( message )
                                .setPositiveButton( android.R.string.ok, listener )
                                .setNegativeButton( android.R.string.cancel, listener )
                                .setOnCancelListener( cancelListener )
                                .create()
                                .show();
                    } else {
                        ActivityCompat.requestPermissions(Html37462.this, locationPermissions, 1);
                    }
                }
            } else {
                // With geolocation disabled, every origin is refused without a permission request.
                callback.invoke(origin, false, false);
            }

        }
    }
    
    
	
	/* URL Handling *********************************/
	final class UrlClient extends WebViewClient {

		/**
		 * Holds the last URL this client handled or launched, so an about:blank navigation can be
		 * sent back to it.
		 */
		String lastUrl = "";
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // An empty or null URL is swallowed so the WebView does not load it.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
		}

		/**
		 * The request-based overload, from API 24, feeds the same handleUrl as the string
		 * overload, so both follow one set of rules.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
			final Uri uri = request.getUrl();
			return this.handleUrl(view, uri);
		}

		/**
		 * Returns true when the navigation is consumed and false when the WebView should load it;
		 * checks run in order, so app links win over schemes and about:blank is only checked after
		 * all the scheme cases.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			// App links are launched inside the app; on failure a toast shows a display form of
			// the URL, and the navigation is consumed either way.
			if (UriUtils.isAppLink(uri)) {
				// Handle Andromo internal URI's
				if (!IntentLauncher.launchUri(Html37462.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				this.lastUrl = uri.toString();
				return true;

			} else if ("tel".equals(scheme)) {
				// tel links open the dialer with the number taken from the URI, and the WebView
				// never loads them.
				this.startIntentOrToast("android.intent.action.DIAL", IntentFactory.buildUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalOpenEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// Handle SMS URIs locally when external opening is disabled
				Uri fallbackUri = IntentFactory.buildUri(uri, 5432);
				this.startExternalIntent(fallbackUri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				// mailto URIs
				this.startIntentOrToast("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				// geo URIs
				this.startIntentOrToast("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				// market URIs (e.g. go directly to Google Play Store)
				this.startIntentOrToast("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				// vnd.youtube URIs
				this.startIntentOrToast("android.intent.action.VIEW", IntentFactory.buildUri(uri, 5383),  R.string.no_app_found_to_open_url);
				return true;
			} else if (externalOpenEnabled) {
				// Send to another application if it exists
				String fallbackLink = null;
				Uri fallbackUri = null;
				try {
				    
				    boolean isWebViewLink = UriUtils.isWebUri(uri);
				    if (isWebViewLink) {
				        lastUrl = url;
				        return false;
				    }
				    
					fallbackUri = IntentFactory.toExternalUri(uri);
					fallbackLink = fallbackUri.toString();
					
					try {
					    IntentLauncher.openUrl(view.getContext(), fallbackLink);
					} catch (android.content.ActivityNotFoundException exc) {
					    // No app capable of viewing this uri
					    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					
					this.lastUrl = fallbackLink;
					return true;
				} catch (Exception exc) {
				    boolean isWebViewLink = UriUtils.isWebUri(uri);
				    if (isWebViewLink) {
				        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
				    } else if (fallbackUri != null) {
				        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(fallbackUri)), Toast.LENGTH_SHORT).show();	
				        this.lastUrl = fallbackLink;
				        return true;
				    } else {
				        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				    }
				    this.lastUrl = url;
				    return true;
				}
				
				
		    } else if ("file:///android_asset/webkit/".equals(url)) {
				// Let the WebView load the webkit assets directory itself
				return false;
			} else {
				// For example, after a tel link was launched, about:blank sends lastUrl back
				// through handleUrl, relaunching the dialer; a lastUrl with another scheme is
				// loaded in the WebView instead.
				if ("about:blank".equalsIgnoreCase(url)) {
					Uri lastUri = Uri.parse(lastUrl);
					boolean isCustomProtocol = false;
					if (lastUri != null) {
						String lastScheme = lastUri.getScheme();
						if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme) ) {
							isCustomProtocol = true;
						}
					} 
					if (isCustomProtocol) {
						// Resend last intent-based URL
						this.handleUrl(view, lastUri);
					} else {
						view.loadUrl(lastUrl);
					}
					return true;
				}
				// Handle URL locally
				this.lastUrl = url;
				return false;
			}
		}


		/**
		 * lastUrl is recorded before launching so a following about:blank can resend it; any
		 * launch failure shows the given message, and an id of 0 shows none.
		 */
		private boolean startIntentOrToast(String action, Uri uri, int successMsgId) {
			this.lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception exc) {
				if (successMsgId != 0) Toast.makeText(getApplicationContext(), successMsgId, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Also records lastUrl first; the intent comes from IntentLauncher.createIntent, and any
		 * failure shows the generic no-app toast.
		 */
		private boolean startExternalIntent(Uri uri, String scheme) {
			this.lastUrl = uri.toString();
			try {
				Intent intent = IntentLauncher.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception exc) {
			    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			    return false;
			}

		}
		
		
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so that after handleLoadError blanks the page, currentUrl
            // still names the page that failed.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
			loading = true;
			updateRefreshItem();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Collapsing the refresh item reverses the expand done in onPageStarted, and cookies
			// are synced once the page is done.
			loading = false;
			if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
		}

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Both error overloads pass only the failing URL on to handleLoadError.
            String url = request.getUrl().toString();           
            handleLoadError(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }
        
        private void handleLoadError(final WebView view, String url) {
            // Only a failure of the main page, matched against currentUrl, is handled; errors for
            // other resources such as images are ignored.
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                // The dialog is skipped while paused or finishing, so it is never attached to an
                // activity that is hidden or closing.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(Html37462.this);
                    dlgBuilder.setTitle("No Internet connection");
                    dlgBuilder.setMessage("Please check your connection and try again.");
                    dlgBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry reloads currentUrl, which still holds the failed page because
                            // onPageStarted ignores the about:blank load.
                            if (currentUrl != null) view.loadUrl(currentUrl);
                        }
                    } );
                    dlgBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dlgBuilder.create().show();
                }
            }
        }

        /**
         * Returning true tells the system the loss of the renderer was handled; the dead view is
         * removed from its parent and destroyed, and the field is cleared so later null checks
         * skip it.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Prevent app from crashing if WebView fails
            if (webView != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }
            return true;
        }
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

    }

	
	
	
	
	

    /**
     * Called from onPageStarted and onCreateOptionsMenu; it does nothing until the menu has
     * supplied refreshItem.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
}
