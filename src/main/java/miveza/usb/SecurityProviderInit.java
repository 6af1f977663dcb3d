/*
 * Prepares TLS before network use: it asks for a TLSv1.2 SSLContext, then has Google Play services
 * install or update the security provider.
 */
package miveza.usb;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public class SecurityProviderInit {
    public static void initSecurity(Context context) {
        try {
            // The returned context is discarded; the only visible effect is a printed stack trace
            // when TLSv1.2 is missing.
            SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException exception) {
            exception.printStackTrace();
        }
        try {
            // Blocks until done; when Play services are missing or need repair, the error is
            // printed and the app carries on with its current provider.
            ProviderInstaller.installIfNeeded(context.getApplicationContext());
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException exception) {
            exception.printStackTrace();
        }
    }
}
