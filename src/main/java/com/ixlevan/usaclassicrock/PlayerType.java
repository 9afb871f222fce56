package com.ixlevan.usaclassicrock;

/**
 * How a screen plays its playlist. The stations stream theirs.
 */
public enum PlayerType {
    STREAM
}
