// Stands in for the ad SDK's com.appbrain.proto.ProtoWriter (not served by any registry):
// untagged protobuf fields, handed on to protobuf-java's CodedOutputStream.
package com.appbrain.proto;

import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.io.OutputStream;

public final class ProtoWriter {
    private final CodedOutputStream out;

    private ProtoWriter(OutputStream stream) {
        this.out = CodedOutputStream.newInstance(stream);
    }

    public static ProtoWriter newInstance(OutputStream stream) {
        return new ProtoWriter(stream);
    }

    /** A varint length, then the UTF-8 bytes. */
    public void writeString(String value) throws IOException {
        out.writeStringNoTag(value);
    }

    /** A varint. */
    public void writeLong(long value) throws IOException {
        out.writeInt64NoTag(value);
    }

    /** Pushes the buffered bytes to the stream; the stream itself is left open. */
    public void flush() throws IOException {
        out.flush();
    }
}
