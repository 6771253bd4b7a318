// Stand-in for the MTP platform's API: an error that aborts a request with an HTTP status and a message key.
package com.valtarex.mtp.core.model.exception;

import org.springframework.http.HttpStatus;

public class MtpRuntimeException extends RuntimeException {

    private final HttpStatus status;

    public MtpRuntimeException(Throwable cause, HttpStatus status, String messageKey) {
        super(messageKey, cause);
        this.status = status;
    }

    public HttpStatus getStatus() {
        return status;
    }
}
