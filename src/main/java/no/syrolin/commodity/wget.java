/*
 * Fetches text over HTTP or HTTPS with fixed timeouts. It returns the body with each line ended by
 * "\n", or a string starting "Error: " when an I/O failure occurs. The constructor can load one
 * X.509 certificate into a keystore and build a TLS context that trusts only that certificate.
 * setUpHttpsConnection uses that context, or a fresh context with default trust when none was
 * built. getHttp, getHttps and getHttpsPost share the same read loop and error mapping.
 */
package no.syrolin.commodity;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class wget {
    /**
     * Both timeouts are in milliseconds: 15 s to connect and 10 s between reads.
     */
    private static final int connectTimeout = 15000;
    private static final int readTimeout = 10000;

    /**
     * Null when no certificate was given or setup failed; HTTPS then uses the platform's default
     * trust.
     */
    private SSLContext context;


    // https only
    public wget(InputStream keystoreFile) {
        // Any failure is only printed and leaves context null. The stream is not closed here.
        try {
            // only if using ssl
            if (keystoreFile != null) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Certificate ca;
                ca = cf.generateCertificate(keystoreFile);

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // load(null, null) creates an empty keystore, which must happen before
                // setCertificateEntry can add to it.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                // Create an SSLContext that uses our TrustManager
                this.context = SSLContext.getInstance("TLS");
                // Null key managers means no client certificate, and a null random source uses the
                // default.
                context.init(null, tmf.getTrustManagers(), null);
            }

        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-2xx status makes getInputStream throw an IOException, which becomes an "Error: "
     * string. Exceptions outside the caught types still propagate.
     */
    public String getHttp(String url) {
        try {
            URL urlc = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) urlc.openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(readTimeout);
            connection.setConnectTimeout(connectTimeout);
            connection.connect();
            // No charset is given, so the platform default decodes the body.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder buffer = new StringBuilder();
            String line;

            // While the BufferedReader readLine is not null
            while ((line = reader.readLine()) != null)  {
                // readLine strips line endings, so each line gets "\n" back; CRLF bodies come back
                // with LF only.
                buffer.append(line + "\n");
            }
            reader.close();
            return buffer.toString();
        }
        catch(MalformedURLException e) {
            e.printStackTrace();
            return "Error: " + e.toString();
        }
        catch (ProtocolException p) {
            p.printStackTrace();
            return "Error: " + p.toString();
        }
        catch (IOException i) {
            i.printStackTrace();
            return "Error: " + i.toString();
        }
    }

    /**
     * Works like getHttp, but the connection comes from setUpHttpsConnection. An http URL fails
     * its cast there and is reported as an "Error: " string.
     */
    public String getHttps(String url) {
        try {
            // setUpHttpsConnection throws an IOException when the URL or TLS setup fails.
            HttpsURLConnection connection = setUpHttpsConnection(url);
            connection.setRequestMethod("GET");
            connection.setReadTimeout(readTimeout);
            connection.setConnectTimeout(connectTimeout);
            connection.connect();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder buffer = new StringBuilder();
            String line;

            // While the BufferedReader readLine is not null
            while ((line = reader.readLine()) != null)  {
                buffer.append(line + "\n");
            }
            reader.close();
            return buffer.toString();
        }
        catch(MalformedURLException e) {
            e.printStackTrace();
            return "Error: " + e.toString();
        }
        catch (ProtocolException p) {
            p.printStackTrace();
            return "Error: " + p.toString();
        }
        catch (IOException i) {
            i.printStackTrace();
            return "Error: " + i.toString();
        }
    }

    /**
     * Sends the builder's encoded query as a UTF-8 body. Example: parameters q=oil and x=1 are
     * written as "q=oil&x=1".
     */
    public String getHttpsPost(String url, Uri.Builder builder) {
        try {
            HttpsURLConnection connection = setUpHttpsConnection(url);
            connection.setRequestMethod("POST");
            connection.setReadTimeout(readTimeout);
            connection.setConnectTimeout(connectTimeout);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(builder.build().getEncodedQuery());
            writer.flush();
            writer.close();
            os.close();

            // getOutputStream has already opened the connection, so this call has no further
            // effect.
            connection.connect();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder buffer = new StringBuilder();
            String line;

            // While the BufferedReader readLine is not null
            while ((line = reader.readLine()) != null)  {
                buffer.append(line + "\n");
            }
            reader.close();
            return buffer.toString();
        }
        catch(MalformedURLException e) {
            e.printStackTrace();
            return "Error: " + e.toString();
        }
        catch (ProtocolException p) {
            p.printStackTrace();
            return "Error: " + p.toString();
        }
        catch (IOException i) {
            i.printStackTrace();
            return "Error: " + i.toString();
        }
    }

    /**
     * Wraps every failure, including a non-https URL, in an IOException after logging it under the
     * tag "Err".
     */
    private HttpsURLConnection setUpHttpsConnection(String urlString) throws IOException {
        try
        {
            URL url = new URL(urlString);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            if(this.context != null) {
                // use custom certificate file
                connection.setSSLSocketFactory(context.getSocketFactory());
            }
            else {
                // default trust managers
                SSLContext sContext = SSLContext.getInstance("TLS");
                // Null arguments select the default key managers, trust managers and random
                // source.
                sContext.init(null, null, null);
                connection.setSSLSocketFactory(sContext.getSocketFactory());
            }
            return connection;
        }
        catch (Exception e)
        {
            Log.e("Err", "Failed to establish SSL connection to server: " + e.toString());
            throw new IOException("Failed to establish SSL connection to server", e);
        }
    }
}
