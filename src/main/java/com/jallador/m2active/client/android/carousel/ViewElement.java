package com.jallador.m2active.client.android.carousel;

/**
 * Something on screen that can have the user's attention.
 */
public interface ViewElement {
}
