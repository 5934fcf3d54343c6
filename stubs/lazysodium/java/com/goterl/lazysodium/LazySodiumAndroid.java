package com.goterl.lazysodium;

/**
 * Stand-in for lazysodium-android's LazySodiumAndroid: lazysodium-java's LazySodiumJava does the
 * work (sealed boxes, key pairs) on this JVM.
 */
public class LazySodiumAndroid extends LazySodiumJava {
    public LazySodiumAndroid(SodiumAndroid sodium) {
        super(sodium);
    }
}
