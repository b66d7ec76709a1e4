/*
 * Static helpers for the download and HTTP code: they turn URLs and headers into local file names,
 * resolve and compare URLs, encode string maps to and from a JSON array, hash names and describe a
 * file for logs. Where a helper catches an exception, it reports the failure through null, -1, an
 * empty string or its unchanged input instead of throwing. sanitizeFileName relies on
 * truncateName, and buildUniqueName relies on md5 and bytesToHex.
 */
package com.tencent.klevin.util;

import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static String sanitizeFileName(String name) {
        String ret = truncateName(name);
        if (TextUtils.isEmpty(ret)) {
            return ret;
        }
        // Inside the brackets the | separators are literal, so the pipe is matched too; each of /
        // \ * : | " ' < > { } ? % and comma becomes a space, so "a/b:c.txt" turns into "a b
        // c.txt".
        ret = ret.replaceAll("[\\/|\\\\|\\*|\\:|\\||\"|'|\\<|\\>|\\{|\\}|\\?|\\%|,]", " ");
        return ret.contains("../") ? ret.replaceAll("\\.\\./", "") : ret;
    }

    public static String buildUniqueName(String radical, int index) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(radical)) {
            // Gives "<md5 of radical>_<uuid>_<index>", or "<uuid>_<index>" when radical is empty;
            // the random UUID makes two calls with the same arguments differ.
            sb.append(md5(radical)).append("_");
        }
        sb.append(UUID.randomUUID().toString()).append("_").append(index);
        return sb.toString();
    }

    public static String resolveUrl(String oldUrl, String redirectUrl) {
        // Only redirects starting with "/" are resolved; an absolute URL, a relative one like
        // "next.html", or null comes back as given, as does the redirect when the URI can't be
        // parsed.
        if(redirectUrl != null && redirectUrl.startsWith("/")) {
            try {
                // Resolved as it stands, escapes kept: a path takes the base's scheme, host and
                // port, a protocol-relative "//host/path" only its scheme.
                return new URI(oldUrl).resolve(redirectUrl).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return redirectUrl;
    }

    public static String guessFileName(String url, String disposition, String mimeType) {
        if (disposition == null) {
            disposition = "";
        }
        if (mimeType == null) {
            mimeType = "";
        }
        // Null disposition and MIME type become empty strings before the platform guess; an empty
        // guess falls back to a random UUID with no extension.
        String filename = URLUtil.guessFileName(url, disposition, mimeType);
        if (TextUtils.isEmpty(filename)) {
            filename = UUID.randomUUID().toString();
        } else {
            filename = Utils.sanitizeFileName(filename);
        }
        return filename;
    }

    public static String mapToJson(Map<String, String> map) {
        // Encodes the map as [{"k":key,"v":value},...], the form jsonToMap reads back; a null or
        // empty map gives "" rather than "[]", and an exception stops the loop but keeps the
        // entries added so far.
        if (map == null || map.isEmpty()) {
            return "";
        }
        JSONArray array = new JSONArray();
        Set<Map.Entry<String, String>> entrySet = map.entrySet();
        Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
        try {
            while (iterator.hasNext()) {
                Map.Entry<String, String> next = iterator.next();
                JSONObject object = new JSONObject();
                object.put("k", next.getKey());
                object.put("v", next.getValue());
                array.put(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    private static String bytesToHex(byte[] bytes) {
         if (bytes == null || bytes.length <= 0) {
             return null;
         }
         StringBuilder sb = new StringBuilder(bytes.length * 2);
         for (int i = 0; i < bytes.length; i++) {
              // Pads bytes below 0x10 with a zero so that each byte is two lowercase hex digits:
              // 0x0A gives "0a" and 0xFF gives "ff".
              if ((bytes[i] & 0xFF) < 0x10)
                    sb.append("0");
              sb.append(Long.toString(bytes[i] & 0xFF, 16));
         }
         return sb.toString();
    }

    public static StringBuilder describeFile(File file) {
        // Builds a log line such as "p:/data/f,ex:true,len:10,rw:true,r:true,free:1024"; each
        // probe has its own try, so a failing probe writes its exception message in its slot and
        // the later fields still appear.
        StringBuilder sb = new StringBuilder();
        if (file == null) {
            return sb.append("IS_NULL");
        }
        sb.append("p:").append(file.getAbsoluteFile()).append(",");
        boolean exists = false;
        try {
            sb.append("ex:");
            exists = file.exists();
            sb.append(exists);
        } catch (Exception e) {
            sb.append(e.getMessage());
        }
        sb.append(",");
        try {
            sb.append("len:");
            sb.append(file.length());
        } catch (Exception e) {
            sb.append(e.getMessage());
        }
        sb.append(",");
        try {
            sb.append("rw:");
            sb.append(file.canWrite());
        } catch (Exception e) {
            sb.append(e.getMessage());
        }
        sb.append(",");
        try {
            sb.append("r:");
            sb.append(file.canRead());
        } catch (Exception e) {
            sb.append(e.getMessage());
        }
        // Free space is read only for a file that exists, and only on API 18 or later, where
        // StatFs.getAvailableBytes is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && exists) {
            try {
                StatFs stat = new StatFs(file.getAbsolutePath());
                sb.append(",free:").append(stat.getAvailableBytes());
            } catch (Exception e) {
                e.printStackTrace();
                sb.append(",free:").append(e.getMessage());
            }
        }
        return sb;
    }

    public static boolean isRedirectCode(int code) {
        // 304 and 305 are left out, so only these six codes count as redirects.
        return code == 301 || code == 302 || code == 303 || code == 300 || code == 307 || code == 308;
    }

    public static String getTempFileName(String name) {
        if (TextUtils.isEmpty(name)) {
            name = UUID.randomUUID().toString();
        }
        // Gives a hidden name with a dot prefix, so "a.apk" becomes ".a.apk.tkddtmp"; an empty
        // name gets a random UUID, so each such call returns a new name.
        return "." + name + ".tkddtmp";
    }

    public static boolean isSameUrl(String url1, String url2) {
        // Null and empty count as equal to each other; otherwise the comparison is exact and
        // case-sensitive.
        return Utils.isNullOrEmpty(url1) && Utils.isNullOrEmpty(url2) ||
                (url1 != null) && url1.equals(url2);
    }

    public static String getHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            URL obj = new URL(url);
            return obj.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String replaceHost(String url, String host) {
        try {
            URI uri = new URI(url);
            uri = new URI(uri.getScheme(), uri.getUserInfo(),
                    host, uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment());
            return uri.toURL().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isNullOrEmpty(String url1) {
        return TextUtils.isEmpty(url1);
    }

    public static boolean isHttpUrl(String url) {
        return url != null && url.length() > 6 && url.substring(0, 7).equalsIgnoreCase("http://");
    }

    public static boolean isHttpsUrl(String url) {
        return url != null && url.length() > 7 && url.substring(0, 8).equalsIgnoreCase("https://");
    }

    public static Map<String, String> jsonToMap(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(json);
            int length = array.length();
            Map<String, String> result = new HashMap<>();
            for (int i = 0; i < length; i++) {
                // A non-object element makes getJSONObject throw, and then the whole result is
                // null; entries with an empty key are dropped, and a missing "v" is read as an
                // empty string.
                JSONObject object = array.getJSONObject(i);
                if (object != null) {
                    String key = object.optString("k");
                    String value = object.optString("v");
                    if (!TextUtils.isEmpty(key)) {
                        result.put(key, value);
                    }
                }
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String nullToEmpty(String string) {
        return TextUtils.isEmpty(string) ? "" : string;
    }

    public static long parseLong(String str) {
        if (TextUtils.isEmpty(str)) {
            // -1 stands for empty or unparsable input, so a real "-1" can't be told apart from a
            // failure.
            return -1;
        }
        try {
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static String parseContentType(String contentType) {
        if (TextUtils.isEmpty(contentType)) {
            return null;
        }
        contentType = contentType.trim();
        // Returns the first ';'-separated part that contains '/', trimmed: "text/html;
        // charset=utf-8" gives "text/html", while "charset=utf-8" alone gives null.
        if (contentType.contains(";")) {
            String[] strings = contentType.split(";");
            for (String str: strings) {
                if (str.trim().contains("/")) {
                    return str.trim();
                }
            }
        } else {
            if (contentType.contains("/")) {
                return contentType;
            }
        }
        return null;
    }

    private static String truncateName(String name) {
        // Names of up to 80 characters pass unchanged. Longer ones keep at most 79 characters
        // before the last dot plus the whole extension, so a name with ".mp4" at index 95 becomes
        // 79 + 4 = 83 characters; with no dot, or only a leading one, the name is cut to 79.
        if (!TextUtils.isEmpty(name) && name.length() > 80) {
            int dot = name.lastIndexOf('.');
            if (dot > 0) {
                String suffix = name.substring(dot + 1);
                name = name.substring(0, Math.min(dot, 79)) + "." + suffix;
            } else {
                name = name.substring(0, 79);
            }
        }
        return name;
    }

    private static String md5(String s) {
        if (s == null) {
            return null;
        }
        String result = null;
        try {
            // getBytes uses the platform default charset; any exception leaves the result null,
            // and otherwise it is 32 lowercase hex digits.
            byte[] bytes = s.getBytes();
            MessageDigest instance = MessageDigest.getInstance("MD5");
            instance.update(bytes);
            result = bytesToHex(instance.digest());
        } catch (Exception ignored) {
        }
        return result;
    }
}
