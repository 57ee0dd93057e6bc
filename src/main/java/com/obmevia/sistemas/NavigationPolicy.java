package com.obmevia.sistemas;

import android.net.Uri;

import java.util.Arrays;
import java.util.Locale;

/** The sites the WebView may show, and the names the title row and the permission dialogs give them. */
final class NavigationPolicy {
    private NavigationPolicy(){}

    private static String host(Uri u){return u.getHost()==null?null:u.getHost().toLowerCase(Locale.ROOT);}
    private static int port(Uri u){return u.getPort()!=-1?u.getPort():"https".equalsIgnoreCase(u.getScheme())?443:"http".equalsIgnoreCase(u.getScheme())?80:-1;}

    // Only https on the three customer sites, on the default port; look-alike hosts such as
    // clientes.example.evil.test differ from them as a whole.
    static boolean allowed(String url){
        if(url==null)return false;Uri u=Uri.parse(url);
        return "https".equalsIgnoreCase(u.getScheme())&&port(u)==443&&Arrays.asList("clientes.example","bodebot.example","streaming.example").contains(host(u));
    }

    static String label(String url){
        if(url==null)return "";Uri u=Uri.parse(url);String h=host(u);
        if(!allowed(url))return h==null?url:h;
        if(h.equals("bodebot.example"))return "BODEBOT";
        if(h.equals("streaming.example"))return "Streaming";
        return String.valueOf(u.getPath()).matches("/sistemas(/.*)?")?"Mis sistemas":"Clientes Internet";
    }

    static boolean sameOrigin(String a,String b){
        if(a==null||b==null)return false;Uri x=Uri.parse(a),y=Uri.parse(b);
        return x.getScheme()!=null&&x.getScheme().equalsIgnoreCase(y.getScheme())&&host(x)!=null&&host(x).equals(host(y))&&port(x)==port(y);
    }
}
