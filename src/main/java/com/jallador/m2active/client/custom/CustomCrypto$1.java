package com.jallador.m2active.client.custom;

/**
 * Declares no members, so it carries no state or behaviour.
 */
class CustomCrypto$1 {
}
