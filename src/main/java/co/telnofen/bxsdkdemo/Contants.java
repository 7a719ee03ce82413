/*
 * Shared constants: the shop home page, used by MainActivity for post-login redirects and the back
 * key, and an ID.
 */
package co.telnofen.bxsdkdemo;

public class Contants {
    public static final String url = "http://www.shop.example/wap/index.html";
    public static final String ID = "YOUR_APP_ID";
}
