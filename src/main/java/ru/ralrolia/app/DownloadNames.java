/*
 * Derives a file name for a download from a Content-Disposition value, from the URL or from a
 * default, then sanitizes it. fromDisposition prefers the extended filename* form, then the plain
 * filename form, then the last URL path segment. sanitize replaces reserved characters, strips
 * leading dots and keeps the name, extension included, within 120 characters.
 */
package ru.ralrolia.app;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DownloadNames {
    private static final int MAX_LENGTH = 120;
    private static final Pattern EXTENDED = Pattern.compile(
        "filename\\*\\s*=\\s*([^;]+)",
        Pattern.CASE_INSENSITIVE);
    private static final Pattern PLAIN = Pattern.compile(
        "filename\\s*=\\s*(\"((?:\\\\.|[^\"\\\\])*)\"|[^;]*)",
        Pattern.CASE_INSENSITIVE);
    private DownloadNames() { }
    private static boolean isBlank(String value) { return value == null || value.trim().isEmpty(); }
    private static String decodeExtended(String value) {
        String text = value;
        if (text.startsWith("\"") && text.endsWith("\"") && text.length() >= 2) {
            text = text.substring(1, text.length() - 1);
        }
        String encoding = "UTF-8";
        // Splits charset'language'text: for UTF-8'en'a%20b.pdf the charset is UTF-8, the language
        // part, empty or not, is dropped and the text decodes to "a b.pdf".
        int first = text.indexOf('\'');
        int languageEnd = first >= 0 ? text.indexOf('\'', first + 1) : -1;
        if (languageEnd >= 0) {
            encoding = text.substring(0, first);
            if (encoding.isEmpty()) encoding = "UTF-8";
            text = text.substring(languageEnd + 1);
        }
        try {
            // Plus signs are escaped first because URLDecoder would turn them into spaces. An
            // unknown charset or a bad escape returns null, so the plain form is tried next.
            return URLDecoder.decode(text.replace("+", "%2B"), encoding);
        } catch (Exception error) { return null; }
    }
    public static String sanitize(String rawName, String mime) {
        String name = rawName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        while (name.startsWith(".")) name = name.substring(1);
        if (name.isEmpty()) name = "zip_sklad_file";
        String extension = "";
        int index = name.lastIndexOf('.');
        // A dot within the last 10 characters, and not at position 0, marks the extension;
        // otherwise an extension is guessed from the MIME type.
        if (index > 0 && name.length() - index <= 10) {
            extension = name.substring(index);
            name = name.substring(0, index);
        } else if (mime != null && !mime.isEmpty()) {
            String guessed = MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(mime.toLowerCase(Locale.ROOT));
            if (guessed != null && !guessed.isEmpty()) extension = "." + guessed;
        }
        // With a .pdf extension, the base keeps at most 116 characters, so the whole name is at
        // most 120.
        int maxBaseLength = Math.max(1, MAX_LENGTH - extension.length());
        if (name.length() > maxBaseLength) name = name.substring(0, maxBaseLength);
        return name + extension;
    }
    public static String fromDisposition(String value, String url, String mime) {
        String name = null;
        if (value != null) {
            Matcher extended = EXTENDED.matcher(value);
            if (extended.find()) name = decodeExtended(extended.group(1).trim());
            if (isBlank(name)) {
                Matcher matcher = PLAIN.matcher(value);
                if (matcher.find()) {
                    // Quoted values get their escaped quotes restored; unquoted values are
                    // trimmed.
                    name = matcher.group(2) != null
                        ? matcher.group(2).replace("\\\"", "\"")
                        : matcher.group(1).trim();
                }
            }
        }
        // Only http and https URLs are used, and their last path segment becomes the name.
        if (isBlank(name) && url != null &&
            (url.startsWith("http://") || url.startsWith("https://"))) {
            name = Uri.parse(url).getLastPathSegment();
        }
        if (isBlank(name)) name = "zip_sklad_file";
        return sanitize(name, mime);
    }
}
