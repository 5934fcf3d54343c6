/*
 * Part of the stand-in for the app's backend (see StandInServer): the sealed box (X25519,
 * XSalsa20-Poly1305, nonce from BLAKE2b of both public keys) with which the backend, acting as a
 * partner's chat admin, hands each user the key of the partner's general chat room. The app opens
 * it with its sodium library. X25519 is the JDK's own.
 */
package backend;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import java.util.Arrays;
import javax.crypto.KeyAgreement;

final class SealedBox {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long[] IV = {0x6a09e667f3bcc908L, 0xbb67ae8584caa73bL, 0x3c6ef372fe94f82bL,
            0xa54ff53a5f1d36f1L, 0x510e527fade682d1L, 0x9b05688c2b3e6c1fL, 0x1f83d9abfb41bd6bL, 0x5be0cd19137e2179L};
    private static final String[] SIGMA = {"0123456789abcdef", "ea489fd61c02b753", "b8c052fdae367194",
            "7931dcbe265a40f8", "905724afe1bc683d", "2c6a0b834d75fe19", "c51fed4a0763928b", "db7ec13950f4862a",
            "6fe9b308c2d714a5", "a2847615fb9e3cd0"};
    private static final int[] QUARTERS = {0, 4, 8, 12, 5, 9, 13, 1, 10, 14, 2, 6, 15, 3, 7, 11,
            0, 1, 2, 3, 5, 6, 7, 4, 10, 11, 8, 9, 15, 12, 13, 14};
    private static final int[] MIXES = {0, 4, 8, 12, 1, 5, 9, 13, 2, 6, 10, 14, 3, 7, 11, 15,
            0, 5, 10, 15, 1, 6, 11, 12, 2, 7, 8, 13, 3, 4, 9, 14};

    private SealedBox() {
    }

    /** Returns {publicKey, secretKey}, 32 bytes each. */
    static byte[][] keyPair() {
        byte[] sk = new byte[32];
        RANDOM.nextBytes(sk);
        byte[] base = new byte[32];
        base[0] = 9;
        return new byte[][]{x25519(sk, base), sk};
    }

    /** crypto_box_seal: ephemeral public key, then MAC, then cipher text (48 bytes longer than m). */
    static byte[] seal(byte[] m, byte[] pk) {
        byte[][] e = keyPair();
        byte[] nonce = blake2b24(concat(e[0], pk));
        byte[] k = hsalsa(x25519(e[1], pk), new byte[16]);
        byte[] sub = hsalsa(k, Arrays.copyOf(nonce, 16));
        byte[] stream = salsaStream(sub, Arrays.copyOfRange(nonce, 16, 24), 32 + m.length);
        byte[] c = new byte[m.length];
        for (int i = 0; i < m.length; i++) c[i] = (byte) (m[i] ^ stream[32 + i]);
        return concat(e[0], concat(poly1305(c, Arrays.copyOf(stream, 32)), c));
    }

    private static byte[] x25519(byte[] scalar, byte[] u) {
        if (u.length != 32) throw new IllegalArgumentException("an X25519 key has 32 bytes");
        byte[] be = new byte[32];
        for (int i = 0; i < 32; i++) be[i] = u[31 - i];
        be[0] &= 0x7f;
        try {
            KeyFactory kf = KeyFactory.getInstance("XDH");
            KeyAgreement ka = KeyAgreement.getInstance("XDH");
            ka.init(kf.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, scalar)));
            ka.doPhase(kf.generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, new BigInteger(1, be))), true);
            return ka.generateSecret();
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static int le32(byte[] b, int o) {
        return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8 | (b[o + 2] & 0xff) << 16 | (b[o + 3] & 0xff) << 24;
    }

    private static int[] salsaState(byte[] key, byte[] in16) {
        int[] s = new int[16];
        int[] sigma = {0x61707865, 0x3320646e, 0x79622d32, 0x6b206574};
        for (int i = 0; i < 4; i++) s[5 * i] = sigma[i];
        for (int i = 0; i < 4; i++) {
            s[1 + i] = le32(key, 4 * i);
            s[11 + i] = le32(key, 16 + 4 * i);
            s[6 + i] = le32(in16, 4 * i);
        }
        return s;
    }

    private static void quarter(int[] x, int a, int b, int c, int d) {
        x[b] ^= Integer.rotateLeft(x[a] + x[d], 7);
        x[c] ^= Integer.rotateLeft(x[b] + x[a], 9);
        x[d] ^= Integer.rotateLeft(x[c] + x[b], 13);
        x[a] ^= Integer.rotateLeft(x[d] + x[c], 18);
    }

    /** Salsa20's 20 rounds: ten times four column and four row quarter rounds. */
    private static int[] rounds(int[] s) {
        int[] x = s.clone();
        for (int r = 0; r < 10; r++) {
            for (int q = 0; q < 32; q += 4) quarter(x, QUARTERS[q], QUARTERS[q + 1], QUARTERS[q + 2], QUARTERS[q + 3]);
        }
        return x;
    }

    private static void putLe32(byte[] out, int o, int v) {
        for (int i = 0; i < 4; i++) out[o + i] = (byte) (v >>> (8 * i));
    }

    private static byte[] hsalsa(byte[] key, byte[] in16) {
        int[] x = rounds(salsaState(key, in16));
        int[] pick = {0, 5, 10, 15, 6, 7, 8, 9};
        byte[] out = new byte[32];
        for (int i = 0; i < 8; i++) putLe32(out, 4 * i, x[pick[i]]);
        return out;
    }

    private static byte[] salsaStream(byte[] key, byte[] nonce8, int length) {
        byte[] out = new byte[length];
        byte[] block = new byte[64];
        for (int n = 0; n * 64 < length; n++) {
            byte[] in = Arrays.copyOf(nonce8, 16);
            putLe32(in, 8, n);
            int[] s = salsaState(key, in);
            int[] x = rounds(s);
            for (int i = 0; i < 16; i++) putLe32(block, 4 * i, x[i] + s[i]);
            System.arraycopy(block, 0, out, n * 64, Math.min(64, length - n * 64));
        }
        return out;
    }

    private static BigInteger leNumber(byte[] b, int off, int len) {
        byte[] be = new byte[len];
        for (int i = 0; i < len; i++) be[i] = b[off + len - 1 - i];
        return new BigInteger(1, be);
    }

    private static byte[] poly1305(byte[] m, byte[] key) {
        BigInteger r = leNumber(key, 0, 16).and(new BigInteger("0ffffffc0ffffffc0ffffffc0fffffff", 16));
        BigInteger p = BigInteger.ONE.shiftLeft(130).subtract(BigInteger.valueOf(5));
        BigInteger acc = BigInteger.ZERO;
        for (int i = 0; i < m.length; i += 16) {
            int n = Math.min(16, m.length - i);
            acc = acc.add(leNumber(m, i, n).add(BigInteger.ONE.shiftLeft(8 * n))).multiply(r).mod(p);
        }
        acc = acc.add(leNumber(key, 16, 16));
        byte[] tag = new byte[16];
        for (int i = 0; i < 16; i++) tag[i] = acc.shiftRight(8 * i).byteValue();
        return tag;
    }

    /** BLAKE2b with a 24-byte digest of one block (at most 128 bytes), no key. */
    private static byte[] blake2b24(byte[] in) {
        long[] h = IV.clone();
        h[0] ^= 0x01010000L ^ 24;
        long[] m = new long[16];
        for (int i = 0; i < in.length; i++) m[i / 8] |= (in[i] & 0xffL) << (8 * (i % 8));
        long[] v = new long[16];
        System.arraycopy(h, 0, v, 0, 8);
        System.arraycopy(IV, 0, v, 8, 8);
        v[12] ^= in.length;
        v[14] = ~v[14];
        for (int r = 0; r < 12; r++) {
            int[] s = SIGMA[r % 10].chars().map(c -> Character.digit(c, 16)).toArray();
            for (int k = 0; k < 8; k++) g(v, MIXES[4 * k], MIXES[4 * k + 1], MIXES[4 * k + 2], MIXES[4 * k + 3], m[s[2 * k]], m[s[2 * k + 1]]);
        }
        byte[] out = new byte[24];
        for (int i = 0; i < 24; i++) out[i] = (byte) ((h[i / 8] ^ v[i / 8] ^ v[i / 8 + 8]) >>> (8 * (i % 8)));
        return out;
    }

    private static void g(long[] v, int a, int b, int c, int d, long x, long y) {
        v[a] += v[b] + x;
        v[d] = Long.rotateRight(v[d] ^ v[a], 32);
        v[c] += v[d];
        v[b] = Long.rotateRight(v[b] ^ v[c], 24);
        v[a] += v[b] + y;
        v[d] = Long.rotateRight(v[d] ^ v[a], 16);
        v[c] += v[d];
        v[b] = Long.rotateRight(v[b] ^ v[c], 63);
    }
}
