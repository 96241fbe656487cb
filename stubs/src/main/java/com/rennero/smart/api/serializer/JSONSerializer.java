/* STAND-IN: for the vendor Smart API framework's JSON serializer (the SerializerInterface the host
 * hands to handlers), writing with Jackson's JsonGenerator. */
package com.rennero.smart.api.serializer;

import java.io.IOException;
import java.io.Writer;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.smart.api.metamodel.Segment;

public class JSONSerializer implements SerializerInterface {

    private final JsonGenerator generator;

    public JSONSerializer(Writer writer) throws IOException {
        this.generator = new ObjectMapper().getFactory().createGenerator(writer);
    }

    public void writeRecordStart(String name) throws IOException {
        generator.writeStartObject();
        generator.writeFieldName(name);
    }

    public void writeRecordEnd(String name) throws IOException {
        generator.writeEndObject();
    }

    public void writeArrayStart() throws IOException {
        generator.writeStartArray();
    }

    public void writeArrayEnd() throws IOException {
        generator.writeEndArray();
    }

    public void writeRecord(ResultSet rs, Segment segment, String[] fields, String timeZoneId, boolean closeRecord)
            throws IOException, SQLException {
        generator.writeStartObject();
        for (String field : fields) {
            Object value = rs.getObject(field);
            generator.writeFieldName(field);
            if (value instanceof Date) {
                String pattern = value instanceof java.sql.Date ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ssXXX";
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
                generator.writeString(format.format((Date) value));
            } else if (value instanceof Clob) {
                generator.writeString(rs.getString(field));
            } else {
                generator.writeObject(value);
            }
        }
        if (closeRecord) {
            generator.writeEndObject();
        }
    }

    public void writeSegmentStart(String name, boolean multiple) throws IOException {
        generator.writeFieldName(name);
        if (multiple) {
            generator.writeStartArray();
        }
    }

    public void writeSegmentEnd(String name, boolean multiple) throws IOException {
        if (multiple) {
            generator.writeEndArray();
        }
    }

    public void writeRaw(String json) throws IOException {
        generator.writeRawValue(json);
    }

    public void writeSummary(int numberOfRecords, int totalRecords, int page, int numberOfRecordsPerPage, int totalPages)
            throws IOException {
        generator.writeObjectFieldStart("summary");
        generator.writeNumberField("count", numberOfRecords);
        generator.writeNumberField("total", totalRecords);
        generator.writeNumberField("page", page);
        generator.writeNumberField("limit", numberOfRecordsPerPage);
        generator.writeNumberField("totalPages", totalPages);
        generator.writeEndObject();
    }

    /** writes out what is buffered */
    public void flush() throws IOException {
        generator.flush();
    }
}
