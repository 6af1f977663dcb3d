/*
 * Controls the authorisation WebView used before uploads. It lets the view show only the
 * authorisation page and a fixed set of login, sign-up, account recovery, privacy, terms and
 * third-party sign-in pages, and hides it for anything else. It also watches every navigation for
 * a redirect to localhost. A localhost redirect without an error parameter stores its code
 * parameter on the application and queues AUTH_CODE_RECEIVED. A redirect carrying an error, and
 * any load, HTTP or SSL error, queues AUTHORIZATION_FAILURE through the application's
 * runUploadRequestAsync. The authFailed flag links the error callbacks to onPageFinished, so once
 * any error is seen even an allowed page stays hidden.
 */
package miveza.usb;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.altalia.ambitconnect.DetailsActivity;
import com.altalia.ambitconnect.UpdaterApplication;

import java.util.Set;

public class AuthWebViewClient extends WebViewClient {
    public final DetailsActivity activity;
    /**
     * Set by each of the three error callbacks and never reset in this class, so after one failure
     * every later page stays hidden for the life of this client.
     */
    public boolean authFailed = false;

    public AuthWebViewClient(DetailsActivity activity) {
        this.activity = activity;
    }

    public final boolean handleRedirect(Uri uri) {
        // getHost() is null for URLs without an authority, so it is tested before equals to avoid
        // a NullPointerException.
        if (uri.getHost() != null && uri.getHost().equals("localhost")) {
            // We got a redirect to the expected URL
            Set<String> names = uri.getQueryParameterNames();
            if (!names.contains("error")) {
                // save the auth code
                String authCode = uri.getQueryParameter("code");
                ((UpdaterApplication)activity.getApplication()).setAuthCode(authCode);
                ((UpdaterApplication)activity.getApplication()).runUploadRequestAsync(UploadRequest.AUTH_CODE_RECEIVED);
                return true;
            } else {
                // the redirect reports an authorization error
                ((UpdaterApplication)activity.getApplication()).runUploadRequestAsync(UploadRequest.AUTHORIZATION_FAILURE);
            }
        }

        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // This allowed set must match the one in onPageFinished. A URL added to only one of them
        // would be shown by one callback and hidden by the other. The facebook.com and google.com
        // entries match anywhere in the URL, not only the host.
        if (!url.equals(DetailsActivity.getAuthUrl(activity))
                && !url.equals("https://www.strava.com/login")
                && !url.contains("facebook.com")
                && !url.contains("google.com")
                && !url.equals("https://www.strava.com/register/free?cta=sign-up&element=button&source=login")
                && !url.equals("https://www.strava.com/account/recover")
                && !url.equals("https://www.strava.com/privacy")
                && !url.equals("https://www.strava.com/terms")) {
            view.setVisibility(View.GONE);
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // An allowed page becomes visible only once it has finished loading and no error has been
        // flagged.
        if (url.equals(DetailsActivity.getAuthUrl(activity))
                || url.equals("https://www.strava.com/login")
                || url.contains("facebook.com")
                || url.contains("google.com")
                || url.equals("https://www.strava.com/register/free?cta=sign-up&element=button&source=login")
                || url.equals("https://www.strava.com/account/recover")
                || url.equals("https://www.strava.com/privacy")
                || url.equals("https://www.strava.com/terms")) {
            if (!authFailed) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        } else {
            view.setVisibility(View.GONE);
        }
        super.onPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Every navigation hides the view first. onPageFinished shows it again only for an allowed
        // page, so the localhost redirect itself is never displayed.
        view.setVisibility(View.GONE);
        Uri uri = Uri.parse(url);
        return handleRedirect(uri);
    }

    /**
     * The WebView calls this overload from Android N on and the string overload above on older
     * versions. Both hide the view and route through handleRedirect.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        view.setVisibility(View.GONE);
        return handleRedirect(request.getUrl());
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // This callback can also fire for a failing subresource of the page, not only the main
        // document, and any such failure ends the authorisation.
        authFailed = true;
        ((UpdaterApplication)activity.getApplication()).runUploadRequestAsync(UploadRequest.AUTHORIZATION_FAILURE);
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        authFailed = true;
        ((UpdaterApplication)activity.getApplication()).runUploadRequestAsync(UploadRequest.AUTHORIZATION_FAILURE);
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        authFailed = true;
        ((UpdaterApplication)activity.getApplication()).runUploadRequestAsync(UploadRequest.AUTHORIZATION_FAILURE);
        // The default implementation cancels the load, so the page with the certificate error is
        // not shown.
        super.onReceivedSslError(view, handler, error);
    }
}
