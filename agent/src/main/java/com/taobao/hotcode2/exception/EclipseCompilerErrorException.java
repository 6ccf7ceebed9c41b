/*
 * Unchecked exception for a class file whose source had Eclipse compile errors; its message is the
 * fixed text, a comma, then the class name.
 */
package com.taobao.hotcode2.exception;

public class EclipseCompilerErrorException extends HotCodeException {

    private static final long serialVersionUID = -4048544594011574283L;
    private static final String MESSAGE        = "Class file is compiled from Java source file which have Eclipse compile errors";

    public EclipseCompilerErrorException(String className) {
        super(MESSAGE + ", " + className);
    }

    public EclipseCompilerErrorException(String className, Throwable cause) {
        super(MESSAGE + ", " + className, cause);
    }

    /**
     * Returning this skips capturing a stack trace, so the exception is cheap to create but
     * carries no trace.
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

}
