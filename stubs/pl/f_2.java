// Stand-in for the mtop gateway client (Alibaba mtopsdk, not served on Maven), under the shrunk
// name the code imports: pl.f_2 = the request protocol (mtopsdk.mtop.domain's protocol enum).
package pl;

public enum f_2 {
    HTTP, HTTPSECURE
}
