/*
 * Checks tokens made by TokenGenerator and reports the outcome as a TkValidInfo instead of
 * rejecting them. parserTk verifies the RS256 signature with TokenConfig's public key, copies
 * claims into PayLoadInfo fields of the same name, and computes time validity. The two public
 * methods then decide canAccess by subject.
 */
package com.dratevel.app.dix;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;

import org.jose4j.json.JsonUtil;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.lang.JoseException;

public class TokenParser {


    private static final String SUB_DIX_CONSOLE = "dix-console";

    private static final String SUB_DIX_DIP = "dix-dip";

    public TkValidInfo parserConsoleTk(String tk){

        try {
            TkValidInfo tkValidInfo = parserTk(tk);
            // Console access requires the exact dix-console subject, so server tokens are refused
            // here.
            tkValidInfo.setCanAccess(tkValidInfo.isSignEffective() && tkValidInfo.isTimeEffective()
                    && tkValidInfo.getPayLoadInfo().getSub().equals(SUB_DIX_CONSOLE));
            return tkValidInfo;
        } catch (Exception e) {
            throw new RuntimeException("解析token失败" + e.getMessage());
        }
    }


    public TkValidInfo parserServerAccessTk(String tk){

        try {
            TkValidInfo tkValidInfo = parserTk(tk);
            // Server access accepts both subjects, so a console token also opens server access.
            tkValidInfo.setCanAccess(tkValidInfo.isSignEffective() && tkValidInfo.isTimeEffective()
                    && (tkValidInfo.getPayLoadInfo().getSub().equals(SUB_DIX_CONSOLE)
                    || tkValidInfo.getPayLoadInfo().getSub().equals(SUB_DIX_DIP)));
            return tkValidInfo;
        } catch (Exception e) {
            throw new RuntimeException("解析token失败" + e.getMessage());
        }
    }

    private static TkValidInfo parserTk(String tk) throws JoseException, IllegalAccessException{

        JsonWebSignature jws = new JsonWebSignature();
        // A token whose alg header is anything but RS256 throws during verification, and the
        // public methods rethrow that as a parse failure.
        jws.setAlgorithmConstraints(new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT, AlgorithmIdentifiers.RSA_USING_SHA256));
        jws.setCompactSerialization(tk);
        jws.setKey(TokenConfig.getSingleInstance().getPubKey());
        boolean signatureVerified = jws.verifySignature();
        String payload = jws.getUnverifiedPayload();
        Map<String, Object> payLoadMap = JsonUtil.parseJson(payload);
        PayLoadInfo payLoadInfo = new PayLoadInfo();
        Field[] declaredFields = PayLoadInfo.class.getDeclaredFields();
        Object val;
        for(Field declaredField: declaredFields){
            // Claims without a matching field are ignored, and absent claims leave the field at
            // its default. A claim whose JSON type does not fit the field makes set throw.
            if((val = payLoadMap.get(declaredField.getName()))== null){
                continue;
            }
            declaredField.setAccessible(true);
            declaredField.set(payLoadInfo, val);
        }

        TkValidInfo tkValidInfo = new TkValidInfo();
        tkValidInfo.setPayLoadInfo(payLoadInfo);
        tkValidInfo.setSignEffective(signatureVerified);
        if(payLoadInfo.getExp() == -1L){
            tkValidInfo.setTimeEffective(true);
        }else {
            // iat is in seconds and exp in ms. For example, iat 1,000 with exp 43,200,000 gives an
            // expiry at 44,200,000 ms, and the token stays valid up to and including that instant.
            Date date = new Date(payLoadInfo.getIat()*1000L + payLoadInfo.getExp());
            //是否过期
            tkValidInfo.setTimeEffective(!date.before(new Date()));
        }

        return tkValidInfo;
    }
}
