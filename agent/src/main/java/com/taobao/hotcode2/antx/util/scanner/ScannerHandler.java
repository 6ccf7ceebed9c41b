package com.taobao.hotcode2.antx.util.scanner;

/**
 * Declares callbacks that take a Scanner, start and end events, directory and file events, and a
 * followUp flag.
 */
public interface ScannerHandler {
    void setScanner(Scanner scanner);

    void startScanning();

    void endScanning();

    void directory();

    void file();

    boolean followUp();
}
