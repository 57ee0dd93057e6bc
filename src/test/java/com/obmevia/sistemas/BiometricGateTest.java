/*
 * Robolectric tests for the fingerprint gate, driven through the activity's menu and lifecycle.
 * ShadowBiometricManager decides whether a fingerprint is enrolled, ShadowBiometricPrompt ends the
 * pending prompt with success, cancel or error, and content reads the visibility of the web view's
 * parent, the part the gate hides.
 */
package com.obmevia.sistemas;

import static com.obmevia.sistemas.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** "Ingreso con huella" covers the app at start and on return until a fingerprint succeeds. */
@RunWith(RobolectricTestRunner.class)
public class BiometricGateTest {
    static ActivityController<MainActivity> started(boolean fingerprint){
        ActivityController<MainActivity> c=Robolectric.buildActivity(MainActivity.class).setup();enrolled(c.get(),fingerprint);
        return c;
    }
    static void enrolled(MainActivity a,boolean fingerprint){((ShadowBiometricManager)Shadow.extract(a.getSystemService(BiometricManager.class))).setCanAuthenticate(fingerprint);}
    /**
     * INVISIBLE here means the gate is locked; VISIBLE means it is open.
     */
    static int content(MainActivity a){return ((View)web(a).getParent()).getVisibility();}
    static void fingerprint(){ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();idle();}

    @Test public void gateLocksOnReturnUntilAFingerprintSucceeds(){
        ActivityController<MainActivity> c=started(true);MainActivity a=c.get();
        menu(a,"Ingreso con huella");fingerprint();assertEquals("Ingreso con huella activado.",toast());
        // With the gate on, a pause covers the content and the resume asks for the fingerprint
        // again.
        c.pause().resume();idle();assertEquals(View.INVISIBLE,content(a));
        fingerprint();assertEquals(View.VISIBLE,content(a));
        // While still locked, Back finishes the activity rather than reaching the page.
        c.pause().resume();idle();a.onBackPressed();assertTrue(a.isFinishing());
    }

    @Test public void refusalsLeaveTheGateAsItWas(){
        ActivityController<MainActivity> c=started(false);MainActivity a=c.get();
        menu(a,"Ingreso con huella");assertEquals("Este teléfono no tiene una huella disponible. Regístrala en los ajustes de Android.",toast());
        // Enabling was refused for lack of a fingerprint, so pause and resume leave the content
        // shown.
        c.pause().resume();idle();assertEquals(View.VISIBLE,content(a));
        enrolled(a,true);
        // Cancelling the enabling prompt keeps the setting off.
        menu(a,"Ingreso con huella");ShadowBiometricPrompt.cancelCurrentSession();idle();
        assertEquals("No se activó el ingreso con huella.",toast());c.pause().resume();idle();assertEquals(View.VISIBLE,content(a));
        menu(a,"Ingreso con huella");fingerprint();
        // An error on the unlock prompt leaves the gate locked and the content hidden.
        c.pause().resume();idle();ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED,"x");idle();
        assertEquals(View.INVISIBLE,content(a));
        // A new activity reads the saved setting and starts covered; its prompt only appears once
        // the first page finishes, so the fingerprint comes after onPageFinished.
        MainActivity next=started(true).get();WebView w=web(next);assertEquals(View.INVISIBLE,content(next));
        shadowOf(w).getWebViewClient().onPageFinished(w,HOME);idle();fingerprint();assertEquals(View.VISIBLE,content(next));
    }
}
