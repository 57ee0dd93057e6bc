/*
 * Robolectric tests that drive the menu item "Buscar actualización APK" against an HttpsServer
 * that ReleaseServer starts over a temporary folder. Each test first registers the installed
 * package at versionCode 1 with SIGNER, then tells the shadow package manager that both cache
 * files under updates/ parse as versionCode 2 by a chosen signer. serve writes the APK bytes and a
 * matching release.json into that folder. The first test follows the path from the offer dialog to
 * the verified dialog to an install intent; the second expects a toast and no started activity for
 * each refusal.
 */
package com.obmevia.sistemas;

import static com.obmevia.sistemas.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import releases.ReleaseServer;

/** The menu's update check against the release stand-in, through download, checks and installer. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
    /**
     * Signer given to the installed app; an archive signed by any other Signature must not be
     * installed, as refusalsInstallNothing checks.
     */
    static final Signature SIGNER=new Signature(new byte[]{1,2,3,4});
    @Rule public TemporaryFolder folder=new TemporaryFolder();

    /**
     * Attaches a SigningInfo holding just this one signature through its shadow, so code reading
     * the signer from the PackageInfo finds it.
     */
    static PackageInfo signed(PackageInfo p,Signature s){SigningInfo i=new SigningInfo();shadowOf(i).setSignatures(new Signature[]{s});p.signingInfo=i;return p;}

    // The installed app (versionCode 1, with its FileProvider) gets its signer; the downloaded file reads as versionCode 2 by the given signer.
    static MainActivity app(Signature apkSigner) throws Exception {
        MainActivity a=start();PackageManager pm=a.getPackageManager();
        // GET_PROVIDERS and GET_META_DATA are requested so the reinstalled package info still
        // lists the app's providers and meta-data.
        shadowOf(pm).installPackage(signed(pm.getPackageInfo(a.getPackageName(),PackageManager.GET_PROVIDERS|PackageManager.GET_META_DATA),SIGNER));
        archive(a,apkSigner);Thread.sleep(300);
        return a;
    }
    static void archive(MainActivity a,Signature s){
        PackageInfo apk=new PackageInfo();apk.packageName=a.getPackageName();apk.setLongVersionCode(2);signed(apk,s);
        // partial.apk and update.apk under the cache's updates folder get the same info, so
        // whichever file is parsed reads as versionCode 2 signed by s.
        for(String n:new String[]{"partial.apk","update.apk"})shadowOf(a.getPackageManager()).setPackageArchiveInfo(new File(a.getCacheDir(),"updates/"+n).getAbsolutePath(),apk);
    }

    // Writes the APK and its release.json; sha256 is the file's own unless one is given.
    File serve(long versionCode,String sha256) throws Exception {
        File apk=new File(folder.getRoot(),AppUpdates.APK);Files.write(apk.toPath(),("APK versión "+versionCode).getBytes("UTF-8"));
        // Hex SHA-256 of the bytes just written, two lowercase digits per byte; b&255 turns the
        // signed byte into 0..255, so a byte of -1 prints as ff.
        StringBuilder hex=new StringBuilder();for(byte b:MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath())))hex.append(String.format("%02x",b&255));
        // The release points at AppUpdates.ORIGIN plus the APK name and gives version "2.0" for
        // versionCode 2; bytes is the real file length, so only sha256 can be made to disagree.
        JSONObject r=new JSONObject().put("packageId","com.obmevia.sistemas").put("url",AppUpdates.ORIGIN+AppUpdates.APK).put("version",versionCode+".0")
            .put("versionCode",versionCode).put("minSdk",24).put("bytes",apk.length()).put("sha256",sha256==null?hex.toString():sha256);
        Files.write(new File(folder.getRoot(),"release.json").toPath(),r.toString().getBytes("UTF-8"));
        return folder.getRoot();
    }
    @Test public void menuCheckDownloadsVerifiesAndInstallsANewerApk() throws Exception {
        // versionCode 2 is newer than the installed 1, so the check offers the update, and the
        // dialog text starts with the version string.
        MainActivity a=app(SIGNER);HttpsServer s=ReleaseServer.start(serve(2,null));
        try{
            shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
            menu(a,"Buscar actualización APK");await(()->dialog()!=null);
            assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Versión 2.0."));
            // The first positive press accepts the download; the test then polls until the title
            // reports verification, since download and checks run on other threads.
            press(DialogInterface.BUTTON_POSITIVE);await(()->"Actualización verificada".equals(String.valueOf(shadowOf(dialog()).getTitle())));
            press(DialogInterface.BUTTON_POSITIVE);Intent i=shadowOf(a).getNextStartedActivity();assertNotNull(toast(),i);
            assertEquals(Intent.ACTION_INSTALL_PACKAGE,i.getAction());
            // The APK is handed to the installer through the app's FileProvider as a content URI,
            // with read permission granted by flag.
            assertEquals("content://com.obmevia.sistemas.fileprovider/updates/update.apk",i.getDataString());
            assertNotEquals(0,i.getFlags()&Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }finally{s.stop(0);}
    }

    @Test public void refusalsInstallNothing() throws Exception {
        MainActivity a=app(SIGNER);
        // No server is running yet, so the first check cannot connect and only a toast reports it.
        menu(a,"Buscar actualización APK");await(()->"No se pudo comprobar la actualización. La app volverá a intentarlo. Puedes seguir trabajando.".equals(toast()));
        HttpsServer s=ReleaseServer.start(serve(1,null));
        try{
            // versionCode 1 equals the installed one, so nothing is offered.
            menu(a,"Buscar actualización APK");await(()->String.valueOf(toast()).startsWith("Tu APK ya está actualizada: versión 1.0."));
            // Two refusals: with SIGNER the release lists a fixed sha256 in place of the file's
            // own, so the hash check fails; with the other Signature the hash matches but the
            // signer differs from the installed app.
            for(Signature apkSigner:new Signature[]{SIGNER,new Signature(new byte[]{9,9})}){
                serve(2,apkSigner==SIGNER?"0000000000000000000000000000000000000000000000000000000000000000":null);archive(a,apkSigner);
                // Resetting the toasts makes the awaited toast belong to this round, not the one
                // before.
                ShadowToast.reset();menu(a,"Buscar actualización APK");await(()->dialog()!=null&&dialog().isShowing());press(DialogInterface.BUTTON_POSITIVE);
                await(()->"No se pudo verificar la descarga. Intenta otra vez desde Actualizaciones.".equals(toast()));
                assertNull(shadowOf(a).getNextStartedActivity());
            }
        }finally{s.stop(0);}
    }
}
