package miveza.usb;

import android.content.Context;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public class SecurityProviderInit {
    public static void initSecurity(Context context) {
        try {
            // The instance is thrown away; if TLSv1.2 is missing, that is only logged.
            SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException exception) {
            exception.printStackTrace();
        }
        try {
            // Both exception types are only logged, so startup goes on.
            c.c.a.a.g.a_2.a(context.getApplicationContext());
        } catch (c.c.a.a.c.g | c.c.a.a.c.f exception2) {
            exception2.printStackTrace();
        }
    }
}
