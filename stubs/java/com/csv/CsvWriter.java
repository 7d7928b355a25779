// Stand-in for com.csv.CsvWriter, a CSV library under a name no registry serves; hands on to opencsv 2.3 (net.sf.opencsv:opencsv).
package com.csv;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Writer;

public class CsvWriter {
    private final CSVWriter writer;

    public CsvWriter(Writer out) {
        writer = new CSVWriter(out);
    }

    public void writeRow(String[] row) {
        writer.writeNext(row);
    }

    public void flush() throws IOException {
        writer.flush();
    }

    public void close() throws IOException {
        writer.close();
    }

    /** True once a write to the underlying writer has failed. */
    public boolean checkError() {
        return writer.checkError();
    }
}
