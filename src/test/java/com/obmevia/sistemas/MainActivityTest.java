/*
 * Robolectric tests that start MainActivity and drive it as a user would. Helpers find buttons by
 * their text in the view tree, open entries of the Más popup menu, press dialog buttons, and call
 * the WebView's clients directly with hand-built requests. The other test classes import these
 * helpers statically, so changing a helper changes those tests as well. idle runs the main looper
 * after each action, and await polls for work done on other threads. The tests cover start-up,
 * which sites stay inside, Back, the menu, page alerts, uploads, page permissions, exported files
 * and connection errors.
 */
package com.obmevia.sistemas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The activity as Android starts it, driven through its own views and clients. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Start page the activity loads; several tests expect Back, Sistemas or an error dialog to
     * return to it.
     */
    static final String HOME="https://clientes.example/sistemas";

    static MainActivity start(){return Robolectric.buildActivity(MainActivity.class).setup().get();}
    /**
     * Found by its tag anywhere under the decor view, so tests need not know the layout above it.
     */
    static WebView web(Activity a){return a.getWindow().getDecorView().findViewWithTag("digitalnet-web");}
    /**
     * Depth-first search; the first Button whose text equals the given one wins and null comes
     * back if none does, so a misspelled label fails as a NullPointerException at the click.
     */
    static Button button(View v,String text){
        if(v instanceof Button&&text.contentEquals(((Button)v).getText()))return (Button)v;
        for(int i=0;v instanceof ViewGroup&&i<((ViewGroup)v).getChildCount();i++){Button b=button(((ViewGroup)v).getChildAt(i),text);if(b!=null)return b;}
        return null;
    }
    static void click(Activity a,String text){button(a.getWindow().getDecorView(),text).performClick();idle();}
    /**
     * Clicks Más, finds the item by its title in the latest popup and calls the menu's listener
     * directly; an unknown title does nothing.
     */
    static void menu(Activity a,String item){
        click(a,"Más");PopupMenu m=ShadowPopupMenu.getLatestPopupMenu();
        for(int i=0;i<m.getMenu().size();i++)if(m.getMenu().getItem(i).getTitle().toString().equals(item))shadowOf(m).getOnMenuItemClickListener().onMenuItemClick(m.getMenu().getItem(i));
        idle();
    }
    /**
     * Child 0 of the web view's parent is the title row.
     */
    static String title(Activity a){return ((TextView)((ViewGroup)web(a).getParent()).getChildAt(0)).getText().toString();}
    static void idle(){shadowOf(Looper.getMainLooper()).idle();}
    static AlertDialog dialog(){return ShadowAlertDialog.getLatestAlertDialog();}
    static void press(int which){dialog().getButton(which).performClick();idle();}
    static String toast(){return ShadowToast.getTextOfLatestToast();}
    // Waits for work that the activity hands to other threads.
    static void await(BooleanSupplier done)throws InterruptedException{for(int i=0;i<300&&!done.getAsBoolean();i++){Thread.sleep(50);idle();}assertTrue(toast(),done.getAsBoolean());Thread.sleep(100);}
    /**
     * Minimal request where only the URL, the main-frame flag and the gesture flag vary; the
     * method is GET and the headers are empty.
     */
    static WebResourceRequest request(String url,boolean main,boolean gesture){return new WebResourceRequest(){
        public Uri getUrl(){return Uri.parse(url);} public boolean isForMainFrame(){return main;} public boolean isRedirect(){return false;}
        public boolean hasGesture(){return gesture;} public String getMethod(){return "GET";} public Map<String,String> getRequestHeaders(){return new HashMap<>();}};}

    /**
     * Native graphics mode lets decor.draw render real pixels for the screenshot written to
     * target/screen.png.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startShowsTheSystemsPageAndTheDock() throws Exception {
        MainActivity a=start();View decor=a.getWindow().getDecorView();
        assertEquals(HOME,shadowOf(web(a)).getLastLoadedUrl());
        // The window must carry FLAG_SECURE.
        assertNotEquals(0,a.getWindow().getAttributes().flags&WindowManager.LayoutParams.FLAG_SECURE);
        assertEquals("Example Co · Mis sistemas",title(a));
        for(String b:new String[]{"Volver","Sistemas","Dictar","Más"})assertEquals(View.VISIBLE,button(decor,b).getVisibility());
        assertEquals(View.GONE,button(decor,"Cancelar").getVisibility());
        Bitmap shot=Bitmap.createBitmap(decor.getWidth(),decor.getHeight(),Bitmap.Config.ARGB_8888);decor.draw(new Canvas(shot));
        try(FileOutputStream o=new FileOutputStream("target/screen.png")){shot.compress(Bitmap.CompressFormat.PNG,100,o);}
    }

    @Test public void allowedSitesStayInsideAndOthersOpenOutside(){
        MainActivity a=start();WebView w=web(a);WebViewClient c=shadowOf(w).getWebViewClient();
        // An allowed site loads inside the WebView, so the client returns false.
        assertFalse(c.shouldOverrideUrlLoading(w,request("https://bodebot.example/panel",true,true)));
        // Another site is blocked without opening anything unless the request is both for the main
        // frame and from a user gesture.
        assertTrue(c.shouldOverrideUrlLoading(w,request("https://evil.test/",true,false)));
        assertTrue(c.shouldOverrideUrlLoading(w,request("https://evil.test/",false,true)));
        assertNull(shadowOf(a).getNextStartedActivity());
        // Only with both flags set does the URL go out as an ACTION_VIEW intent.
        assertTrue(c.shouldOverrideUrlLoading(w,request("https://evil.test/",true,true)));
        Intent out=shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW,out.getAction());assertEquals("https://evil.test/",out.getDataString());
        // A javascript: URL is blocked and never sent outside.
        assertTrue(c.shouldOverrideUrlLoading(w,request("javascript:alert(1)",true,true)));
        assertNull(shadowOf(a).getNextStartedActivity());
        // The title row follows the page start: the streaming site's label is joined to the app
        // name.
        c.onPageStarted(w,"https://streaming.example/api/sso/start",null);
        assertEquals("Example Co · Streaming",title(a));
    }

    @Test public void backClosesThePageDialogThenGoesHomeThenClosesOnTheSecondPress(){
        // With no history, Back first runs script in the page; an answer of "true" means the page
        // handled it, so nothing else happens.
        MainActivity a=start();WebView w=web(a);shadowOf(w).setCanGoBack(false);
        click(a,"Volver");shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertNull(toast());assertFalse(a.isFinishing());
        // From another allowed site, an unhandled Back loads HOME.
        w.loadUrl("https://bodebot.example/panel");a.onBackPressed();shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(HOME,shadowOf(w).getLastLoadedUrl());
        // At HOME the first unhandled press only warns; the second finishes the activity.
        click(a,"Volver");shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals("Pulsa Volver otra vez para cerrar la app.",toast());assertFalse(a.isFinishing());
        click(a,"Volver");shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(a.isFinishing());
        // Sistemas loads HOME from any page.
        w.loadUrl("https://streaming.example/");click(a,"Sistemas");
        assertEquals(HOME,shadowOf(w).getLastLoadedUrl());
    }

    @Test public void moreMenuOpensTheSitesAndAsksBeforeReloading(){
        MainActivity a=start();WebView w=web(a);
        // BODEBOT and Streaming open through their /api/sso/start path, while Clientes Internet
        // opens the site root.
        menu(a,"BODEBOT");assertEquals("https://bodebot.example/api/sso/start",shadowOf(w).getLastLoadedUrl());
        menu(a,"Streaming");assertEquals("https://streaming.example/api/sso/start",shadowOf(w).getLastLoadedUrl());
        menu(a,"Clientes Internet");assertEquals("https://clientes.example/",shadowOf(w).getLastLoadedUrl());
        // Reload waits for confirmation in a dialog and runs once after OK.
        menu(a,"Actualizar pantalla");assertEquals(0,shadowOf(w).getReloadInvocations());
        press(DialogInterface.BUTTON_POSITIVE);assertEquals(1,shadowOf(w).getReloadInvocations());
    }

    @Test public void pageAlertsShowOnlyForAllowedPages(){
        MainActivity a=start();WebView w=web(a);WebChromeClient c=shadowOf(w).getWebChromeClient();boolean[] got={false};JsResult other=new JsResult(r->{});
        // Alerts from other pages are cancelled and no dialog appears.
        assertTrue(c.onJsAlert(w,"https://evil.test/","hola",other));assertTrue(shadowOf(other).wasCancelled());assertNull(dialog());
        assertTrue(c.onJsAlert(w,HOME,"Guardado",new JsResult(r->got[0]=r.getResult())));
        // The page's JsResult stays pending until OK is pressed, and only then reports
        // confirmation.
        assertEquals("Guardado",shadowOf(dialog()).getMessage());assertFalse(got[0]);
        press(DialogInterface.BUTTON_POSITIVE);assertTrue(got[0]);
    }

    @Test public void uploadPassesOnlyContentUris(){
        MainActivity a=start();WebView w=web(a);WebChromeClient c=shadowOf(w).getWebChromeClient();Uri[][] got=new Uri[1][];
        WebChromeClient.FileChooserParams p=new WebChromeClient.FileChooserParams(){
            public int getMode(){return MODE_OPEN;} public String[] getAcceptTypes(){return new String[]{"text/csv"};} public boolean isCaptureEnabled(){return false;}
            public CharSequence getTitle(){return null;} public String getFilenameHint(){return null;} public Intent createIntent(){return null;}};
        Uri picked=Uri.parse("content://documentos/1");
        // Three rounds: a content URI is passed on, a file URI gives null, and cancelling gives
        // null.
        for(Uri result:new Uri[]{picked,Uri.parse("file:///sdcard/a.csv"),null}){
            // got starts as an empty array, so a null afterwards shows the callback really ran
            // with null.
            got[0]=new Uri[0];assertTrue(c.onShowFileChooser(w,v->got[0]=v,p));
            Intent i=shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT,i.getAction());assertEquals("text/csv",i.getType());
            shadowOf(a).receiveResult(i,result==null?Activity.RESULT_CANCELED:Activity.RESULT_OK,result==null?null:new Intent().setData(result));
            if(result==picked)assertArrayEquals(new Uri[]{picked},got[0]);else assertNull(got[0]);
        }
    }

    /**
     * PermissionRequest whose origin is the Clientes site; granted stays null until grant or deny
     * runs.
     */
    static class Media extends PermissionRequest {
        final String[] resources;Boolean granted;
        Media(String... r){resources=r;}
        public Uri getOrigin(){return Uri.parse("https://clientes.example/");} public String[] getResources(){return resources;}
        public void grant(String[] r){granted=true;} public void deny(){granted=false;}
    }

    @Test public void pagePermissionsAskForTheSameOriginOnly(){
        MainActivity a=start();WebView w=web(a);WebChromeClient c=shadowOf(w).getWebChromeClient();boolean[][] geo=new boolean[2][];
        GeolocationPermissions.Callback other=(o,allow,keep)->geo[0]=new boolean[]{allow};
        // bodebot.example is not the origin of the loaded page, so the request is refused without
        // a dialog.
        c.onGeolocationPermissionsShowPrompt("https://bodebot.example",other);assertFalse(geo[0][0]);assertNull(dialog());
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Same origin with location already granted: the dialog names the site by its label.
        c.onGeolocationPermissionsShowPrompt("https://clientes.example",(o,allow,keep)->geo[1]=new boolean[]{allow});
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("Clientes Internet"));
        press(DialogInterface.BUTTON_POSITIVE);assertTrue(geo[1][0]);
        // The protected media ID is denied straight away.
        Media drm=new Media(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);c.onPermissionRequest(drm);assertFalse(drm.granted);
        // Camera is confirmed in the dialog but not yet held by the app, so code 102 requests it
        // and the page request waits; the granted result then grants it.
        Media camera=new Media(PermissionRequest.RESOURCE_VIDEO_CAPTURE);c.onPermissionRequest(camera);press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(102,shadowOf(a).getLastRequestedPermission().requestCode);assertNull(camera.granted);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(102,new String[]{Manifest.permission.CAMERA},new int[]{PackageManager.PERMISSION_GRANTED});assertTrue(camera.granted);
    }

    // Robolectric's WebView has no message listener: these stand in for the WebView provider.
    static final Map<String,WebViewCompat.WebMessageListener> listeners=new HashMap<>();
    /**
     * Reports every WebView feature as supported, so the activity goes on to register its message
     * listeners.
     */
    @Implements(WebViewFeature.class) public static class Feature {@Implementation public static boolean isFeatureSupported(String f){return true;}}
    @Implements(WebViewCompat.class) public static class Compat {
        /**
         * Records each listener by name so the test can post messages to it directly.
         */
        @Implementation public static void addWebMessageListener(WebView w,String name,Set<String> origins,WebViewCompat.WebMessageListener l){listeners.put(name,l);}
    }

    @Test @Config(shadows={Feature.class,Compat.class})
    public void exportedFilesAreSavedWithACleanName() throws Exception {
        MainActivity a=start();WebView w=web(a);WebViewCompat.WebMessageListener l=listeners.get("DigitalnetDownloads");Uri page=Uri.parse("https://clientes.example");
        // Malformed JSON ends in the export-failed toast.
        l.onPostMessage(w,new WebMessageCompat("{nada"),page,true,null);
        assertEquals("No se pudo exportar este archivo. Puedes usar el navegador.",toast());
        // A payload of 4,000,001 encoded bytes is refused without opening a save dialog.
        l.onPostMessage(w,new WebMessageCompat("{\"base64\":\""+Base64.encodeToString(new byte[4_000_001],Base64.NO_WRAP)+"\"}"),page,true,null);
        assertNull(shadowOf(a).getNextStartedActivityForResult());ShadowToast.reset();
        // Slashes and colons in the filename become underscores, so a/b:c.csv is offered as
        // a_b_c.csv with its given MIME type.
        l.onPostMessage(w,new WebMessageCompat("{\"filename\":\"a/b:c.csv\",\"mime\":\"text/csv\",\"base64\":\"aG9sYQ==\"}"),page,true,null);
        Intent i=shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT,i.getAction());assertEquals("text/csv",i.getType());assertEquals("a_b_c.csv",i.getStringExtra(Intent.EXTRA_TITLE));
        Uri saved=Uri.parse("content://documentos/a_b_c.csv");ByteArrayOutputStream out=new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(saved,out);shadowOf(a).receiveResult(i,Activity.RESULT_OK,new Intent().setData(saved));
        // The decoded bytes are written on another thread, hence the wait before checking the
        // stream.
        await(()->"Archivo guardado.".equals(toast()));assertEquals("hola",out.toString());
        // Ordinary downloads are handed to an outside app by their URL.
        shadowOf(w).getDownloadListener().onDownloadStart("https://clientes.example/informe.pdf","",null,"application/pdf",0);
        assertEquals("https://clientes.example/informe.pdf",shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test public void connectionErrorsAreReported(){
        MainActivity a=start();WebView w=web(a);WebViewClient c=shadowOf(w).getWebViewClient();boolean[] cancelled={false};
        // An SSL error is cancelled and the user is told no data was sent.
        c.onReceivedSslError(w,new SslErrorHandler(){@Override public void cancel(){cancelled[0]=true;}},null);
        assertTrue(cancelled[0]);assertEquals("No se pudo verificar la conexión segura. No se enviaron tus datos.",toast());
        // An error in a subresource shows nothing.
        c.onReceivedError(w,request("https://clientes.example/logo.png",false,false),null);assertNull(dialog());
        // A main-frame error shows a dialog whose positive button goes back to HOME.
        w.loadUrl("https://bodebot.example/panel");c.onReceivedError(w,request("https://bodebot.example/panel",true,false),null);
        assertEquals("No se pudo conectar",shadowOf(dialog()).getTitle());
        press(DialogInterface.BUTTON_POSITIVE);assertEquals(HOME,shadowOf(w).getLastLoadedUrl());
    }
}
