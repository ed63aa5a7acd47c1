package app.weather;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

/**
 * Opening Swish and Vipps/MobilePay with the configured payee number.
 */
final class Pay {

    static final String SWISH_PKG = "se.bankgirot.swish";
    static final String[] VIPPS_PKGS = {"no.dnb.vipps", "dk.danskebank.mobilepay"};

    private Pay() {
    }

    /** 0046… / 0… / 46… -> "46…" (no +, no spaces) for Swish. Empty if not valid. */
    static String swishNumber(String raw) {
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            if (Character.isDigit(raw.charAt(i))) sb.append(raw.charAt(i));
        }
        String d = sb.toString();
        // A leading "00" is dropped from "0046…", e.g. "0046701234567" becomes "46701234567".
        // Input that already starts with "46" passes through unchanged.
        if (d.startsWith("0046")) d = d.substring(2);
        else if (d.startsWith("0")) d = "46" + d.substring(1);
        // Anything other than 46 followed by 8 to 10 digits gives "", which callers treat as no
        // number set.
        return d.matches("46\\d{8,10}") ? d : "";
    }

    /** Vipps/MobilePay take the international number with a +. Empty if not valid. */
    static String vippsNumber(String raw) {
        String s = swishNumber(raw);
        return s.isEmpty() ? "" : "+" + s;
    }

    /**
     * The note next to the payment. Only letters, digits and a few
     * punctuation characters; length capped at 50.
     */
    static String cleanMessage(String msg) {
        if (msg == null) return "";
        StringBuilder sb = new StringBuilder();
        String ok = " .,-_!?:()";
        // The cap is checked before each append, so at most 50 characters are kept and the rest of
        // the note is dropped.
        for (int i = 0; i < msg.length() && sb.length() < 50; i++) {
            char c = msg.charAt(i);
            if (Character.isLetterOrDigit(c) || ok.indexOf(c) >= 0) sb.append(c);
        }
        // Trimming comes after the cap, so the result can be shorter than 50.
        return sb.toString().trim();
    }

    /** Swish universal link. Empty if number not valid. */
    static String swishUrl(String numberOrPhone, String message) {
        String num = swishNumber(numberOrPhone);
        if (num.isEmpty()) return "";
        String msg = cleanMessage(message);
        return "https://app.swish.nu/1/p/sw/?sw=" + num +
                (msg.isEmpty() ? "" : "&msg=" + Uri.encode(msg));
    }

    /** Swish long form: swish://payment?data=... as a fallback. */
    static String swishDataUrl(String numberOrPhone, String message) {
        String num = swishNumber(numberOrPhone);
        if (num.isEmpty()) return "";
        String msg = cleanMessage(message);
        StringBuilder j = new StringBuilder();
        j.append("{\"version\":1,\"payee\":{\"value\":\"").append(num)
                .append("\",\"editable\":false}");
        if (!msg.isEmpty()) {
            // The JSON is built by hand, so a quote or backslash in the note would end or escape
            // the string value.
            j.append(",\"message\":{\"value\":\"").append(msg.replace("\\", "").replace("\"", ""))
                    .append("\",\"editable\":false}");
        }
        j.append("}");
        // The whole JSON object is percent-encoded as the single data value.
        return "swish://payment?data=" + Uri.encode(j.toString());
    }

    static boolean installed(Context c, String pkg) {
        try {
            c.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    static boolean swishAvailable() {
        return !swishNumber(Cfg.swishRaw()).isEmpty();
    }

    static boolean vippsAvailable() {
        return !vippsNumber(Cfg.vippsRaw()).isEmpty();
    }

    /**
     * Opens Swish with the number filled in. 0 = opened, 1 = app missing,
     * 2 = number missing or Swish did not respond.
     */
    static int openSwish(Activity a, String message) {
        String url = swishUrl(Cfg.swishRaw(), message);
        if (url.isEmpty()) return 2;
        // Checked before trying the links, so 1 (no app) stays apart from 2 (app did not respond).
        if (!installed(a, SWISH_PKG)) return 1;
        // The short link is tried first and the data form second. Both come from the same valid
        // number, so neither is empty here.
        String[] tries = {url, swishDataUrl(Cfg.swishRaw(), message)};
        for (String u : tries) {
            try {
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))
                        .setPackage(SWISH_PKG));
                return 0;
            } catch (ActivityNotFoundException | SecurityException e) {
                // next format
            }
        }
        return 2;
    }

    /**
     * Opens Vipps (or MobilePay) — but only the app; the number is put in
     * the clipboard, marked as sensitive. 0 = opened, 1 = no app,
     * 2 = number missing or the app could not be started.
     */
    static int openVipps(Activity a) {
        String num = vippsNumber(Cfg.vippsRaw());
        if (num.isEmpty()) return 2;
        String pkg = null;
        // Array order decides which app is used when both are installed.
        for (String p : VIPPS_PKGS) {
            if (installed(a, p)) {
                pkg = p;
                break;
            }
        }
        if (pkg == null) return 1;
        Intent launch = a.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) return 2;
        // The number is copied before the launch, so it is already in the clipboard when the app
        // opens. It stays there even if the start fails.
        copySensitive(a, num);
        try {
            a.startActivity(launch);
            return 0;
        } catch (ActivityNotFoundException | SecurityException e) {
            return 2;
        }
    }

    private static void copySensitive(Context c, String text) {
        ClipboardManager cm =
                (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        ClipData cd = ClipData.newPlainText("", text);
        // From API 33 this extra marks the clip as sensitive. Older versions copy it without the
        // mark.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PersistableBundle b = new PersistableBundle();
            b.putBoolean("android.content.extra.IS_SENSITIVE", true);
            cd.getDescription().setExtras(b);
        }
        cm.setPrimaryClip(cd);
    }
}
