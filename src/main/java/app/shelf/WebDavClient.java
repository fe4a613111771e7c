/*
 * A WebDAV client over HttpURLConnection: PROPFIND lists folders, GET downloads, PUT uploads,
 * DELETE removes and MKCOL creates folders, all at paths relative to the base URL. Every call
 * builds its URL with urlFor and its connection with open, which sets timeouts, a User-Agent and,
 * when a user or password is set, basic auth. setMethod gets PROPFIND and MKCOL past
 * HttpURLConnection. Buffered calls go through request and then ensureSuccess, which turns a
 * non-2xx code into HttpException. The file download and file upload stream over their own
 * connections, and every connection is disconnected before its method returns.
 */
package app.shelf;

import android.net.Uri;
import android.util.Base64;

import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * WebDAV over HttpURLConnection with basic auth. Paths are relative to baseUrl, '/'-separated;
 * each segment is percent-encoded on the way out.
 */
public final class WebDavClient {
    /**
     * Always ends in '/', because the constructor adds one, so urlFor can append a relative path
     * by plain concatenation.
     */
    public final URL baseUrl;
    private final String user;
    /**
     * When user and password are both empty, open sends no Authorization header.
     */
    private final String password;

    /**
     * Asks for the three properties that parseMultistatus reads: resource type, last-modified time
     * and content length.
     */
    static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<d:propfind xmlns:d=\"DAV:\"><d:prop><d:resourcetype/><d:getlastmodified/><d:getcontentlength/></d:prop></d:propfind>";

    /** A malformed url is thrown as the MalformedURLException itself, undeclared. */
    public WebDavClient(String url, String user, String password) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(user, "user");
        Intrinsics.checkNotNullParameter(password, "password");
        // Without the trailing slash, concatenation in urlFor would run the path into the base: a
        // base ending in /dav plus segment a would give /dava rather than /dav/a.
        String base = StringsKt.trim(url).toString();
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        URL parsed;
        try {
            parsed = new URL(base);
        } catch (MalformedURLException e) {
            // undeclared rethrows the checked MalformedURLException unchanged, although the
            // constructor declares no exception.
            throw WebDavClient.<RuntimeException>undeclared(e);
        }
        this.baseUrl = parsed;
        this.user = user;
        this.password = password;
    }

    /** The entries of a folder ("" is the base folder itself), without the folder. */
    public ArrayList<FileEntry> list(String path) throws IOException {
        // The folder URL gets a trailing slash. Depth 1 limits the answer to the folder itself and
        // its direct children.
        URL url = urlFor(path, true);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Depth", "1");
        headers.put("Content-Type", "application/xml; charset=utf-8");
        HttpResponse response = ensureSuccess(request("PROPFIND", url, headers, PROPFIND_BODY.getBytes(StandardCharsets.UTF_8)));
        // self is the requested folder's decoded path without outer slashes, the same form each
        // href takes after trimSlashes. With base path /dav/ and path "backups", self is
        // dav/backups. An href /dav/backups/a.json then gives the name a.json, and
        // /dav/backups/sub/ gives sub.
        String self = trimSlashes(Uri.decode(url.getPath()));
        ArrayList<FileEntry> entries = new ArrayList<>();
        for (FileEntry entry : parseMultistatus(response.body)) {
            // The listing names the folder itself too; its href is the requested path.
            if (!trimSlashes(entry.name).equals(self)) {
                String name = trimSlashes(entry.name);
                entries.add(new FileEntry(name.substring(name.lastIndexOf('/') + 1), entry.modified, entry.size, entry.dir));
            }
        }
        return entries;
    }

    public byte[] download(String path) throws IOException {
        // The whole body is loaded into memory, and a non-2xx answer throws HttpException instead
        // of returning bytes.
        return ensureSuccess(request("GET", urlFor(path, false), null, null)).body;
    }

    /** Streams the file into out, reporting the bytes read so far to progress after each block. */
    public void download(String path, File out, Function1 progress) throws IOException {
        // Uses its own connection rather than request, so the body goes to the file in blocks and
        // is never held whole in memory.
        HttpURLConnection conn = open("GET", urlFor(path, false), null);
        try {
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new HttpException(code, reasonOf(conn));
            }
            // save closes the input stream. The file at out is created, or overwritten if it
            // exists.
            save(conn.getInputStream(), out, progress);
        } finally {
            conn.disconnect();
        }
    }

    /** Writes in (then closed) to out; progress gets the bytes so far after each block. */
    static void save(InputStream in, File out, Function1 progress) throws IOException {
        // The outer finally closes in even when the FileOutputStream cannot be opened.
        try {
            OutputStream sink = new FileOutputStream(out);
            try {
                byte[] buffer = new byte[65536];
                long done = 0L;
                int read;
                // read returns -1 at end of stream. With the 64 KiB buffer, a 150000-byte stream
                // read in full blocks reports 65536, 131072 and 150000, though any read may return
                // fewer bytes.
                while ((read = in.read(buffer)) >= 0) {
                    sink.write(buffer, 0, read);
                    done += read;
                    progress.invoke(Long.valueOf(done));
                }
            } finally {
                sink.close();
            }
        } finally {
            in.close();
        }
    }

    /** Writes data to path; missing parent folders are created (MKCOL) and the PUT repeated. */
    public void put(String path, byte[] data) throws IOException {
        URL url = urlFor(path, false);
        HttpResponse response = request("PUT", url, null, data);
        // A 409 or 404 is taken as a missing parent folder. makeParents creates the ancestors and
        // the PUT is sent once more, and any failure of that second PUT reaches ensureSuccess.
        if (response.code == 409 || response.code == 404) {
            makeParents(path);
            response = request("PUT", url, null, data);
        }
        ensureSuccess(response);
    }

    /** Same as put(path, byte[]) with the body streamed from file. */
    public void put(String path, File file) throws IOException {
        // Uses the same single retry as the byte-array put, but each attempt streams the file
        // afresh through upload. upload returns only a code, so the HttpException here carries an
        // empty reason.
        URL url = urlFor(path, false);
        int code = upload(url, file);
        if (code == 409 || code == 404) {
            makeParents(path);
            code = upload(url, file);
        }
        if (code < 200 || code >= 300) {
            throw new HttpException(code, "");
        }
    }

    public void delete(String path) throws IOException {
        ensureSuccess(request("DELETE", urlFor(path, false), null, null));
    }

    /** Creates every folder on the way to path's parent; folders that exist already are fine. */
    public void makeParents(String path) throws IOException {
        // Only the segments before the last one are folders. For "x/y/f.json" this sends MKCOL to
        // x/ and then to x/y/, and a path with one segment sends nothing.
        List<String> segments = segmentsOf(path);
        StringBuilder folder = new StringBuilder();
        for (int i = 0; i < segments.size() - 1; i++) {
            if (folder.length() > 0) {
                folder.append('/');
            }
            folder.append(segments.get(i));
            HttpResponse response = request("MKCOL", urlFor(folder.toString(), true), null, null);
            // 405: the folder is there already.
            if (response.code != 405) {
                ensureSuccess(response);
            }
        }
    }

    public HttpResponse request(String method, URL url, Map<String, String> headers, byte[] body) throws IOException {
        HttpURLConnection conn = open(method, url, headers);
        try {
            // setDoOutput must be set before getOutputStream for the body to be written. A null
            // body sends none.
            if (body != null) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int code = conn.getResponseCode();
            HashMap<String, String> responseHeaders = new HashMap<>();
            // Keys are lower-cased so lookups need only one case, and only the first value of each
            // header is kept. The null key, which HttpURLConnection uses for the status line, is
            // skipped.
            for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                if (entry.getKey() != null && !entry.getValue().isEmpty()) {
                    responseHeaders.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue().get(0));
                }
            }
            // Codes of 400 and above put their body on the error stream, which may be null. The
            // body then stays empty.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            byte[] data = new byte[0];
            if (in != null) {
                try {
                    data = ByteStreamsKt.readBytes(in);
                } finally {
                    in.close();
                }
            }
            return new HttpResponse(code, reasonOf(conn), responseHeaders, data);
        } finally {
            conn.disconnect();
        }
    }

    /** Returns the response when its code is 2xx, else throws HttpException with code and reason. */
    public static HttpResponse ensureSuccess(HttpResponse response) throws HttpException {
        if (response.code < 200 || response.code >= 300) {
            throw new HttpException(response.code, response.reason);
        }
        return response;
    }

    private int upload(URL url, File file) throws IOException {
        HttpURLConnection conn = open("PUT", url, null);
        try {
            conn.setDoOutput(true);
            // Fixed-length streaming sets Content-Length to the file size and sends the file
            // without buffering it whole.
            conn.setFixedLengthStreamingMode(file.length());
            InputStream in = new FileInputStream(file);
            try {
                OutputStream out = conn.getOutputStream();
                try {
                    ApkBackupStore.copy(in, out, new AtomicBoolean());
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return conn.getResponseCode();
        } catch (HttpRetryException e) {
            // A streamed body can't be sent again, so the JVM reports a 401 this way.
            return e.responseCode();
        } finally {
            conn.disconnect();
        }
    }

    private HttpURLConnection open(String method, URL url, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        setMethod(conn, method);
        // The connect timeout is 15 s and the read timeout 30 s. Caching is off, so each listing
        // and download comes from the server.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setUseCaches(false);
        conn.setRequestProperty("User-Agent", "AppShelf");
        // user:password is encoded as UTF-8 and then Base64 without line breaks. It is sent with
        // every request, without waiting for a 401 challenge.
        if (this.user.length() > 0 || this.password.length() > 0) {
            byte[] credentials = (this.user + ":" + this.password).getBytes(StandardCharsets.UTF_8);
            conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP));
        }
        // Extra headers are set after the defaults, so a caller's header with the same name
        // replaces the default.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        return conn;
    }

    /**
     * HttpURLConnection takes only the HTTP/1.1 methods; PROPFIND and MKCOL go into its method
     * field directly (on a desktop JVM this needs --add-opens java.base/java.net=ALL-UNNAMED).
     */
    private static void setMethod(HttpURLConnection conn, String method) throws ProtocolException {
        try {
            // GET, PUT and DELETE are accepted here. PROPFIND and MKCOL make setRequestMethod
            // throw ProtocolException and go on to the field.
            conn.setRequestMethod(method);
            return;
        } catch (ProtocolException refused) {
            // falls through to the field
        }
        try {
            Field field = HttpURLConnection.class.getDeclaredField("method");
            field.setAccessible(true);
            field.set(conn, method);
            // The JVM's https connection hands the request to an inner http connection.
            for (Class<?> type = conn.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    Field delegate = type.getDeclaredField("delegate");
                    delegate.setAccessible(true);
                    Object inner = delegate.get(conn);
                    if (inner instanceof HttpURLConnection) {
                        field.set(inner, method);
                    }
                    break;
                } catch (NoSuchFieldException absent) {
                    // not this class
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any reflective failure, such as an absent or inaccessible field, is thrown as this
            // ProtocolException naming the method, with the original as its cause.
            ProtocolException failure = new ProtocolException("HTTP method " + method + " is not available here");
            failure.initCause(e);
            throw failure;
        }
    }

    private URL urlFor(String path, boolean folder) throws MalformedURLException {
        // Empty pieces from leading, doubled or trailing slashes are dropped, so "/a//b/" has the
        // segments a and b. Each segment passes through DispatchCallback(0), and the results are
        // joined with '/'.
        String relative = CollectionsKt.joinToString(segmentsOf(path), "/", "", "", -1, "...", new DispatchCallback(0));
        // An empty path gives the bare base URL, which keeps its single trailing slash.
        if (folder && relative.length() > 0) {
            relative = relative + "/";
        }
        return new URL(this.baseUrl.toString() + relative);
    }

    private static List<String> segmentsOf(String path) {
        ArrayList<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (segment.length() > 0) {
                segments.add(segment);
            }
        }
        return segments;
    }

    private static String trimSlashes(String path) {
        return StringsKt.trim(path, new char[]{'/'});
    }

    /**
     * A missing reason phrase, or one whose read fails, becomes the empty string.
     */
    private static String reasonOf(HttpURLConnection conn) {
        try {
            String reason = conn.getResponseMessage();
            return reason != null ? reason : "";
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The responses of a 207 multistatus body; each entry's name is its decoded href path, with
     * modified time, size and whether it is a collection.
     */
    private static ArrayList<FileEntry> parseMultistatus(byte[] body) throws IOException {
        ArrayList<FileEntry> entries = new ArrayList<>();
        // HTTP dates are in GMT. An unparseable getlastmodified leaves modified at 0.
        SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // With namespaces on, getName gives the local name and getNamespace the URI, so DAV:
            // elements match whatever prefix the server uses.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new ByteArrayInputStream(body), null);
            String href = null;
            long modified = 0L;
            long size = 0L;
            boolean dir = false;
            String text = "";
            // State is kept per response. A DAV response start tag resets href, time, size and
            // dir, a DAV collection element sets dir, and the response end tag adds an entry only
            // if an href was seen.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "DAV:".equals(parser.getNamespace())) {
                    text = "";
                    if ("response".equals(parser.getName())) {
                        href = null;
                        modified = 0L;
                        size = 0L;
                        dir = false;
                    } else if ("collection".equals(parser.getName())) {
                        dir = true;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    // Text can arrive in several TEXT events, so the pieces are joined. The text
                    // is reset at each DAV start and end tag, so a value holds only its own
                    // element's text.
                    text = text + parser.getText();
                } else if (event == XmlPullParser.END_TAG && "DAV:".equals(parser.getNamespace())) {
                    String value = StringsKt.trim(text).toString();
                    switch (parser.getName()) {
                        case "href":
                            // Uri.parse and getEncodedPath reduce an absolute href to its path, so
                            // a full URL and a plain path both give a decoded path such as
                            // /dav/backups/a.json.
                            href = Uri.decode(Uri.parse(value).getEncodedPath());
                            break;
                        case "getlastmodified":
                            try {
                                modified = httpDate.parse(value).getTime();
                            } catch (ParseException e) {
                                modified = 0L;
                            }
                            break;
                        case "getcontentlength":
                            try {
                                // A content length that is not a number leaves size at 0.
                                size = Long.parseLong(value);
                            } catch (NumberFormatException e) {
                                size = 0L;
                            }
                            break;
                        case "response":
                            if (href != null) {
                                entries.add(new FileEntry(href, modified, size, dir));
                            }
                            break;
                        default:
                            break;
                    }
                    text = "";
                }
            }
        } catch (XmlPullParserException e) {
            // Malformed XML is reported as an IOException, the same type as a network failure.
            throw new IOException("bad PROPFIND answer", e);
        }
        return entries;
    }

    /**
     * The cast to T is unchecked and erased, so any Throwable, checked or not, is thrown
     * unchanged. The RuntimeException return type lets callers write throw undeclared(e) so that
     * Java's flow analysis sees the path end.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException undeclared(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
