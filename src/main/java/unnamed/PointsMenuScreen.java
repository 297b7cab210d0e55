/*
 * "Points System" menu showing the balance and expiry held by AccountPointHandler, with options
 * for top-up, voucher purchase, point transfer and history. Event 100 builds the form and asks for
 * a fresh balance if the cached one is older than a minute. The reply comes back as 900001/1002
 * and rewrites the two heading labels. Commands 501, 503 and 504 open screens 5002, 5003 and 5001,
 * 502 opens the voucher URL, and 402 goes back.
 */
package unnamed;

public class PointsMenuScreen extends BaseScreen
{
    public PointsMenuScreen()
    {
    }

    public final int handleEvent(int eventType, int eventCode, int intArg1, int intArg2, Object objArg1, Object objArg2, Object objArg3)
    {
        switch(eventType)
        {
        default:
            break;

        case 100:
        {
            AccountPointHandler accountPoint = (AccountPointHandler)RuntimeUtils.getAttribute("handler.account_point");
            boolean pointsStale;
            // Stale means more than 60000 ms since the last successful fetch; lastUpdateTime
            // starts at 0, so the first visit shows (Updating).
            String balanceFormat = (pointsStale = System.currentTimeMillis() - accountPoint.lastUpdateTime > 60000L ? true : false) ? "Point Balance: {0} point{0,p,,s} (Updating)" : "Point Balance: {0} point{0,p,,s}";
            menu = new AccountForm();
            menu.setNext(this);
            menu.setTitle("Points System");
            // Both headings are kept in fields so that the 1002 reply can relabel them in place.
            menu.setItems(new Component[] {
                balanceLabel = FormItem.createHeading(MessageFormat.format(balanceFormat, String.valueOf(accountPoint.pointBalance))), expiryLabel = FormItem.createHeading(MessageFormat.format("Account Expiry: {0}", accountPoint.expiryDate))
            });
            menu.addItems(new Component[] {
                FormItem.createCommand(501, "Top-Up"), FormItem.createCommand(502, "Buy Voucher")
            });
            TreeNode voucherNode;
            (voucherNode = new TreeNode("Buy Voucher", 502)).expanded = true;
            TreeNode optionNodes[] = new TreeNode[4];
            optionNodes[0] = voucherNode;
            optionNodes[1] = new TreeNode("Top-Up", 501);
            optionNodes[2] = new TreeNode("Transfer Points", 503);
            optionNodes[3] = new TreeNode("Points History", 504);
            TreeNode rootNode = new TreeNode("Options", optionNodes);
            // The Back side carries 402, the code handled in the 900000 case below.
            menu.getView().root = new RecordData(1, this, 7, "", 2, "Edit", -1, "Back", 402, rootNode, 1);
            MainCanvas.getInstance().showWidget(menu.getView());
            // The 900001 and 1002 given here come back as the type and code of the balance reply,
            // with the balance in intArg1 and the expiry in objArg1.
            if (pointsStale) 
                accountPoint.fetchPoints(GameMidlet.wrap(this), 900001, 1002);
            break;
        }

        case 900000: 
            switch(eventCode)
            {
            case 501:
                GameMidlet.getInstance().navigate(5002, (Object) null);
                break;

            case 502:
                String voucherUrl = ((Config)RuntimeUtils.getAttribute("service.info")).getString(1130, "");
                RuntimeUtils.getAttribute("app.serv");
                String address = voucherUrl;
                StringBuffer buffer = new StringBuffer();
                buffer.append(address.startsWith("http") ? "" : "http://").append(address);
                String fullUrl = buffer.toString();
                GameMidlet.getInstance().command(-255, fullUrl);
                break;

            case 503:
                GameMidlet.getInstance().navigate(5003, (Object) null);
                break;

            case 504:
                GameMidlet.getInstance().navigate(5001, (Object) null);
                break;

            case 402:
                GameMidlet.getInstance().back(null);
                GameMidlet.clearContext(5001, 5001);
                break;
            }
            break;

        case 105:
            // On return the existing form is shown again and a balance fetch is requested.
            MainCanvas.getInstance().showWidget(menu.getView());
            if (System.currentTimeMillis() > 30000L)
            {
                ((AccountPointHandler)RuntimeUtils.getAttribute("handler.account_point")).fetchPoints(GameMidlet.wrap(this), 900001, 1002);
            }
            break;

        case 900001: 
            switch(eventCode)
            {
            default:
                break;

            case 1002:
                balanceLabel.setItemLabel(MessageFormat.format("Point Balance: {0} point{0,p,,s}", String.valueOf(intArg1)));
                expiryLabel.setItemLabel(MessageFormat.format("Account Expiry: {0}", objArg1));
                menu.getView().repaint();
                break;
            }
            break;
        }
        return 0;
    }

    private FormItem balanceLabel;
    private FormItem expiryLabel;
    private AccountForm menu;
}
