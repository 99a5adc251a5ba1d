// Stand-in for the MSA OAID SDK's com.bun.miitmdid.core.MdidSdkHelper (not served by any registry).
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * OAID lookup for a device without any vendor identifier service: the app certificate is checked
 * for real (a valid, unexpired X.509 PEM), and InitSdk then answers through the listener that no
 * OAID is available.
 */
public final class MdidSdkHelper {

    public static final int SDK_VERSION_CODE = 20220815;

    private static final int RESULT_OK = 1008610;
    private static final int SDK_CALL_ERROR = 1008615;
    private static final int CERT_ERROR = 1008616;

    private static volatile boolean certPassed = false;

    private MdidSdkHelper() {
    }

    public static boolean InitCert(Context context, String pem) {
        if (context == null || pem == null || !pem.contains("-----BEGIN CERTIFICATE-----")) {
            certPassed = false;
            return false;
        }
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            X509Certificate certificate = (X509Certificate) factory.generateCertificate(
                    new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
            certificate.checkValidity();
            certPassed = true;
        } catch (Exception e) {
            certPassed = false;
        }
        return certPassed;
    }

    public static int InitSdk(Context context, boolean logOn, IIdentifierListener listener) {
        if (context == null || listener == null) {
            return SDK_CALL_ERROR;
        }
        if (!certPassed) {
            return CERT_ERROR;
        }
        // No identifier service on this device: the answer is an empty OAID, given synchronously.
        listener.onSupport(new IdSupplier() {
            @Override
            public String getOAID() {
                return "";
            }
        });
        return RESULT_OK;
    }
}
