/*
 * The demo users of the start (stubs/), named in the README.
 */
package stubs;

public class Demo {

    public static final String CUBA_PHONE = "+5351234567", CUBA_MAIL = "ana@nauta.cu", CUBA_PASSWORD = "ana1234";
    public static final String OUTSIDE_PHONE = "+34612345678";
    public static final String FRIEND_PHONE = "+5352223344", FRIEND_MAIL = "pedro@nauta.cu", FRIEND_PASSWORD = "pedro1234";

    /** Ana's and Pedro's Nauta accounts; Pedro already uses the messenger. */
    public static void users(MailServer mail, MessengerServer server) throws Exception {
        mail.addAccount(CUBA_MAIL, CUBA_PASSWORD);
        mail.addAccount(FRIEND_MAIL, FRIEND_PASSWORD);
        MessengerServer.Account pedro = new MessengerServer.Account();
        pedro.phone = FRIEND_PHONE;
        pedro.mail = FRIEND_MAIL;
        pedro.token = "pedro-token";
        pedro.user = "pedro";
        server.accounts.put(FRIEND_PHONE, pedro);
    }
}
