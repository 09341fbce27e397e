/*
 * Stand-in for the server's payment and push requests: the points and premium product lists
 * (payment/products, payment_membership/products), the receipt checks of the store's purchases
 * (payment/verify, payment_membership/verify), the push token (user/push_registration), the older
 * C2DM registration (notifications/register, beside the base URL) and the web payment page of the card packages (payment_membership/payment_form, whose card form
 * posts to payment_membership/process_payment, which takes no payment here).
 * A receipt counts only when the store signed it: the server holds the store's public key
 * (storeKey), and none is set here, as no store reaches this machine, so every receipt is refused
 * and a member's points and membership stay as they are.
 */
package com.sellalin.stubserver;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaymentArea implements StubServer.Area {

    /** The points bundles on sale: points, the store's product id, the discount in percent. */
    private static final Object[][] POINTS = {
            { 500, "points_500", 0 }, { 1750, "points_1750", 10 }, { 3500, "points_3500", 15 }, { 7000, "points_7000", 20 } };

    /**
     * The premium packages: months, the store's product id (null: sold by card only, on the web
     * payment page), the card price in GBP, the discount in percent.
     */
    private static final Object[][] PREMIUM = {
            { 1, "premium_1_month", "9.99", 0 }, { 3, "premium_3_months", "24.99", 15 }, { 12, null, "79.99", 30 } };

    private final StubServer server;
    /** The store's key that signs receipts; null here, where no store answers. */
    volatile PublicKey storeKey;
    /** The push token (and older C2DM id) each member's device sent last, by member id. */
    final Map<Long, String> pushTokens = new ConcurrentHashMap<>(), c2dmIds = new ConcurrentHashMap<>();

    PaymentArea(StubServer server) {
        this.server = server;
    }

    @Override
    public StubServer.Reply route(StubServer.Call c) throws Exception {
        switch (c.rest) {
            case "payment/products": return points(c);
            case "payment_membership/products": return membership(c);
            case "payment/verify": return verify(c, false);
            case "payment_membership/verify": return verify(c, true);
            case "user/push_registration": return pushRegistration(c);
            case "notifications/register": return c2dmRegistration(c);
            case "payment_membership/payment_form": return paymentForm(c);
            case "payment_membership/process_payment": return processPayment(c);
            default: return null;
        }
    }

    /** The points bundles, with the member's balance (tablet bare, phone in the response body). */
    private StubServer.Reply points(StubServer.Call c) {
        boolean tablet = server.tablet(c);
        StubServer.Member m = server.sessions.get(c.key);
        if (m == null) return StubServer.unauthorised(tablet);
        StringBuilder xml = new StringBuilder("<products current_balance=\"" + m.balance + "\" reference_id=\"" + m.id + "\">");
        for (Object[] p : POINTS) {
            xml.append("<product_group quantity=\"").append(p[0]).append("\"><product_iap id=\"").append(p[1])
                    .append("\" active=\"1\" quantity=\"").append(p[0]).append("\" has_contributor=\"0\"><title>").append(p[0])
                    .append(" points</title><discount>").append(p[2]).append("</discount><description>").append(p[0])
                    .append(" points for your wallet</description></product_iap></product_group>");
        }
        return StubServer.ok(tablet, xml.append("</products>").toString());
    }

    /** The premium packages: the store's product and the web (card) one in each group. */
    private StubServer.Reply membership(StubServer.Call c) {
        boolean tablet = server.tablet(c);
        StubServer.Member m = server.sessions.get(c.key);
        if (m == null) return StubServer.unauthorised(tablet);
        StringBuilder xml = new StringBuilder("<products reference_id=\"" + m.id + "\">");
        for (Object[] p : PREMIUM) {
            String title = p[0] + (p[0].equals(1) ? " month" : " months") + " premium";
            xml.append("<product_group quantity=\"").append(p[0]).append("\"><product id=\"card_").append(p[0])
                    .append("\" active=\"1\" quantity=\"").append(p[0]).append("\" value=\"").append(p[2])
                    .append("\" currency_code=\"GBP\" description=\"").append(title).append("\" description2=\"Paid by card\" discount=\"")
                    .append(p[3]).append("\"/>");
            if (p[1] != null) {
                xml.append("<product_iap id=\"").append(p[1]).append("\" active=\"1\" quantity=\"").append(p[0]).append("\" title=\"")
                        .append(title).append("\" discount=\"").append(p[3]).append("\" description=\"Unlimited messages and calls\"/>");
            }
            xml.append("</product_group>");
        }
        return StubServer.ok(tablet, xml.append("</products>").toString());
    }

    /**
     * Checks a store receipt (receipt and signature, each Base64): only one the store signed gives
     * its points or membership, once. Phone: the verdict is the response body's status (1 taken,
     * 0 refused); tablet: <response status> (its <transactions> would take the root's place).
     */
    private StubServer.Reply verify(StubServer.Call c, boolean membership) throws Exception {
        boolean tablet = server.tablet(c);
        StubServer.Member m = server.sessions.get(c.key);
        if (m == null) return StubServer.unauthorised(tablet);
        String receipt = new String(Base64.getMimeDecoder().decode(c.form.getOrDefault("receipt", "")), StandardCharsets.UTF_8);
        byte[] signature = Base64.getMimeDecoder().decode(c.form.getOrDefault("signature", ""));
        boolean signed = false;
        if (storeKey != null) {
            try {
                Signature check = Signature.getInstance("SHA1withRSA");
                check.initVerify(storeKey);
                check.update(receipt.getBytes(StandardCharsets.UTF_8));
                signed = check.verify(Base64.getMimeDecoder().decode(new String(signature, StandardCharsets.UTF_8)));
            } catch (Exception e) {
                signed = false;
            }
        }
        String productId = field(receipt, "productId"), orderId = field(receipt, "orderId");
        String message = signed ? "Thank you for your purchase" : "The receipt is not signed by the store";
        if (signed && !redeemed.add(orderId)) {
            signed = false;
            message = "The receipt was used already";
        }
        if (signed) {
            if (membership) m.premium = true;
            else for (Object[] p : POINTS) if (p[1].equals(productId)) m.balance += (Integer) p[0];
        }
        int status = signed ? 1 : 0;
        if (!signed) refused.incrementAndGet();
        if (tablet) return StubServer.ok(true, "<response status=\"" + status + "\" message=\"" + StubServer.esc(message) + "\"/>");
        return new StubServer.Reply(200, StubServer.decl() + "<response_body status=\"" + status + "\"><transactions><transaction id=\""
                + StubServer.esc(orderId) + "\" status=\"" + status + "\" message=\"" + StubServer.esc(message) + "\"/></transactions></response_body>");
    }

    private final Set<String> redeemed = ConcurrentHashMap.newKeySet();
    private final java.util.concurrent.atomic.AtomicInteger refused = new java.util.concurrent.atomic.AtomicInteger();

    /** How many receipts were refused so far. */
    public int receiptsRefused() {
        return refused.get();
    }

    /** A string field of the store's purchase JSON ("" without it). */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : "";
    }

    /** The web payment page of a card package: what it is, its price and the card form (text/html). */
    private StubServer.Reply paymentForm(StubServer.Call c) {
        StubServer.Member m = server.sessions.get(c.key);
        String id = c.query.getOrDefault("product_id", "");
        Object[] product = null;
        for (Object[] p : PREMIUM) if (("card_" + p[0]).equals(id)) product = p;
        if (m == null || product == null) return html(404, "Payment", "<p>This package is not on sale.</p>");
        return html(200, "Premium membership", "<p>" + product[0] + (product[0].equals(1) ? " month" : " months")
                + " for " + StubServer.esc(m.username) + ": GBP " + product[2] + "</p><form method=\"post\" action=\"process_payment\">"
                + "<input type=\"hidden\" name=\"product_id\" value=\"" + StubServer.esc(id) + "\"/><input name=\"card_number\"/>"
                + "<input type=\"submit\" value=\"Pay\"/></form>");
    }

    /** The card form's answer: no card processor is reached from here, so nothing is charged and nothing given. */
    private StubServer.Reply processPayment(StubServer.Call c) {
        return html(402, "Payment declined", "<p>Card payments cannot be taken here. Your membership is unchanged.</p>");
    }

    private static StubServer.Reply html(int code, String title, String body) {
        StubServer.Reply reply = new StubServer.Reply(code, "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>");
        reply.contentType = "text/html; charset=utf-8";
        return reply;
    }

    /** Keeps the device's push token for the member (status 1; 0 for an empty token). */
    private StubServer.Reply pushRegistration(StubServer.Call c) {
        boolean tablet = server.tablet(c);
        StubServer.Member m = server.sessions.get(c.key);
        if (m == null) return StubServer.unauthorised(tablet);
        String token = c.form.getOrDefault("token", "");
        if (!token.isEmpty()) pushTokens.put(m.id, token);
        return StubServer.ok(tablet, "<response status=\"" + (token.isEmpty() ? 0 : 1) + "\" message=\"\"/>");
    }

    /**
     * The older C2DM registration: FILTER is the login token (or the device's key) with -1 to
     * register the TOKEN, -0 to drop it; kept for the member of a login token.
     */
    private StubServer.Reply c2dmRegistration(StubServer.Call c) {
        String filter = c.query.getOrDefault("FILTER", "");
        boolean register = filter.endsWith("-1");
        StubServer.Member m = server.sessions.get(c.query.getOrDefault("EXTERNAL_REF", ""));
        if (m != null && register && c.query.containsKey("TOKEN")) c2dmIds.put(m.id, c.query.get("TOKEN"));
        else if (m != null && !register) c2dmIds.remove(m.id);
        return StubServer.ok(false, "<response status=\"" + (m == null && register ? 0 : 1) + "\" message=\"\"/>");
    }

    /** The C2DM registration id the member's device registered last (null for none). */
    public String c2dmId(String username) {
        StubServer.Member m = server.members.get(username.toLowerCase());
        return m == null ? null : c2dmIds.get(m.id);
    }

    /** Keeps a file (an audio stream for the player service, which has no upload of its own) and returns its path under /media/. */
    public String keep(String folder, byte[] bytes, String ext) {
        return server.store(folder, bytes, ext);
    }

    /** The push token the member's device registered last (null for none). */
    public String pushToken(String username) {
        StubServer.Member m = server.members.get(username.toLowerCase());
        return m == null ? null : pushTokens.get(m.id);
    }
}
