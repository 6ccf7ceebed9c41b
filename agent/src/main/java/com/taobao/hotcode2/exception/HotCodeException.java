/*
 * Unchecked base exception of the agent, carrying a message and optionally a cause.
 */
package com.taobao.hotcode2.exception;

public class HotCodeException extends RuntimeException {

    private static final long serialVersionUID = 6670983220197100225L;

    public HotCodeException(String message) {
        super(message);
    }

    public HotCodeException(String message, Throwable t) {
        super(message, t);
    }

}
