/*
 * Runs speech dictation into the page. The mic button either starts listening or first asks for
 * RECORD_AUDIO, and begin() starts the recognizer. The RecognitionListener callbacks then feed
 * text back: partial results keep only the latest guess in heard and show it in the status line.
 * onResults or onError ends the session through finish, which hides the status line and Cancelar
 * and, only for a final result, inserts the text into the WebView. The listening flag is the
 * shared guard, so callbacks that arrive after finish or Cancelar are ignored. The recognizer is
 * created once and reused until destroy().
 */
package com.obmevia.sistemas;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

/** Dictation with Android's SpeechRecognizer into the field that has focus in the page. */
final class InlineVoice implements RecognitionListener {
    private final MainActivity activity;
    private final WebView web;
    private final Button cancel;
    private final TextView status;
    private SpeechRecognizer recognizer;
    private boolean listening;
    /**
     * Latest best guess from partial or final results; finish reads and clears it, so each session
     * starts with nothing heard.
     */
    private String heard;

    InlineVoice(MainActivity a,WebView w,Button mic,Button c,TextView s){
        activity=a;web=w;cancel=c;status=s;
        // Without the microphone permission it is asked for first; code 101 comes back to
        // MainActivity.onRequestPermissionsResult, which calls begin().
        mic.setOnClickListener(v->{if(a.checkSelfPermission(Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_GRANTED)begin();else a.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},101);});
        cancel.setOnClickListener(v->finish(false));
    }

    void begin(){
        // Ends any session still running before starting, so a second Dictar press restarts
        // listening instead of stacking sessions, and with insert false nothing from the old
        // session reaches the page.
        finish(false);
        if(!SpeechRecognizer.isRecognitionAvailable(activity)){activity.message("El dictado no está disponible en este teléfono. Puedes escribir con el teclado.");return;}
        // Created lazily on first use and then kept; destroy() is where it is released and set
        // back to null.
        if(recognizer==null){recognizer=SpeechRecognizer.createSpeechRecognizer(activity);recognizer.setRecognitionListener(this);}
        Intent i=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS,true);
        listening=true;status.setText("Escuchando…");status.setVisibility(View.VISIBLE);cancel.setVisibility(View.VISIBLE);
        recognizer.startListening(i);
    }

    /** Stops listening; with insert, what was heard goes into the page's focused field. */
    void finish(boolean insert){
        String t=heard;heard=null;
        // cancel is only sent while a session is running, but the flag is cleared either way so
        // late callbacks are dropped.
        if(listening&&recognizer!=null)recognizer.cancel();listening=false;
        status.setVisibility(View.GONE);cancel.setVisibility(View.GONE);
        // The text travels as a JSON string, never as script, and only into allowed pages.
        if(insert&&t!=null&&!t.isEmpty()&&NavigationPolicy.allowed(web.getUrl()))web.evaluateJavascript("(t=>{let e=document.activeElement;"
            +"if(e&&e.isContentEditable){document.execCommand('insertText',false,t);return;}if(!e||!/^(INPUT|TEXTAREA)$/.test(e.tagName))return;"
            +"try{e.setRangeText(t,e.selectionStart,e.selectionEnd,'end');}catch(x){e.value+=t;}e.dispatchEvent(new Event('input',{bubbles:true}));})("+JSONObject.quote(t)+")",null);
    }

    void destroy(){finish(false);if(recognizer!=null)recognizer.destroy();recognizer=null;}

    /**
     * Takes the first entry of the recognition list, the recognizer's top match; a null bundle, a
     * missing list or an empty list all give null.
     */
    private static String best(Bundle b){ArrayList<String> r=b==null?null:b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);return r==null||r.isEmpty()?null:r.get(0);}

    @Override public void onPartialResults(Bundle b){String t=best(b);if(listening&&t!=null){heard=t;status.setText("Escuchando: "+t);}}
    /**
     * A final result without text keeps the last partial guess, so what the status line showed is
     * what gets inserted.
     */
    @Override public void onResults(Bundle b){if(!listening)return;String t=best(b);if(t!=null)heard=t;finish(true);}
    @Override public void onError(int e){if(!listening)return;finish(false);activity.message(e==SpeechRecognizer.ERROR_NO_MATCH||e==SpeechRecognizer.ERROR_SPEECH_TIMEOUT?"No se escuchó nada. Pulsa Dictar e inténtalo otra vez.":"No se pudo usar el dictado. Puedes escribir con el teclado.");}
    @Override public void onReadyForSpeech(Bundle b){}
    @Override public void onBeginningOfSpeech(){}
    @Override public void onRmsChanged(float v){}
    @Override public void onBufferReceived(byte[] b){}
    @Override public void onEndOfSpeech(){}
    @Override public void onEvent(int t,Bundle b){}
}
