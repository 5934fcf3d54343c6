package com.goterl.lazysodium;

/**
 * Stand-in for lazysodium-android's SodiumAndroid, which loads Android's native libsodium: here
 * the same calls go to lazysodium-java's SodiumJava, which loads the libsodium that its jar ships
 * for this JVM (through JNA).
 */
public class SodiumAndroid extends SodiumJava {
}
