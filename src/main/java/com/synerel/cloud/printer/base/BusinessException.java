/*
 * Unchecked exception built from a message, a cause or both, so callers need not declare it.
 */
package com.synerel.cloud.printer.base;

public class BusinessException extends RuntimeException {

    public BusinessException(String message) {
        super(message);
    }

    public BusinessException(String message, Throwable cause) {
        super(message, cause);
    }

    public BusinessException(Throwable cause) {
        super(cause);
    }
}
