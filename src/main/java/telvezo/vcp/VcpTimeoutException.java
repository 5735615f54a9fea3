/*
 * Extends IOException, so callers that catch IOException also catch timeouts.
 */
package telvezo.vcp;

import java.io.IOException;

/**
 * The server stopped answering within the allowed time.
 */
public class VcpTimeoutException extends IOException {
    private static final long serialVersionUID = 1L;

    public VcpTimeoutException(String message) {
        super(message);
    }
}
