/*
 * Unchecked exception for a class transformed twice; its message is the fixed prefix followed
 * directly by the class name.
 */
package com.taobao.hotcode2.exception;

/**
 * Duplicate Class Transform throw the throwable
 */
public class DuplicateTransformException extends HotCodeException {

    private static final long serialVersionUID = -5579397138524534173L;

    public static final String message = "Attempted duplicate class transform for name: ";
    public static final String linkageErrorMessage = "attempted  duplicate class definition for name:";

    public DuplicateTransformException(String className) {
        super(message + className);
    }

}
