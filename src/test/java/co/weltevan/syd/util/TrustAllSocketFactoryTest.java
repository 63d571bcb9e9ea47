/*
 * Checks that the factory from createTrustAll offers at least one default cipher suite, and the
 * same default and supported suite lists as a TLS context set up with the platform defaults.
 */
package co.weltevan.syd.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;

public class TrustAllSocketFactoryTest {

    @Test
    public void createTrustAllAnswersTheDefaultCipherSuites() throws Exception {
        SSLSocketFactory factory = TrustAllSocketFactory.createTrustAll();
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source select the defaults, which gives the
        // reference lists.
        tls.init(null, null, null);
        assertTrue(factory.getDefaultCipherSuites().length > 0);
        assertArrayEquals(tls.getSocketFactory().getDefaultCipherSuites(), factory.getDefaultCipherSuites());
        assertArrayEquals(tls.getSocketFactory().getSupportedCipherSuites(), factory.getSupportedCipherSuites());
    }
}
