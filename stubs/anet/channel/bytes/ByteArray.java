// Stand-in for the Alibaba network SDK (networksdk/anet, not served on Maven): a chunk of response
// bytes. Only the members the repo's copies of networksdk internals (anet/*,
// talravan/ProbeReporter) use.
package anet.channel.bytes;

public class ByteArray {
    public final byte[] buffer;
    public final int length;

    public ByteArray(byte[] buffer, int length) {
        this.buffer = buffer;
        this.length = length;
    }
}
