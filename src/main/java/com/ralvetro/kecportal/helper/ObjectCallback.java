/*
 * Receivers cast data to the type they expect and must handle null.
 */
package com.ralvetro.kecportal.helper;

/**
 * Hands over a loaded or selected object (null when there is none).
 */
public interface ObjectCallback {

    void onData(Object data);
}
