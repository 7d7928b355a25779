// Stand-in for an obfuscated class of Apache POI (HSSF/POIFS, the .xls writer); hands on to org.apache.poi:poi.
// Here: POIFSFileSystem, the OLE2 container an .xls file is.
package d.a.b.d.b;

import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class n implements Closeable {
    public final POIFSFileSystem fs;
    /** The container's bytes, as of the last Mp(). */
    public f dcI;

    public n(byte unused) {
        fs = new POIFSFileSystem();
    }

    /** Creates a document from the stream. */
    public void b(InputStream in, String name) throws IOException {
        fs.createDocument(in, name);
    }

    /** The root directory. */
    public c Mq() {
        return new c(fs.getRoot());
    }

    /** Writes the container into its data source. */
    public void Mp() throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        fs.writeFilesystem(bytes);
        dcI = new f(bytes.toByteArray());
    }

    @Override
    public void close() throws IOException {
        fs.close();
    }
}
