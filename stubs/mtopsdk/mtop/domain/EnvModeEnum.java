// Stand-in for the mtop gateway client (Alibaba mtopsdk, not served on Maven): gateway
// environments.
package mtopsdk.mtop.domain;

public enum EnvModeEnum {
    ONLINE, PREPARE, TEST
}
