package com.taobao.hotcode2.third.party.lib.org.apache.commons.codec;

/**
 * Driver {@link Exception} thrown by {@link Encoder} implementations when a
 * problem occurs with encoding using the object passed to
 * {@link Encoder#encode(Object)}.
 *
 */
public class EncoderException extends Exception {

    /**
     * Carries only a message; no underlying cause is attached here.
     */
    public EncoderException(String pMessage) {
        super(pMessage);
    }

}
