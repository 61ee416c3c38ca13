package com.melrinia.security;

/**
 * A source of user input handed to {@link RndGen#init(RandomCallback)}; each generator accepts
 * the kind it can read (the Crypto-COM one takes a {@link KeyboardRandomCallback}).
 */
public interface RandomCallback {
}
