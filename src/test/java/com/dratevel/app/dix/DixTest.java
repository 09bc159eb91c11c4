/*
 * Round-trips dix tokens: TokenGenerator and DixProvider sign them, and TokenParser reports the
 * signature, time and access flags. The tests show that access needs a good signature, an
 * unexpired time and the right token kind for the check used. The Spring context supplies
 * UinoConfig for the console URL prefix.
 */
package com.dratevel.app.dix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratevel.app.conf.UinoConfig;

import java.util.concurrent.TimeUnit;

import org.jose4j.jws.JsonWebSignature;
import org.jose4j.lang.JoseException;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class DixTest {

    @Autowired
    private UinoConfig config;

    private final TokenGenerator generator = new TokenGenerator();
    private final TokenParser parser = new TokenParser();

    @Test
    void consoleUrlCarriesASignedConsoleToken() {
        String url = DixProvider.getProvider().getConsoleUrl("project-7", 9000, 8000);

        // The console URL is dixUrl + "?userDomainTk=" + token, so cutting off the prefix leaves
        // the raw token.
        String prefix = config.getDixUrl() + "?userDomainTk=";
        assertTrue(url.startsWith(prefix), url);
        TkValidInfo info = parser.parserConsoleTk(url.substring(prefix.length()));
        assertTrue(info.isSignEffective());
        assertTrue(info.isTimeEffective());
        assertTrue(info.isCanAccess());
        assertEquals("project-7", info.getPayLoadInfo().getJti());
        assertEquals(9000L, info.getPayLoadInfo().getMaxPort());
        assertEquals(8000L, info.getPayLoadInfo().getMinPort());
    }

    @Test
    void serverTokenIsTakenByTheServerCheckAndRefusedByTheConsoleCheck() {
        // Both the never-expiring token and the 10-minute token must behave the same under both
        // checks.
        for (String tk : new String[]{generator.getServerAccessForeverTk("srv"),
                generator.getServerAccessTimeTk("srv", 10, TimeUnit.MINUTES)}) {
            TkValidInfo server = parser.parserServerAccessTk(tk);
            assertTrue(server.isSignEffective());
            assertTrue(server.isTimeEffective());
            assertTrue(server.isCanAccess());
            assertEquals("dix-dip", server.getPayLoadInfo().getSub());

            TkValidInfo console = parser.parserConsoleTk(tk);
            assertTrue(console.isSignEffective());
            // The signature is still accepted, so the refusal comes only from the token kind (sub
            // is "dix-dip" rather than a console subject).
            assertFalse(console.isCanAccess());
        }
    }

    @Test
    void expiredTokenIsNotTimeEffectiveAndGivesNoAccess() throws InterruptedException {
        // A 1 ms lifetime plus the 5 ms sleep below makes sure the token has run out before it is
        // parsed. The console token given 1 must also be refused by then.
        String tk = generator.getServerAccessTimeTk("srv", 1, TimeUnit.MILLISECONDS);
        String consoleTk = generator.getConsoleTk("project-7", 1, 9000, 8000);
        Thread.sleep(5);

        TkValidInfo info = parser.parserServerAccessTk(tk);
        assertTrue(info.isSignEffective());
        assertFalse(info.isTimeEffective());
        // Access requires time validity, so an expired token with a good signature is still
        // refused.
        assertFalse(info.isCanAccess());
        TkValidInfo console = parser.parserConsoleTk(consoleTk);
        assertTrue(console.isSignEffective());
        assertFalse(console.isCanAccess());
    }

    @Test
    void changedSignatureIsNotSignEffective() throws JoseException {
        String server = generator.getServerAccessForeverTk("srv");
        String console = generator.getConsoleDefaultTk("project-7", 9000, 8000);
        // lastIndexOf keeps the dot in the tail. The result is the header.payload of the server
        // token joined to the signature of the console token: a well-formed token whose signature
        // does not match its content.
        String forged = server.substring(0, server.lastIndexOf('.')) + console.substring(console.lastIndexOf('.'));

        TkValidInfo info = parser.parserServerAccessTk(forged);
        assertFalse(info.isSignEffective());
        assertFalse(info.isCanAccess());
        // The payload is still decoded and returned even though the signature check failed.
        assertEquals("srv", info.getPayLoadInfo().getJti());

        // reading the payload as verified still checks the signature after a parse
        JsonWebSignature jws = new JsonWebSignature();
        jws.setCompactSerialization(forged);
        jws.setKey(TokenConfig.getSingleInstance().getPubKey());
        assertThrows(JoseException.class, jws::getPayload);
    }

    @Test
    void garbledTokenThrowsTheParserError() {
        // "not-a-token" has no dot-separated parts. The parser wraps the failure in a
        // RuntimeException whose message starts with the fixed prefix.
        RuntimeException e = assertThrows(RuntimeException.class, () -> parser.parserConsoleTk("not-a-token"));
        assertTrue(e.getMessage().startsWith("解析token失败"), e.getMessage());
    }
}
