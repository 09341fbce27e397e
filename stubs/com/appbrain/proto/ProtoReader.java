// Stands in for the ad SDK's com.appbrain.proto.ProtoReader (not served by any registry):
// reads what ProtoWriter writes, handed on to protobuf-java's CodedInputStream.
package com.appbrain.proto;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.io.InputStream;

public final class ProtoReader {
    private final CodedInputStream in;

    private ProtoReader(InputStream stream) {
        this.in = CodedInputStream.newInstance(stream);
    }

    public static ProtoReader newInstance(InputStream stream) {
        return new ProtoReader(stream);
    }

    /** Throws at the end of the stream or on a truncated value. */
    public String readString() throws IOException {
        return in.readString();
    }

    public long readLong() throws IOException {
        return in.readInt64();
    }
}
