/*
 * Wraps jose4j's RsaKeyUtil to turn PEM text into an RSA public key and to generate a 2048-bit RSA
 * key pair from a seed string. Key generation draws from a SHA1PRNG SecureRandom fed the string's
 * UTF-8 bytes. The resulting pair is stored on the returned RsaKeyPairInfo, from which TokenConfig
 * takes its signing key.
 */
package com.dratevel.app.dix;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import org.jose4j.keys.RsaKeyUtil;
import org.jose4j.lang.JoseException;

public class RSA256KeyHelper {


    public static PublicKey fromPem(String publicKeyPem) {
        // Decoding a PEM needs no random source, so the helper is built with null. jose4j's
        // checked exceptions are rethrown unchecked, so a malformed PEM fails while TokenConfig
        // loads.
        RsaKeyPairInfo rsaKeyPairInfo = new RsaKeyPairInfo(null);
        try {
            return rsaKeyPairInfo.fromPemEncoded(publicKeyPem);
        } catch (JoseException | InvalidKeySpecException e) {
            throw new RuntimeException(e);
        }
    }

    public static RsaKeyPairInfo newKeyPair(String seed) {
        return getKeyPair(seed);
    }


    private static RsaKeyPairInfo getKeyPair(String seed) {
        SecureRandom secureRandom = null;
        try {
            secureRandom = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        // 以种子字符串确定性地生成密钥对
        secureRandom.setSeed(seed.getBytes(StandardCharsets.UTF_8));
        RsaKeyPairInfo rsaKeyPairInfo = new RsaKeyPairInfo(secureRandom);
        //获取2048位的秘钥对
        KeyPair keyPair = null;
        try {
            keyPair = rsaKeyPairInfo.generateKeyPair(2048);
        } catch (JoseException e) {
            throw new RuntimeException(e);
        }
        //获取公钥
        rsaKeyPairInfo.setPublicKey(keyPair.getPublic());
        //获取私钥
        rsaKeyPairInfo.setPrivateKey(keyPair.getPrivate());
        return rsaKeyPairInfo;
    }


    /**
     * Extends RsaKeyUtil so that the inherited fromPemEncoded, generateKeyPair and pemEncode run
     * with the SecureRandom passed here. The key fields start null and are filled only by
     * getKeyPair.
     */
    public static class RsaKeyPairInfo extends RsaKeyUtil {

        private PrivateKey privateKey;

        private PublicKey publicKey;

        public RsaKeyPairInfo(SecureRandom secureRandom) {
            super(null, secureRandom);
        }

        public PublicKey getPublicKey() {
            return publicKey;
        }

        public PrivateKey getPrivateKey() {
            return privateKey;
        }


        /**
         * Encodes the stored public key as PEM text that fromPem can read back.
         */
        public String getPubPem() {
            return pemEncode(publicKey);
        }

        public void setPrivateKey(PrivateKey privateKey) {
            this.privateKey = privateKey;
        }

        public void setPublicKey(PublicKey publicKey) {
            this.publicKey = publicKey;
        }

    }
}
