/*
 * Turns VAST XML into a W3C DOM Document from a string, from a stream, or by downloading a URL in
 * the background. Every input goes through a namespace-aware XmlPullParser, and buildDocument
 * replays its events into a newly created DOM tree. loadAsync hands the URL to a FetchTask, which
 * connects, parses the response with parseStream and then reports through LoadCallback on the main
 * thread: onLoaded with the tree, or onError with a numeric kind when any step throws.
 */
package jp.lorlevik.fluctsdk.vast;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VastLoader {
    /**
     * Exactly one of the two methods runs per loadAsync call, on the main thread; type is 1 for a
     * SocketTimeoutException, 2 for an XmlPullParserException and 3 for any other failure.
     */
    public interface LoadCallback {
        void onLoaded(Document document);

        void onError(int type, Throwable error);
    }

    public Document parseString(String text) throws XmlPullParserException, ParserConfigurationException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // Namespace awareness makes getName and getAttributeName return local names, so a prefixed
        // tag such as v:Ad becomes an element named Ad in the tree.
        factory.setNamespaceAware(true);
        XmlPullParser pullParser = factory.newPullParser();
        pullParser.setInput(new StringReader(text));

        return buildDocument(pullParser);
    }

    public Document parseStream(InputStream inputStream) throws
            XmlPullParserException,
            ParserConfigurationException,
            IOException {
        return parseStream(inputStream, "UTF-8");
    }

    public void loadAsync(String urlString, LoadCallback callback) {
        FetchTask task = new FetchTask(this, callback);
        // The thread pool executor lets this fetch run without queueing behind other tasks on
        // AsyncTask's default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlString);
    }

    public Document parseStream(
            InputStream inputStream,
            String encoding
    ) throws XmlPullParserException, ParserConfigurationException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser pullParser = factory.newPullParser();
        pullParser.setInput(inputStream, encoding);

        return buildDocument(pullParser);
    }

    public Document buildDocument(XmlPullParser pullParser) throws ParserConfigurationException, IOException, XmlPullParserException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document document = factory.newDocumentBuilder().newDocument();

        // current starts at the document itself, so the first start tag becomes the document
        // element, and every end tag climbs back one level, keeping current in step with the
        // parser's depth.
        Node current = document;
        for (int type = pullParser.next(); type != XmlPullParser.END_DOCUMENT; type = pullParser.next()) {
            Element e;
            switch (type) {
                case XmlPullParser.START_TAG:
                    e = document.createElement(pullParser.getName());
                    for (int i = 0; i < pullParser.getAttributeCount(); ++i) {
                        e.setAttribute(pullParser.getAttributeName(i), pullParser.getAttributeValue(i));
                    }
                    current.appendChild(e);
                    current = e;
                    break;
                case XmlPullParser.END_TAG:
                    current = current.getParentNode();
                    break;
                case XmlPullParser.TEXT:
                    // Whitespace-only runs between tags are dropped so indentation adds no nodes,
                    // and real text is trimmed, so "\n  abc\n" inside an element is stored as
                    // "abc".
                    String text = pullParser.getText().trim();
                    if (text.length() > 0) {
                        current.setTextContent(text);
                    }
                    break;
                default:
                    break;
            }
        }
        document.normalizeDocument();

        return document;
    }

    /**
     * On success the result flows through onPostExecute to onDocumentLoaded; on failure the
     * exception is kept in lastError and the task cancels itself, so AsyncTask calls onCancelled
     * instead.
     */
    private static class FetchTask extends AsyncTask<String, Void, Document> {
        private final VastLoader loader;
        private final LoadCallback callback;
        private Throwable lastError;

        FetchTask(VastLoader loader, LoadCallback callback) {
            this.loader = loader;
            this.callback = callback;
        }

        @Override
        protected Document doInBackground(String... params) {
            return fetchDocument(params);
        }

        @Override
        protected void onPostExecute(Document document) {
            onDocumentLoaded(document);
        }

        protected Document fetchDocument(String... params) {
            URL url;
            HttpURLConnection connection = null;
            try {
                url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                // Connecting and reading each give up after 2000 ms with a SocketTimeoutException,
                // which onCancelled reports as kind 1.
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2000);
                connection.setInstanceFollowRedirects(true);
                connection.connect();

                InputStream inputStream = connection.getInputStream();
                // The stream is parsed to completion before the finally block disconnects, because
                // the return value is computed first.
                return loader.parseStream(inputStream);
            } catch (Throwable e) {
                lastError = e;
                cancel(true);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            int status = 3; // other
            if (lastError instanceof SocketTimeoutException) {
                status = 1; // timeout
            } else if (lastError instanceof XmlPullParserException) {
                status = 2; // parse
            }
            callback.onError(status, lastError);
        }

        protected void onDocumentLoaded(Document document) {
            super.onPostExecute(document);
            callback.onLoaded(document);
        }
    }
}
