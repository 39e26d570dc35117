/*
 * The session cookie kept for background work: encrypted through the device keystore, or in plain
 * form when the keystore cannot be used.
 */
package ru.ralrolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.security.Security;

import org.junit.Test;

public class SecureStoreTest extends AppTestBase {
    @Test
    public void cookieIsStoredEncryptedAndReadBack() {
        AppState.saveSessionCookie(context, "session=secret-value");
        assertFalse(AppState.prefs(context).getAll().toString().contains("secret-value"));
        assertEquals("session=secret-value", AppState.sessionCookie(context));
    }

    @Test
    public void withoutKeystoreThePlainFallbackStillReturnsTheCookie() {
        Security.removeProvider("AndroidKeyStore");
        AppState.saveSessionCookie(context, "session=plain-value");
        assertEquals("session=plain-value", AppState.sessionCookie(context));
    }
}
