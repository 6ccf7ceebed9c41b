package com.taobao.hotcode2.third.party.lib.org.apache.commons.codec;

/**
 * Driver {@link Exception} thrown by {@link Decoder} implementations when a
 * problem occurs with decoding (using) the source passed to
 * {@link Decoder#decode(Object)}.
 *
 */
public class DecoderException extends Exception {

    /**
     * Carries only a message; no underlying cause is attached here.
     */
    public DecoderException(String pMessage) {
        super(pMessage);
    }

}
