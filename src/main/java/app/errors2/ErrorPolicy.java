/*
 * Enumerates two error-handling policy constants, discard and recover.
 */
package app.errors2;

public enum ErrorPolicy {
    OnErrorDiscard,
    OnErrorRecover
}
