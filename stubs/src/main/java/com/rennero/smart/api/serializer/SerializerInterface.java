/* STAND-IN: for the vendor Smart API framework's SerializerInterface: writes a response body as a
 * stream of records, arrays and segments. The members are those Customer calls. */
package com.rennero.smart.api.serializer;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.rennero.smart.api.metamodel.Segment;

public interface SerializerInterface {

    /** opens the wrapper object of a response and its member named name */
    void writeRecordStart(String name) throws IOException;

    /** closes a record (one written by writeRecord) or the wrapper object */
    void writeRecordEnd(String name) throws IOException;

    void writeArrayStart() throws IOException;

    void writeArrayEnd() throws IOException;

    /** writes the fields of the current row as a record; closeRecord false leaves it open for segments */
    void writeRecord(ResultSet rs, Segment segment, String[] fields, String timeZoneId, boolean closeRecord)
            throws IOException, SQLException;

    /** opens a member of the open record; multiple makes it an array */
    void writeSegmentStart(String name, boolean multiple) throws IOException;

    void writeSegmentEnd(String name, boolean multiple) throws IOException;

    /** writes a JSON value as it stands */
    void writeRaw(String json) throws IOException;

    void writeSummary(int numberOfRecords, int totalRecords, int page, int numberOfRecordsPerPage, int totalPages)
            throws IOException;
}
