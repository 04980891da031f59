/*
 * Outcome codes shared by the services; OK is the only success.
 */
package dev.fugu.contracts.error;

public enum FuguErrorCode {
    OK,
    ADMISSION_REJECTED;

    public boolean isOk() {
        return this == OK;
    }
}
