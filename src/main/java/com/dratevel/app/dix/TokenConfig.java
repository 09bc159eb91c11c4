/*
 * Lazily loads token settings from the TokenConfig resource bundle into a process-wide singleton
 * shared by TokenGenerator and TokenParser. Each bundle key is written by reflection into the
 * field of the same name. Optional key files are then read into their string fields, the public
 * PEM is decoded, and the private key is derived from the seed string through RSA256KeyHelper.
 * getSingleInstance uses double-checked locking on the volatile field so loading runs once.
 */
package com.dratevel.app.dix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Enumeration;
import java.util.ResourceBundle;

public class TokenConfig implements Serializable {

    /**
     * 单例实例，为空时需要加载配置文件
     */
    private static volatile TokenConfig tokenConfig;

    private String iss;

    private String sub;

    private PrivateKey priKey;

    private String priSRKeyStr;

    private String priSRKeyPath;

    private PublicKey pubKey;

    private String pubKeyPath;

    private String pubKeyStr;

    /**
     * 加载配置文件
     */
    public static TokenConfig getSingleInstance() {
        // The outer check skips locking once loaded, and the inner check stops a thread that
        // waited on the lock from loading again. If loading throws, the field stays null, so the
        // next call retries.
        if (tokenConfig == null) {
            synchronized (TokenConfig.class) {
                if (tokenConfig == null) {
                    try {
                        loadProp();
                    } catch (Exception e) {
                        throw new RuntimeException("读取配置文件异常：" + e.getMessage(), e);
                    }
                }
            }
        }
        return tokenConfig;
    }

    private static void loadProp() throws IOException, IllegalAccessException, NoSuchFieldException {
        // getBundle looks up TokenConfig.properties or a locale variant on the classpath and
        // throws MissingResourceException if none exists; getSingleInstance wraps it.
        ResourceBundle bundle = ResourceBundle.getBundle("TokenConfig");

        Enumeration<String> tokenKeys = bundle.getKeys();
        // 先在局部实例中加载完整，最后再赋给单例，其他线程与加载失败后都不会拿到半成品
        TokenConfig tokenConfig = new TokenConfig();

        while (tokenKeys.hasMoreElements()) {
            String fieldName = tokenKeys.nextElement();
            // Every key must name a declared field, or NoSuchFieldException aborts loading. Values
            // are always set as strings, so only String fields such as iss, sub, the two paths and
            // the two *Str fields can be targeted.
            Field field = tokenConfig.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(tokenConfig, bundle.getString(fieldName));
        }

        // When a seed file path is given, the file's whole text replaces any priSRKeyStr set
        // inline in the bundle.
        if (tokenConfig.getPriSRKeyPath() != null) {
            File file = new File(tokenConfig.getPriSRKeyPath());
            if (!Files.exists(file.toPath())) {
                throw new RuntimeException("公钥文件不存在");
            }
            byte[] bytes = Files.readAllBytes(file.toPath());
            tokenConfig.setPriSRKeyStr(new String(bytes, StandardCharsets.UTF_8));
        }

        if (tokenConfig.getPubKeyPath() != null) {
            Path path = null;
            byte[] resourceBytes = null;
            try {
                // A path containing the platform separator is read from the file system, and a
                // bare name is read as a classpath resource. A missing resource gives a null
                // stream, and the resulting failure is reported as the pem not being found.
                boolean isAbsolutePath = tokenConfig.getPubKeyPath().contains(File.separator);
                if (isAbsolutePath) {
                    path = Paths.get(tokenConfig.getPubKeyPath());
                } else {
                    // 类路径下的pem可能在jar内，无法转为Path，按流读取
                    try (InputStream in = TokenConfig.class.getClassLoader().getResourceAsStream(tokenConfig.pubKeyPath)) {
                        resourceBytes = in.readAllBytes();
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException("未找到该pem：" + tokenConfig.pubKeyPath);
            }

            if (path != null && !Files.exists(path)) {
                throw new RuntimeException("文件不存在:" + tokenConfig.pubKeyPath);
            }
            byte[] bytes = path != null ? Files.readAllBytes(path) : resourceBytes;
            tokenConfig.setPubKeyStr(new String(bytes, StandardCharsets.UTF_8));
        }

        // pubKeyStr may come inline from the bundle or from pubKeyPath above; either way it is
        // decoded only here.
        if (tokenConfig.getPubKeyStr() != null) {
            tokenConfig.setPubKey(RSA256KeyHelper.fromPem(tokenConfig.getPubKeyStr()));
        }

        if (tokenConfig.getPriSRKeyStr() != null) {
            tokenConfig.setPriKey(RSA256KeyHelper.newKeyPair(tokenConfig.getPriSRKeyStr()).getPrivateKey());
        }
        TokenConfig.tokenConfig = tokenConfig;
    }

    public String getIss() {
        return iss;
    }

    public void setIss(String iss) {
        this.iss = iss;
    }

    public PrivateKey getPriKey() {
        return priKey;
    }

    public void setPriKey(PrivateKey priKey) {
        this.priKey = priKey;
    }

    public String getPriSRKeyPath() {
        return priSRKeyPath;
    }

    public void setPriSRKeyPath(String priSRKeyPath) {
        this.priSRKeyPath = priSRKeyPath;
    }

    public PublicKey getPubKey() {
        return pubKey;
    }

    public void setPubKey(PublicKey pubKey) {
        this.pubKey = pubKey;
    }

    public String getPubKeyPath() {
        return pubKeyPath;
    }

    public void setPubKeyPath(String pubKeyPath) {
        this.pubKeyPath = pubKeyPath;
    }

    public String getSub() {
        return sub;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }

    public String getPriSRKeyStr() {
        return priSRKeyStr;
    }

    public void setPriSRKeyStr(String priSRKeyStr) {
        this.priSRKeyStr = priSRKeyStr;
    }

    public String getPubKeyStr() {
        return pubKeyStr;
    }

    public void setPubKeyStr(String pubKeyStr) {
        this.pubKeyStr = pubKeyStr;
    }


}
