/*
 * A Config that also carries its parsed attachment entries and the MessageItem it belongs to.
 * folderIndex maps mail, usr, sys, draft, sent and outbox to 0 through 5, and any other name,
 * including null, to -1.
 */
package unnamed;

public final class MailRecord
        extends Config {
    public ModCountVector entries;
    public MessageItem alert;

    public static int folderIndex(String name) {
        if ("mail".equals(name)) {
            return 0;
        }
        if ("usr".equals(name)) {
            return 1;
        }
        if ("sys".equals(name)) {
            return 2;
        }
        if ("draft".equals(name)) {
            return 3;
        }
        if ("sent".equals(name)) {
            return 4;
        }
        if ("outbox".equals(name)) {
            return 5;
        }
        return -1;
    }

    static {
        String
                folderNames[];
        folderNames = new String[]{
                "mail", "usr", "sys", "draft", "sent", "mail", "mail", "mail"};
    }
}
