/*
 * An OkHttp request body that streams the content behind a content Uri, read through a
 * ContentResolver, into the request when it is written.
 */
package nl.evvono.rox;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ContentUriRequestBody extends RequestBody
{
    private final Uri contentUri;
    private final ContentResolver contentResolver;

    public ContentUriRequestBody(ContentResolver contentResolver, Uri contentUri)
    {
        this.contentResolver = contentResolver;
        this.contentUri = contentUri;
    }

    @Override
    public MediaType contentType()
    {
        // Null when the resolver reports no type, so the body then carries no content type.
        final String mimeType = contentResolver.getType(contentUri);
        return (mimeType == null) ? null : MediaType.get(mimeType);
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException
    {
        // The stream is opened anew on each writeTo call. A null stream becomes an IOException.
        final InputStream is = contentResolver.openInputStream(contentUri);
        if (is == null)
            throw new IOException("Couldn't open contentUri for reading: " + contentUri);

        // Closing the Okio source also closes the stream it wraps.
        try (Source source = Okio.source(is)) {
            sink.writeAll(source);
        }
    }
}
