/*
 * Holds one multipart form part and writes the delimiters of a multipart/form-data body, using the
 * same boundary text that HttpWorker puts in its Content-Type header.
 */
package unnamed;

public class MultipartPart {

    public int kind;

    public int index;

    public String name;

    public String value;

    public MultipartPart() {
    }

    public MultipartPart(int kind, int index, String name, int pos) {
        this.kind = kind;
        this.index = index;
        this.name = name;
    }

    /**
     * Always sets kind to 6; the type and extra arguments are not stored.
     */
    public MultipartPart(int type, int index, String name, String value, int extra) {
        this.kind = 6;
        this.index = index;
        this.name = name;
        this.value = value;
    }

    public MultipartPart(String name, String value, int extra) {
        this.kind = 0;
        this.value = value;
        this.name = name;
    }

    public static void writeBoundary(ByteBuffer buffer) {
            buffer.append("--").append("----------V2ymHFg03ehbqgZCaKO6jy").append("\r\n");
    }

    public static void writeBoundaryEnd(ByteBuffer buffer) {
            // The leading CRLF ends the previous part's content before the closing delimiter.
            buffer.append("\r\n--").append("----------V2ymHFg03ehbqgZCaKO6jy").append("--\r\n");
    }

    // Writes one form field followed by the next boundary line.
    public static void writeFormField(ByteBuffer buffer, String name, String value) {
            buffer.append("Content-Disposition: form-data; name=\"");
            buffer.append(name).append("\"\r\n").append("\r\n").append(value).append("\r\n").append("--").append("----------V2ymHFg03ehbqgZCaKO6jy").append("\r\n");
    }
}
