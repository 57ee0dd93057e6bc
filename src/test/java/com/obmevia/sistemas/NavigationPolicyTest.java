/*
 * Checks NavigationPolicy's static checks against fixed URL lists under Robolectric: which
 * addresses allowed accepts, what label shows for each, and when sameOrigin treats two URLs as one
 * origin.
 */
package com.obmevia.sistemas;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that keep the WebView on the three customer sites. */
@RunWith(RobolectricTestRunner.class)
public class NavigationPolicyTest {
    @Test public void onlyTheThreeHttpsSitesAreAllowed(){
        // Host case is ignored (BODEBOT) and an explicit :443 counts as the default HTTPS port.
        for(String u:new String[]{"https://clientes.example/sistemas","https://BODEBOT.example/api/sso/start","https://streaming.example:443/"})assertTrue(u,NavigationPolicy.allowed(u));
        // Rejected: null, plain http, a look-alike host suffix, user info before a foreign host, a
        // trusted URL only in the query, another port, and non-web schemes.
        for(String u:new String[]{null,"http://clientes.example/","https://clientes.example.evil.test/","https://x@evil.test/","https://evil.test/?https://clientes.example/",
            "https://clientes.example:8443/","javascript:alert(1)","about:blank"})assertFalse(String.valueOf(u),NavigationPolicy.allowed(u));
    }

    @Test public void labelsNameTheSitesAndElseTheHost(){
        assertEquals("Mis sistemas",NavigationPolicy.label("https://clientes.example/sistemas"));
        // Only the exact /sistemas path gets its own label; /sistemasx falls back to the site
        // name.
        assertEquals("Clientes Internet",NavigationPolicy.label("https://clientes.example/sistemasx"));
        assertEquals("BODEBOT",NavigationPolicy.label("https://bodebot.example"));
        assertEquals("Streaming",NavigationPolicy.label("https://streaming.example/api/sso/start"));
        // An unknown host shows its host name, whatever its path.
        assertEquals("evil.test",NavigationPolicy.label("https://evil.test/sistemas"));
        assertEquals("about:blank",NavigationPolicy.label("about:blank"));
    }

    @Test public void sameOriginComparesSchemeHostAndPort(){
        assertTrue(NavigationPolicy.sameOrigin("https://clientes.example","https://clientes.example:443/sistemas"));
        assertFalse(NavigationPolicy.sameOrigin("https://clientes.example:8443","https://clientes.example/"));
        assertFalse(NavigationPolicy.sameOrigin("http://clientes.example","https://clientes.example/"));
        assertFalse(NavigationPolicy.sameOrigin("https://bodebot.example","https://clientes.example/"));
        assertFalse(NavigationPolicy.sameOrigin(null,"https://clientes.example/"));
        // URLs without a host never match, not even themselves.
        assertFalse(NavigationPolicy.sameOrigin("about:blank","about:blank"));
    }
}
