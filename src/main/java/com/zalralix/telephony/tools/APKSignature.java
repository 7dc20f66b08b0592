/*
 * Classifies how the installed package was signed and caches the answer in a static field.
 * determineSignature reads the package's signing certificates through PackageManager, parses the
 * first one as X.509 and compares its subject with the Android debug keystore name. getSignature
 * then returns the cached type without repeating that work. If no signature is found or anything
 * throws, the cached value keeps its previous value, which is UNKNOWN at first.
 */
package com.zalralix.telephony.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.zalralix.telephony.uc.logging.Log;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class APKSignature
{
    public static enum SignatureType
    {
        UNKNOWN, DEBUG, RELEASE
    }

    private static final String DEBUG_CN = "CN=Android Debug,O=Android,C=US";
    private static final String LOG_TAG = "Signature";
    /**
     * Written only by determineSignature, so getSignature returns UNKNOWN if it is called first.
     */
    private static SignatureType sSignatureType = SignatureType.UNKNOWN;

    public static SignatureType getSignature()
    {
        return sSignatureType;
    }

    public static SignatureType determineSignature(final Context context)
    {
        long startTime = System.currentTimeMillis();

        try
        {
            X500Principal DEBUG_DN = new X500Principal(DEBUG_CN);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            PackageManager pm = context.getPackageManager();

            // Get the signing certificates of the application.
            Signature[] sigs = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;

            if (sigs != null && sigs.length != 0)
            {
                if (sigs.length > 1)
                {
                    Log.w(LOG_TAG, "Package is signed with " + sigs.length + " signatures.");
                }

                // Only the first certificate decides the type; any extra ones are just counted in
                // the warning above.
                Signature sig = sigs[0];

                X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(
                        sig.toByteArray()));

                // This is an exact principal comparison, so a certificate whose subject only
                // partly matches the debug name is classed as RELEASE.
                boolean debug = cert.getSubjectX500Principal().equals(DEBUG_DN);

                if (debug)
                {
                    sSignatureType = SignatureType.DEBUG;
                }
                else
                {
                    sSignatureType = SignatureType.RELEASE;
                }
            }
            else
            {
                Log.e(LOG_TAG, "No signature found for app.");
            }
        }
        catch (Exception e)
        {
            // A missing package or a certificate that cannot be parsed ends up here, and the type
            // is left unchanged.
            Log.e(LOG_TAG, "Unable to determine signature of app: " + e);
        }
        Log.d(LOG_TAG, "Signature check took " + (System.currentTimeMillis() - startTime) + "ms - Type:"
                + sSignatureType);
        return sSignatureType;
    }
}
