/*
 * Downloads one URL into a file on its own thread, optionally encrypting the content first. run
 * opens a plain HTTP or an HTTPS connection, with the HTTPS one using a trust manager that honours
 * pinned public keys plus the default host name check. It reads the whole body into memory, then
 * its finally block writes those bytes to destinationPath, encrypted with the configured key and
 * vector when the URL ends with the configured list name. The outcome is reported through
 * errorMessage, and another thread can stop the read early through cancelled.
 */
package com.torvedex.sportstv;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class DownloadTask extends Thread {

    String sourceUrl;
    String destinationPath;

    /**
     * Stays empty on success; otherwise it holds the status code and message of a non-200 reply or
     * an exception's message, which can be null.
     */
    public String errorMessage;

    /**
     * Volatile so that a flag set from another thread is seen by the read loop in run.
     */
    volatile boolean cancelled;

    /**
     * Holds exactly one entry, the whole validPins config string, compared against each
     * certificate's pin; it is built when the class is initialized, so AppContext's dataModel must
     * already be set or loading this class fails.
     */
    static Set<String> validPins =  Collections.singleton(AppContext.getInstance().dataModel.getStrConfig("validPins"));

    public DownloadTask(String sourceUrl, String destinationPath) {
        this.sourceUrl = sourceUrl;
        this.destinationPath = destinationPath;
        errorMessage = "";
        cancelled = false;
    }

    @Override
    public void run() {

        // Both choices come from the URL string alone: the scheme picks the connection type, and a
        // suffix equal to the LISTNAME config turns on encryption of the saved file.
        boolean secure = sourceUrl.startsWith("https://");
        boolean encrypt = sourceUrl.endsWith(AppContext.getInstance().dataModel.getStrConfig("LISTNAME"));

        HttpURLConnection conn = null;
        HttpsURLConnection secConn = null;
        InputStream is = null;
        ByteArrayOutputStream buffer = null;

        try {

            URL url = new URL(sourceUrl);

            if(secure) {

                TrustManager[] trustManagers = new TrustManager[]{new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] certificates, String authType) {

                    }

                    // Accepts a chain that is a valid path to a pinned certificate, otherwise applies
                    // the platform's trust checks
                    @Override
                    public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
                        try {
                            MessageDigest digest = MessageDigest.getInstance("SHA-256");
                            for (int i = 0; i < certificates.length; i++) {
                                // SHA-256 of the certificate's encoded public key, base64 without
                                // line breaks, which is the form the single validPins entry is
                                // compared in.
                                String pin = Base64.encodeToString(digest.digest(certificates[i].getPublicKey().getEncoded()), Base64.NO_WRAP);
                                if (validPins.contains(pin)) {
                                    // The pinned certificate is the trust anchor: the ones before
                                    // it must form a valid path to it, or the chain is rejected.
                                    if (i > 0) {
                                        PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(certificates[i], null)));
                                        params.setRevocationEnabled(false);
                                        // Example: for a chain [leaf, intermediate, root] with the
                                        // intermediate pinned, i is 1 and only [leaf] is
                                        // validated, with the intermediate as anchor and no
                                        // revocation lookup; with i equal to 0 the leaf itself is
                                        // pinned and nothing more is checked.
                                        CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(certificates).subList(0, i)), params);
                                    }
                                    return;
                                }
                            }
                            // No pin matched, so the first X509TrustManager of the platform's
                            // default key store decides, and its CertificateException propagates
                            // unchanged.
                            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                            factory.init((KeyStore) null);
                            for (TrustManager manager : factory.getTrustManagers()) {
                                if (manager instanceof X509TrustManager) {
                                    ((X509TrustManager) manager).checkServerTrusted(certificates, authType);
                                    return;
                                }
                            }
                        } catch (NoSuchAlgorithmException | KeyStoreException | InvalidAlgorithmParameterException | CertPathValidatorException e) {
                            // Setup and path-validation failures are rethrown as
                            // CertificateException so the handshake fails.
                            throw new CertificateException(e);
                        }
                        throw new CertificateException("No trust manager available");
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }
                }};

                try {
                    // Replaces the process-wide default socket factory, so every
                    // HttpsURLConnection opened afterwards uses this trust manager, not only this
                    // download; if setup throws, the error is dropped and the previous default
                    // stays.
                    SSLContext sc = SSLContext.getInstance("SSL");
                    sc.init(null, trustManagers, new SecureRandom());
                    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
                } catch (Exception e) {
                }

                // Every host, pinned chain or not, must pass the default host name check
                HostnameVerifier hv = new HostnameVerifier() {
                             @Override
                             public boolean verify(final String hostname, final SSLSession session) {
                                 HostnameVerifier defaultVerifier =  HttpsURLConnection.getDefaultHostnameVerifier();
                                 return defaultVerifier.verify(hostname, session);
                             }
                         };

                secConn = (HttpsURLConnection)url.openConnection();
                secConn.setHostnameVerifier(hv);
                // The 7000 ms limit covers establishing the connection, not reading the body.
                secConn.setConnectTimeout(7000);

                secConn.connect();
                // A non-200 reply records e.g. "404 Not Found" and returns; finally still runs,
                // but writes nothing because buffer is still null.
                if (secConn.getResponseCode() != HttpsURLConnection.HTTP_OK)
                {
                    errorMessage = secConn.getResponseCode() + " " + secConn.getResponseMessage();
                    return;
                }
            }
            else{
                conn = (HttpURLConnection)url.openConnection();
                conn.setConnectTimeout(7000);
                conn.connect();
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    errorMessage = conn.getResponseCode() + " " + conn.getResponseMessage();
                    return;
                }
            }

            int fileLength = (secure)?secConn.getContentLength():conn.getContentLength();
            is = (secure)?secConn.getInputStream():conn.getInputStream();

            byte data[] = new byte[4096];
            int count;
            buffer = new ByteArrayOutputStream();

            // Reads 4096-byte chunks until end of stream; the whole body is held in memory before
            // anything is written.
            while ((count = is.read(data)) != -1) {

                // Checked after each read, so the chunk read when cancellation is noticed is
                // dropped and only the bytes before it are written out.
                if (cancelled) {
                    break;
                }
                buffer.write(data,0, count);
            }

        } catch (Exception e) {

            // Any failure lands here, including a handshake rejected by checkServerTrusted; a
            // buffer created before the failure is still written in finally.
            errorMessage = e.getMessage();

        } finally {

            // Whatever was read so far is still written out
            try {
                if(buffer!=null) {
                    // Closing a ByteArrayOutputStream has no effect; its contents stay readable
                    // below.
                    buffer.close();

                    if(encrypt)
                    {
                        String key = AppContext.getInstance().dataModel.getStrConfig("KEY");
                        String vec = AppContext.getInstance().dataModel.getStrConfig("VECTOR");
                        // toString decodes the bytes with the platform default charset before
                        // encryption; when AppConfig.encrypt returns null no file is written, so
                        // any existing file at destinationPath stays as it was.
                        byte[] enc = AppConfig.encrypt(key,vec,buffer.toString());
                        if(enc!=null) {
                            FileOutputStream output = new FileOutputStream(destinationPath);
                            try {
                                output.write(enc);
                            } finally {
                                output.close();
                            }
                        }
                    } else{
                        FileOutputStream output = new FileOutputStream(destinationPath);
                        try {
                            // Unencrypted downloads are written as the raw bytes, replacing any
                            // existing file.
                            output.write(buffer.toByteArray());
                        } finally {
                            output.close();
                        }
                    }
                }
                // A write failure above skips this close (the disconnect below still releases the
                // connection), and its message replaces any earlier errorMessage.
                if(is!=null)is.close();
            } catch (IOException e1) {
                errorMessage = e1.getMessage();
            }
            // These run even after an IOException above, and at most one of the two connections is
            // non-null.
            if(secConn!=null)secConn.disconnect();
            if(conn!=null)conn.disconnect();

        }




    }
}
