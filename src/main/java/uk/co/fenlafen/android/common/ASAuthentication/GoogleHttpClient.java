/*
 * Adapts Retrofit's Client to the Google HTTP client library. execute turns a Retrofit Request
 * into an HttpRequest, built by a factory tied to the given initializer and transport, and sends
 * it. It then turns the HttpResponse back into a Retrofit Response whose body streams straight
 * from the open connection. Instances built without a transport share one NetHttpTransport,
 * created on first use.
 */
package uk.co.fenlafen.android.common.ASAuthentication;

import com.google.api.client.http.AbstractHttpContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import retrofit.client.Client;
import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

class GoogleHttpClient implements Client {

    private static HttpTransport HTTP_TRANSPORT = null;
    /**
     * Shared by every instance built without an explicit transport, and created on first use.
     */
    private static HttpTransport getDefaultHttpTransport() {
        if (HTTP_TRANSPORT == null) HTTP_TRANSPORT = new NetHttpTransport();
        return  HTTP_TRANSPORT;
    }

    private final HttpTransport httpTransport;
    private final HttpRequestFactory requestFactory;

    public GoogleHttpClient() {
        this(null);
    }

    public GoogleHttpClient(HttpRequestInitializer initializer) {
        this(initializer, getDefaultHttpTransport());
    }

    public GoogleHttpClient(HttpRequestInitializer initializer, HttpTransport transport) {
        // The initializer, possibly null, runs on each request this factory builds, so anything it
        // adds to requests applies to every call.
        requestFactory = transport.createRequestFactory(initializer);
        this.httpTransport = transport;
    }

    public Response execute(Request request) throws IOException {
        HttpRequest httpRequest = prepareRequest(request);

        // Redirects are followed inside the library. Error statuses such as 404 come back as
        // ordinary responses instead of exceptions, which leaves Retrofit to judge them by status
        // code.
        httpRequest.setFollowRedirects(true);
        httpRequest.setThrowExceptionOnExecuteError(false);

        HttpResponse httpResponse = httpRequest.execute();

        return readResponse(httpResponse);
    }

    HttpRequest prepareRequest(Request request) throws IOException {
        TypedOutput typedOutput = request.getBody();

        HttpContent httpContent = null;
        // Requests without a body, such as GETs, pass null content.
        if (typedOutput != null) {
            httpContent = new HttpContentStream(typedOutput);
        }

        HttpRequest httpRequest = requestFactory.buildRequest(request.getMethod(),
                new GenericUrl(request.getUrl()), httpContent);

        HttpHeaders httpRequestHeaders = httpRequest.getHeaders();

        for (Header header : request.getHeaders()) {
            // set replaces rather than adds, so a header name repeated in the Retrofit request
            // keeps only its last value.
            httpRequestHeaders.set(header.getName(), header.getValue());
        }

        httpRequest.setHeaders(httpRequestHeaders);
        return httpRequest;
    }

    Response readResponse(HttpResponse httpResponse) throws IOException {
        int statusCode = httpResponse.getStatusCode();
        String statusMessage = httpResponse.getStatusMessage();

        // Retrofit gets an empty reason instead of null.
        if (statusMessage == null) statusMessage = "";

        List<Header> headerList = new ArrayList<Header>();

        HttpHeaders httpResponseHeaders = httpResponse.getHeaders();

        Set<String> keySet = httpResponseHeaders.keySet();

        // Flattens multi-valued headers: a name with two values becomes two Header entries with
        // the same name.
        for (String key : keySet) {
            List<String> values = httpResponseHeaders.getHeaderStringValues(key);
            for (String value : values) {
                headerList.add(new Header(key, value));
            }
        }

        String mimeType = httpResponse.getContentType();
        Long contentLengthLong = httpResponseHeaders.getContentLength();

        // -1 marks an unknown length, as when the response has no Content-Length header.
        long contentLength = (contentLengthLong != null) ? contentLengthLong.longValue() : -1l;

        InputStream inputStream = httpResponse.getContent();

        TypedInput typedInput = new TypedInputStream(mimeType, contentLength, inputStream);

        // The URL is read from the request that was executed, so it reflects any redirect that was
        // followed.
        return new Response(httpResponse.getRequest().getUrl().build(), statusCode,
                statusMessage, headerList, typedInput);
    }

    // Wraps the already opened response stream; in() hands back the same stream every time.
    private static class TypedInputStream implements TypedInput {
        private final String mimeType;
        private final long length;
        private final InputStream stream;

        private TypedInputStream(String mimeType, long length, InputStream stream) {
            this.mimeType = mimeType;
            this.length = length;
            this.stream = stream;
        }

        public String mimeType() {
            return mimeType;
        }

        public long length() {
            return length;
        }

        public InputStream in() throws IOException {
            return stream;
        }
    }

    /**
     * Streams the Retrofit body into the Google request, with the content type taken from the
     * TypedOutput's mime type. AbstractHttpContent works out the length by default by running
     * writeTo, so the body may be written more than once.
     */
    private static class HttpContentStream extends AbstractHttpContent {

        private final TypedOutput output;

        private HttpContentStream(TypedOutput output) {
            super(output.mimeType());
            this.output = output;
        }

        public void writeTo(OutputStream out) throws IOException {
            output.writeTo(out);
        }
    }

}
