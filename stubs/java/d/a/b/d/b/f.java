// Stand-in for an obfuscated class of Apache POI (HSSF/POIFS, the .xls writer); hands on to org.apache.poi:poi.
// Here: the data source behind a file system, holding its bytes.
package d.a.b.d.b;

import java.io.IOException;
import java.io.OutputStream;

public class f {
    private final byte[] data;

    f(byte[] data) {
        this.data = data;
    }

    /** Copies the data to the stream. */
    public void e(OutputStream out) throws IOException {
        out.write(data);
    }
}
