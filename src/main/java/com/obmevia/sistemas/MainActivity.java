/*
 * Hosts one WebView in a layout built in code and keeps it on pages that NavigationPolicy accepts,
 * with a bottom dock for back, home, dictation, cancel and a menu. The WebView clients set up in
 * onCreate route JS dialogs, file picking, location and camera or microphone prompts through
 * native dialogs and runtime permissions. Each pending WebView callback is parked in a field until
 * onRequestPermissionsResult or onActivityResult completes it. Page exports arrive as base64 JSON
 * through a web message listener, wait in exportBytes while the system save dialog is open, and
 * are written on a background thread. Lifecycle callbacks forward pause, resume and destroy to the
 * voice, update and biometric helpers.
 */
package com.obmevia.sistemas;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

public final class MainActivity extends FragmentActivity {
    private WebView web;
    private TextView title, status;
    private Button cancel;
    private InlineVoice voice;
    private AppUpdates updates;
    private BiometricGate gate;
    /**
     * Pending file chooser callback between onShowFileChooser and request 71; it is answered with
     * null whenever it is replaced or dropped.
     */
    private ValueCallback<Uri[]> files;
    /**
     * Camera or microphone request the user approved, held with its origin until runtime
     * permissions resolve under request 102, so the origin can be rechecked against the page then
     * showing.
     */
    private PermissionRequest media;
    private String mediaOrigin;
    /**
     * Location callback and origin held the same way until request 103 resolves.
     */
    private GeolocationPermissions.Callback geo;
    private String geoOrigin;
    /**
     * Decoded export waiting for the save dialog (request 72); while non-null, new export messages
     * are ignored, so only one export is in flight.
     */
    private byte[] exportBytes;
    /**
     * Time of the last exit-warning back press, for the 2000 ms double-press exit.
     */
    private long lastBack;

    public void message(String s){Toast.makeText(this,s,Toast.LENGTH_LONG).show();}

    /**
     * Shared dock button style; zero minimum widths let the five weight-1 buttons split the dock
     * width equally.
     */
    private Button button(String s){
        Button b=new Button(this);b.setText(s);b.setTextSize(12);b.setTextColor(Color.rgb(233,240,248));
        b.setAllCaps(false);b.setMinWidth(0);b.setMinimumWidth(0);b.setPadding(8,3,8,3);
        b.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(30,49,64)));
        return b;
    }

    @Override public void onCreate(Bundle b){
        super.onCreate(b);
        WebView.setWebContentsDebuggingEnabled(false);
        LinearLayout root=new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(12,19,27));
        FrameLayout shell=new FrameLayout(this);
        shell.addView(root,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(shell);
        // FLAG_SECURE keeps the window out of screenshots and screen recordings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Pads root by the system bars, and on API 30+ also by the IME, so the dock stays above
        // the keyboard; older releases use the system window insets.
        root.setOnApplyWindowInsetsListener((v,i)->{
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){Insets s=i.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.ime());
                v.setPadding(s.left,s.top,s.right,s.bottom);}
            else v.setPadding(i.getSystemWindowInsetLeft(),i.getSystemWindowInsetTop(),i.getSystemWindowInsetRight(),i.getSystemWindowInsetBottom());
            return i;});

        title=new TextView(this);title.setText("Example Co · Mis sistemas");
        title.setTextColor(Color.WHITE);title.setTextSize(13);title.setPadding(15,7,15,7);
        root.addView(title);
        web=new WebView(this);web.setTag("digitalnet-web");web.setBackgroundColor(Color.rgb(12,19,27));
        // Zero height with weight 1 gives the WebView all the space the title, status line and
        // dock leave.
        root.addView(web,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1f));

        status=new TextView(this);status.setTextColor(Color.WHITE);status.setTextSize(13);
        status.setPadding(15,8,15,8);status.setVisibility(View.GONE);root.addView(status);
        LinearLayout dock=new LinearLayout(this);dock.setPadding(8,4,8,4);
        Button back=button("Volver"),home=button("Sistemas"),mic=button("Dictar"),more=button("Más");
        cancel=button("Cancelar");cancel.setVisibility(View.GONE);
        for(Button x:new Button[]{back,home,mic,cancel,more})
            dock.addView(x,new LinearLayout.LayoutParams(0,48,1f));
        root.addView(dock);
        // The mic and cancel buttons and the hidden status line are handed to InlineVoice.
        voice=new InlineVoice(this,web,mic,cancel,status);
        updates=new AppUpdates(this);
        back.setOnClickListener(v->goBack());
        // Every dock and menu navigation first calls voice.finish(false) so dictation stops before
        // the page changes.
        home.setOnClickListener(v->{voice.finish(false);web.loadUrl("https://clientes.example/sistemas");});
        more.setOnClickListener(v->{
            PopupMenu m=new PopupMenu(this,more);
            for(String x:new String[]{"Clientes Internet","BODEBOT","Streaming","Actualizar pantalla","Buscar actualización APK","Ingreso con huella"})m.getMenu().add(x);
            // Items are matched by title text; any title not matched above, here only the APK
            // update item, falls through to updates.check(true), so renaming an item changes its
            // action.
            m.setOnMenuItemClickListener(i->{
                voice.finish(false);
                String t=i.getTitle().toString();
                if(t.equals("Clientes Internet"))web.loadUrl("https://clientes.example/");
                else if(t.equals("BODEBOT"))web.loadUrl("https://bodebot.example/api/sso/start");
                else if(t.equals("Streaming"))web.loadUrl("https://streaming.example/api/sso/start");
                else if(t.equals("Actualizar pantalla"))new AlertDialog.Builder(this).setMessage("¿Actualizar esta pantalla? Guarda primero lo que estés escribiendo.").setPositiveButton("Actualizar",(d,w)->web.reload()).setNegativeButton("Volver",null).show();
                else if(t.equals("Ingreso con huella")){if(gate.enabled())gate.disable();else gate.enable();}
                else updates.check(true);
                return true;
            });m.show();
        });
        // JavaScript and DOM storage are needed by the injected download hook; file access is off
        // and mixed content is never loaded.
        WebSettings s=web.getSettings();s.setJavaScriptEnabled(true);s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);s.setAllowContentAccess(true);s.setGeolocationEnabled(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setMediaPlaybackRequiresUserGesture(true);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)s.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);
        web.setWebViewClient(new WebViewClient(){
            @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){
                // Returning false keeps allowed URLs in the WebView; all other URLs are blocked
                // here, and only main-frame navigations with a user gesture go to openExternal.
                if(NavigationPolicy.allowed(r.getUrl().toString()))return false;
                if(r.isForMainFrame()&&r.hasGesture())openExternal(r.getUrl());return true;
            }
            @Override public void onPageStarted(WebView v,String u,Bitmap i){voice.finish(false);title.setText("Example Co · "+NavigationPolicy.label(u));}
            @Override public void onPageFinished(WebView v,String u){
                // gate is assigned later in onCreate, so a page event before then skips it.
                if(gate!=null)gate.loaded(u);
                CookieManager.getInstance().flush();
                // A new document loses the window flag set by the hook, so it is reinstalled after
                // each allowed page finishes.
                if(NavigationPolicy.allowed(u))installDownloadHook();
            }
            // Certificate errors always cancel the load; there is no path that proceeds.
            @Override public void onReceivedSslError(WebView v,SslErrorHandler h,SslError e){h.cancel();message("No se pudo verificar la conexión segura. No se enviaron tus datos.");}
            @Override public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError e){
                // Only main-frame failures show the dialog; failed subresources are ignored.
                if(r.isForMainFrame())new AlertDialog.Builder(MainActivity.this)
                    .setTitle("No se pudo conectar")
                    .setMessage("Comprueba tu conexión. No repitas un cobro sin revisar si se guardó.")
                    .setPositiveButton("Mis sistemas",(d,w)->web.loadUrl("https://clientes.example/sistemas"))
                    .setNegativeButton("Cerrar",null).show();
            }
        });
        web.setWebChromeClient(new WebChromeClient(){
            // Dialogs from pages outside the policy are cancelled silently; returning true means
            // the app resolves the JsResult, and the cancel listener resolves it when the dialog
            // is dismissed with back.
            @Override public boolean onJsAlert(WebView v,String u,String m,JsResult r){if(!NavigationPolicy.allowed(u)){r.cancel();return true;}
                new AlertDialog.Builder(MainActivity.this).setMessage(m).setPositiveButton("Entendido",(d,w)->r.confirm()).setOnCancelListener(d->r.cancel()).show();return true;}
            @Override public boolean onJsConfirm(WebView v,String u,String m,JsResult r){if(!NavigationPolicy.allowed(u)){r.cancel();return true;}
                new AlertDialog.Builder(MainActivity.this).setMessage(m).setPositiveButton("Confirmar",(d,w)->r.confirm()).setNegativeButton("Cancelar",(d,w)->r.cancel()).setOnCancelListener(d->r.cancel()).show();return true;}
            @Override public boolean onShowFileChooser(WebView v,ValueCallback<Uri[]> c,FileChooserParams p){
                if(!NavigationPolicy.allowed(v.getUrl())){c.onReceiveValue(null);return true;}
                // An older pending chooser is answered with null before being replaced.
                if(files!=null)files.onReceiveValue(null);files=c;Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                ArrayList<String> a=new ArrayList<>();
                for(String t:p.getAcceptTypes())for(String x:t.split(","))if(x.trim().matches("[A-Za-z0-9.+*-]+/[A-Za-z0-9.+*-]+"))a.add(x.trim());
                i.setType(a.size()==1?a.get(0):"*/*");if(a.size()>1)i.putExtra(Intent.EXTRA_MIME_TYPES,a.toArray(new String[0]));
                // If no activity can handle the intent, the callback is answered with null and
                // cleared.
                try{startActivityForResult(i,71);}catch(Exception e){files.onReceiveValue(null);files=null;message("No se pudo abrir el selector de archivos.");}
                return true;
            }
            @Override public void onGeolocationPermissionsShowPrompt(String o,GeolocationPermissions.Callback c){
                // Location is refused outright unless the requesting origin matches the page
                // showing.
                if(!NavigationPolicy.sameOrigin(o,web.getUrl())){c.invoke(o,false,false);return;}
                new AlertDialog.Builder(MainActivity.this).setTitle("Compartir tu ubicación")
                    .setMessage("¿Permitir que "+NavigationPolicy.label(o)+" use tu ubicación para esta solicitud?")
                    .setPositiveButton("Permitir",(d,w)->{if(geo!=null)geo.invoke(geoOrigin,false,false);geo=c;geoOrigin=o;
                        if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED)finishGeo();
                        else requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},103);})
                    .setNegativeButton("Ahora no",(d,w)->c.invoke(o,false,false)).setOnCancelListener(d->c.invoke(o,false,false)).show();
            }
            // Posted to the UI thread because dialogs and the media fields are touched here.
            @Override public void onPermissionRequest(PermissionRequest r){runOnUiThread(()->{
                String o=r.getOrigin().toString();
                if(!NavigationPolicy.sameOrigin(o,web.getUrl())){r.deny();return;}
                // Any resource other than audio or video capture denies the whole request.
                for(String x:r.getResources())if(!x.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)&&!x.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)){r.deny();return;}
                new AlertDialog.Builder(MainActivity.this).setTitle("Cámara o micrófono")
                    .setMessage("¿Permitirlo para esta solicitud de "+NavigationPolicy.label(o)+"?")
                    .setPositiveButton("Permitir",(d,w)->{
                        if(media!=null)media.deny();media=r;mediaOrigin=o;ArrayList<String> need=new ArrayList<>();
                        // Audio maps to RECORD_AUDIO and every other resource, here only video, to
                        // CAMERA; only permissions not yet granted are requested.
                        for(String t:r.getResources()){String p=t.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)?Manifest.permission.RECORD_AUDIO:Manifest.permission.CAMERA;if(checkSelfPermission(p)!=PackageManager.PERMISSION_GRANTED)need.add(p);}
                        if(need.isEmpty())finishMedia();else requestPermissions(need.toArray(new String[0]),102);})
                    .setNegativeButton("Ahora no",(d,w)->r.deny()).setOnCancelListener(d->r.deny()).show();
            });}
            // A cancelled request is dropped so finishMedia will not grant or deny it.
            @Override public void onPermissionRequestCanceled(PermissionRequest r){if(media==r)media=null;}
        });
        if(WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
            WebViewCompat.addWebMessageListener(web,"DigitalnetDownloads",new HashSet<>(Arrays.asList("https://clientes.example","https://bodebot.example","https://streaming.example")),(v,m,u,main,reply)->{
                // Only main-frame messages from the origin of the page showing are handled, and
                // none while an export is pending.
                if(!main||!NavigationPolicy.sameOrigin(u.toString(),v.getUrl())||exportBytes!=null)return;
                // The 6,000,000-character cap leaves room for the JSON fields around base64 of the
                // 4,000,000-byte limit, which takes about 5,333,336 characters.
                try{String raw=m.getData();if(raw==null||raw.length()>6_000_000)throw new Exception();JSONObject o=new JSONObject(raw);
                    // Characters outside letters, digits, dot, underscore, space and hyphen become
                    // underscores, and the name is cut to 100 characters: "report/1?.csv" becomes
                    // "report_1_.csv".
                    String name=o.optString("filename","archivo").replaceAll("[^A-Za-z0-9._ -]","_");if(name.length()>100)name=name.substring(0,100);
                    // Any MIME type not in the list is replaced with application/octet-stream.
                    String mime=o.optString("mime","application/octet-stream");if(!Arrays.asList("text/csv","text/plain","application/pdf","application/json","application/octet-stream","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").contains(mime))mime="application/octet-stream";
                    // Oversized data throws, and the catch clears exportBytes so the next export
                    // is accepted.
                    exportBytes=Base64.decode(o.getString("base64"),Base64.DEFAULT);if(exportBytes.length>4_000_000)throw new Exception();
                    Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType(mime);i.putExtra(Intent.EXTRA_TITLE,name);startActivityForResult(i,72);
                }catch(Exception e){exportBytes=null;message("No se pudo exportar este archivo. Puedes usar el navegador.");}
            });
        // Direct https downloads open in another app via openExternal; other schemes, such as
        // blob:, get a hint to use the page's export button.
        web.setDownloadListener((u,x,d,m,n)->{if(u.startsWith("https://"))openExternal(Uri.parse(u));else message("Usa el botón de exportar del sistema o abre el informe en el navegador.");});
        gate=new BiometricGate(this,shell,root);
        if(WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
            WebViewCompat.addWebMessageListener(web,"DigitalnetBiometric",new HashSet<>(Arrays.asList("https://clientes.example","https://streaming.example")),(v,m,u,main,reply)->{
                // Only the exact message "enable" turns on biometric login, and only while the
                // gate is not locked.
                if(main&&NavigationPolicy.sameOrigin(u.toString(),v.getUrl())&&!gate.isLocked()&&"enable".equals(m.getData()))gate.enable();
            });
        // A fresh start loads the systems page; a restored state falls back to it if its URL is no
        // longer allowed.
        if(b==null)web.loadUrl("https://clientes.example/sistemas");else{web.restoreState(b);if(!NavigationPolicy.allowed(web.getUrl()))web.loadUrl("https://clientes.example/sistemas");}
    }

    // Intercepts clicks on blob download links and hands the file to the app through the message listener.
    private void installDownloadHook(){
        if(!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))return;
        // The window flag stops duplicate listeners on one document; the capture-phase listener
        // handles only a[download] links with blob: URLs, applies the same 4,000,000-byte limit as
        // the native side, and splits the data URL at its comma to keep just the base64.
        web.evaluateJavascript("(()=>{if(window.__dnDownloadHook)return;window.__dnDownloadHook=true;"
            +"document.addEventListener('click',async e=>{let a=e.target.closest&&e.target.closest('a[download]');"
            +"if(!a||!a.href.startsWith('blob:'))return;e.preventDefault();try{let b=await(await fetch(a.href)).blob();"
            +"if(b.size>4000000){alert('Este archivo es grande. Ábrelo desde el navegador.');return;}"
            +"let r=new FileReader();r.onload=()=>DigitalnetDownloads.postMessage(JSON.stringify({filename:a.download||'archivo',mime:b.type||'application/octet-stream',base64:String(r.result).split(',')[1]}));"
            +"r.readAsDataURL(b);}catch(err){alert('No se pudo preparar la descarga.');}},true)})()",null);
    }

    private void openExternal(Uri u){
        // Schemes outside this list are ignored; a URI with no scheme also fails the contains
        // check.
        if(!Arrays.asList("https","tel","mailto","geo","whatsapp").contains(u.getScheme()))return;
        try{startActivity(new Intent(Intent.ACTION_VIEW,u));}catch(Exception e){message("No hay una aplicación disponible para abrir este enlace.");}
    }
    private void finishGeo(){
        if(geo==null)return;
        // Grants only if coarse location is held and the page still has the requesting origin;
        // retain is false.
        boolean a=checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED&&NavigationPolicy.sameOrigin(geoOrigin,web.getUrl());
        geo.invoke(geoOrigin,a,false);geo=null;
    }

    private void finishMedia(){
        if(media==null)return;
        boolean ok=NavigationPolicy.sameOrigin(mediaOrigin,web.getUrl());
        // ok is ANDed per resource, so one missing permission denies the whole request.
        for(String r:media.getResources())ok&=checkSelfPermission(r.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)?Manifest.permission.RECORD_AUDIO:Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED;
        if(ok)media.grant(media.getResources());else media.deny();
        media=null;
    }

    @Override public void onRequestPermissionsResult(int c,String[] p,int[] r){
        super.onRequestPermissionsResult(c,p,r);
        // Dictation starts through voice.begin only if the first permission in request 101 was
        // granted.
        if(c==101){if(r.length>0&&r[0]==PackageManager.PERMISSION_GRANTED)voice.begin();else message("Puedes escribir sin usar el micrófono.");}
        else if(c==102)finishMedia();
        else if(c==103)finishGeo();
    }

    private void goBack(){
        // While the biometric gate is locked, back closes the activity.
        if(gate!=null&&gate.isLocked()){finish();return;}
        voice.finish(false);
        // On allowed pages an open HTML dialog is closed first; the script returns the string
        // "true" only then, and any other result navigates back.
        if(NavigationPolicy.allowed(web.getUrl())) web.evaluateJavascript(
            "(()=>{let d=document.querySelector('dialog[open]');if(d){d.close();return true;}return false;})()",
            r->{if(!"true".equals(r))navigateBack();});
        else navigateBack();
    }
    private void navigateBack(){
        // Order: WebView history, then the systems page, then exit on a second press within 2000
        // ms.
        if(web.canGoBack()) web.goBack();
        else if(!"https://clientes.example/sistemas".equals(web.getUrl())) web.loadUrl("https://clientes.example/sistemas");
        else if(System.currentTimeMillis()-lastBack<2000) finish();
        else{lastBack=System.currentTimeMillis();message("Pulsa Volver otra vez para cerrar la app.");}
    }
    @Override public void onBackPressed(){goBack();}
    @Override protected void onSaveInstanceState(Bundle b){super.onSaveInstanceState(b);web.saveState(b);}
    /**
     * Dictation stops and cookies are flushed before the WebView pauses; super.onPause runs last.
     */
    @Override protected void onPause(){voice.finish(false);if(updates!=null)updates.pause();if(gate!=null)gate.pause();CookieManager.getInstance().flush();web.onPause();super.onPause();}
    @Override protected void onResume(){super.onResume();if(gate!=null)gate.resume();if(web!=null)web.onResume();if(updates!=null)updates.resume();}

    @Override protected void onActivityResult(int c,int r,Intent d){
        super.onActivityResult(c,r,d);
        // Only a content: URI with RESULT_OK is passed to the page; anything else answers null,
        // and the callback is cleared.
        if(c==71&&files!=null){Uri u=d==null?null:d.getData();files.onReceiveValue(r==RESULT_OK&&u!=null&&"content".equals(u.getScheme())?new Uri[]{u}:null);files=null;return;}
        // exportBytes is cleared before the result is checked, so a cancelled save frees the data
        // and unblocks the next export.
        if(c!=72)return;byte[] bytes=exportBytes;exportBytes=null;if(r!=RESULT_OK||d==null||d.getData()==null||bytes==null)return;Uri u=d.getData();
        // The write runs off the UI thread, and both messages are posted back to it.
        new Thread(()->{try(OutputStream o=getContentResolver().openOutputStream(u)){o.write(bytes);runOnUiThread(()->message("Archivo guardado."));}catch(Exception e){runOnUiThread(()->message("No se pudo guardar el archivo."));}}).start();
    }
    @Override protected void onDestroy(){
        // Pending chooser, media and location callbacks are answered negatively before the helpers
        // and the WebView are destroyed.
        if(files!=null)files.onReceiveValue(null);if(media!=null)media.deny();if(geo!=null)geo.invoke(geoOrigin,false,false);exportBytes=null;
        if(gate!=null)gate.destroy();voice.destroy();updates.destroy();web.destroy();super.onDestroy();
    }
}
