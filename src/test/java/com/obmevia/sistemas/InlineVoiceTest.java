/*
 * Robolectric tests for dictation that press the Dictar and Cancelar buttons and feed results
 * through ShadowSpeechRecognizer. recognitionService registers a recognition service so that
 * recognition reads as available, and the RECORD_AUDIO grant decides whether a click starts
 * listening or requests the permission. What reaches the page is read back as the last script the
 * WebView evaluated.
 */
package com.obmevia.sistemas;

import static com.obmevia.sistemas.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Dictar, what is heard, and Cancelar. */
@RunWith(RobolectricTestRunner.class)
public class InlineVoiceTest {
    static void recognitionService(MainActivity a){
        // A service resolving for RecognitionService.SERVICE_INTERFACE is what makes
        // SpeechRecognizer.isRecognitionAvailable return true.
        ResolveInfo r=new ResolveInfo();r.serviceInfo=new ServiceInfo();r.serviceInfo.packageName="com.example.voz";r.serviceInfo.name="Voz";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE),r);
    }
    static ShadowSpeechRecognizer recognizer(){return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());}
    /**
     * One-entry result list, the shape from which best() takes its first entry.
     */
    static Bundle heard(String t){Bundle b=new Bundle();b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,new ArrayList<>(Arrays.asList(t)));return b;}
    static int shown(MainActivity a,String button){return button(a.getWindow().getDecorView(),button).getVisibility();}

    @Test public void dictationPutsWhatIsHeardIntoThePage(){
        // Child 2 of the web view's parent is the status line that begin() shows.
        MainActivity a=start();recognitionService(a);shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);WebView w=web(a);TextView status=(TextView)((ViewGroup)w.getParent()).getChildAt(2);
        click(a,"Dictar");
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH,recognizer().getLastRecognizerIntent().getAction());
        assertEquals(View.VISIBLE,status.getVisibility());assertEquals(View.VISIBLE,shown(a,"Cancelar"));
        recognizer().triggerOnPartialResults(heard("hola"));assertEquals("Escuchando: hola",status.getText().toString());
        recognizer().triggerOnResults(heard("hola mundo"));
        // The heard text arrives as the quoted argument at the end of the script.
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().endsWith("(\"hola mundo\")"));
        assertEquals(View.GONE,status.getVisibility());assertEquals(View.GONE,shown(a,"Cancelar"));
    }

    @Test public void refusalsCancelAndQuotes(){
        MainActivity a=start();WebView w=web(a);shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // No recognition service is registered yet, so Dictar only shows the unavailable toast.
        click(a,"Dictar");assertEquals("El dictado no está disponible en este teléfono. Puedes escribir con el teclado.",toast());
        recognitionService(a);shadowOf(a.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission denied, Dictar requests RECORD_AUDIO with code 101; a denied answer
        // then creates no recognizer.
        click(a,"Dictar");assertEquals(101,shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(101,new String[]{Manifest.permission.RECORD_AUDIO},new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Puedes escribir sin usar el micrófono.",toast());assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Cancelar ends listening, so the final result that arrives afterwards is ignored and no
        // script runs.
        click(a,"Dictar");recognizer().triggerOnPartialResults(heard("borrar todo"));click(a,"Cancelar");
        recognizer().triggerOnResults(heard("borrar todo"));assertNull(shadowOf(w).getLastEvaluatedJavascript());
        // JSONObject.quote escapes the double quotes, the newline and the slash in </script>, so
        // the text stays one string argument.
        click(a,"Dictar");recognizer().triggerOnResults(heard("dijo \"sí\"\n</script>"));
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().endsWith("(\"dijo \\\"sí\\\"\\n<\\/script>\")"));
    }
}
