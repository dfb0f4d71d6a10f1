/*
 * Groups static merchant settings for Alipay payments: partner ID, seller account, merchant RSA
 * private key, Alipay RSA public key, and the file name of a plugin package.
 */
package com.altavel.mwdao.pay.alipay;

/**
 * 功能：商户信息
 */
public class PartnerConfig {
    //合作者身份ID
    public static final String PARTNER = "YOUR_PARTNER_ID";

    //收款支付宝账号（一般为签约的支付宝账号）
    public static final String SELLER = "YOUR_SELLER_ID";

    //商户私钥
    public static final String RSA_PRIVATE = "YOUR_RSA_PRIVATE_KEY";

    //支付宝公钥
    public static final String RSA_ALIPAY_PUBLIC = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC4gkGT1FXC3L5xTZ6rT9N0dWKwodJMSdeu9RSysMTHjPPxwgSxcvPuVpcJH7RePBMT91Vc/WJc8H60rDM" +
            "R8/7bevX8nv1A0cI0strrVSdc6zdQcOlrr+hwDbWdTshmghWPUCSFlRq4Q7SPCxY+70pP0kKwgLU9E6Tagg52fYnI+wIDAQAB";

    /**
     * Holds only a file name, with no directory part.
     */
    public static final String ALIPAY_PLUGIN_NAME = "alipay_plugin223_0309.apk";

}
