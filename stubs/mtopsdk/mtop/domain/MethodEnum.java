// Stand-in for the mtop gateway client (Alibaba mtopsdk, not served on Maven): request methods.
package mtopsdk.mtop.domain;

public enum MethodEnum {
    GET, POST
}
