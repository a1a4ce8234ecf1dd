package com.caltania.nyb.data.core;

/**
 * What a source learned about its file, kept to notice a changed file on resume. Empty or 0
 * means unknown.
 */
public interface NybSourcePins {

    String lastModifiedPin();

    String etagPin();

    long timePin();
}
