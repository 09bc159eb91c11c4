/*
 * Issues RS256-signed JWTs for console and server access. Every public method funnels into getTk,
 * and they differ only in subject (dix-console or dix-dip), lifetime in milliseconds and optional
 * port claims. A lifetime of -1 marks a token that TokenParser treats as never expiring. Signing
 * uses TokenConfig's private key, so the first call triggers that singleton's load.
 */
package com.dratevel.app.dix;

import java.util.concurrent.TimeUnit;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;

public class TokenGenerator {

    /**
     * 获取控制台默认访问token 12小时
     * @param jti
     * @return
     */
    public String getConsoleDefaultTk(String jti, Integer maxPort, Integer minPort){
        // Twelve hours is 43,200,000 ms, which becomes the exp claim.
        return getConsoleTk(jti, TimeUnit.HOURS.toMillis(12), maxPort, minPort);

    }

    /**
     * @param jti
     * @param time
     * @param timeUnit
     * @return
     */
    public String getServerAccessTimeTk(String jti, long time, TimeUnit timeUnit){
        // Converts any unit to milliseconds; for example, 30 MINUTES becomes 1,800,000.
        return getServerAccessTk(jti, timeUnit.toMillis(time));

    }

    /**
     * 获取控制台永久token
     * @param jti
     * @return
     */
    public String getConsoleForeverTk(String jti, Integer maxPort, Integer minPort){
        return getConsoleTk(jti,-1L, maxPort, minPort);

    }

    /**
     * 获取服务器永久token
     * @param jti
     * @return
     */
    public String getServerAccessForeverTk(String jti){
        return getServerAccessTk(jti,-1L);

    }

    /**
     * 获取jwt tk
     * @param jti
     * @param time
     * @return
     */
    public String getConsoleTk(String jti, long time, Integer maxPort, Integer minPort) {
        return getTk(jti, time, "dix-console", maxPort, minPort);
    }


    public String getServerAccessTk(String jti, long time) {
        // Server tokens never carry port claims.
        return getTk(jti, time, "dix-dip", null, null);
    }

    /**
     *
     * @param time  时间：毫秒
     * @return
     */
    private static String getTk(String jti, long time, String sub, Integer maxPort, Integer minPort){

        TokenConfig tokenConfig = TokenConfig.getSingleInstance();

        try {
            //设置Payload（Claims）
            JwtClaims claims = new JwtClaims();
            //签发者
            claims.setIssuer(tokenConfig.getIss());

            //令牌的主题
            claims.setSubject(sub);
            //令牌标识
            claims.setJwtId(jti);
            claims.setIssuedAtToNow();  //令牌的当前NumericDate值。
            // Unlike the standard exp, which is an absolute time in seconds, this is a lifetime in
            // milliseconds counted from iat. TokenParser adds it to iat*1000 to find the expiry.
            claims.setClaim("exp", time);  //令牌过期时间 单位：毫秒，-1 为永不失效时间
            // A null bound leaves its claim out entirely rather than writing null.
            if(maxPort != null){
                claims.setClaim("maxPort", maxPort);
            }
            if(minPort != null){
                claims.setClaim("minPort", minPort);
            }

            //jws
            JsonWebSignature jws = new JsonWebSignature();
            //明文信息
            jws.setPayload(claims.toJson());
            jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
            jws.setKey(tokenConfig.getPriKey());

            return jws.getCompactSerialization();
        }catch (JoseException e){
            throw new RuntimeException(e);
        }
    }
}
