package com.obmevia.sistemas;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

/**
 * "Ingreso con huella": while it is on, the content is covered at start and on return from the
 * background until a fingerprint succeeds. The choice is kept in SharedPreferences.
 */
final class BiometricGate {
    private static final int WEAK=BiometricManager.Authenticators.BIOMETRIC_WEAK;
    private final MainActivity activity;
    private final LinearLayout root;
    private final LinearLayout cover;
    private final SharedPreferences prefs;
    private final BiometricPrompt prompt;
    private boolean locked, asking, turningOn, away, started;

    BiometricGate(MainActivity a,FrameLayout shell,LinearLayout r){
        activity=a;root=r;prefs=a.getSharedPreferences("biometric",Context.MODE_PRIVATE);
        prompt=new BiometricPrompt(a,ContextCompat.getMainExecutor(a),new BiometricPrompt.AuthenticationCallback(){
            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult x){
                asking=false;if(turningOn){prefs.edit().putBoolean("enabled",true).apply();activity.message("Ingreso con huella activado.");}show(false);}
            // A cancel or an error leaves the gate as it was: off while turning on, else locked.
            @Override public void onAuthenticationError(int c,CharSequence m){asking=false;if(turningOn)activity.message("No se activó el ingreso con huella.");}
        });
        cover=new LinearLayout(a);cover.setOrientation(LinearLayout.VERTICAL);cover.setGravity(Gravity.CENTER);cover.setBackgroundColor(Color.rgb(12,19,27));
        TextView t=new TextView(a);t.setText("Example Co · Mis sistemas\nUsa tu huella para continuar.");t.setTextColor(Color.WHITE);t.setTextSize(15);t.setGravity(Gravity.CENTER);t.setPadding(15,15,15,15);
        Button b=new Button(a);b.setText("Desbloquear");b.setAllCaps(false);b.setOnClickListener(v->ask(false));
        cover.addView(t);cover.addView(b);shell.addView(cover,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        show(enabled());
    }

    private void show(boolean lock){locked=lock;root.setVisibility(lock?View.INVISIBLE:View.VISIBLE);cover.setVisibility(lock?View.VISIBLE:View.GONE);}

    private void ask(boolean on){
        if(asking)return;asking=true;turningOn=on;
        prompt.authenticate(new BiometricPrompt.PromptInfo.Builder().setTitle(on?"Activar ingreso con huella":"Ingreso con huella")
            .setSubtitle("Example Co · Mis sistemas").setNegativeButtonText("Cancelar").setAllowedAuthenticators(WEAK).build());
    }

    boolean enabled(){return prefs.getBoolean("enabled",false);}
    boolean isLocked(){return locked;}

    void enable(){
        if(BiometricManager.from(activity).canAuthenticate(WEAK)!=BiometricManager.BIOMETRIC_SUCCESS){activity.message("Este teléfono no tiene una huella disponible. Regístrala en los ajustes de Android.");return;}
        ask(true);
    }

    void disable(){prefs.edit().putBoolean("enabled",false).apply();show(false);activity.message("Ingreso con huella desactivado.");}

    // At start the prompt waits until the first page has loaded.
    void loaded(String url){if(started)return;started=true;if(locked)ask(false);}

    // The prompt's own dialog pauses the activity too; that does not lock it again.
    void pause(){if(enabled()&&!asking){show(true);away=true;}}
    void resume(){if(away){away=false;if(locked)ask(false);}}

    void destroy(){if(asking)prompt.cancelAuthentication();}
}
