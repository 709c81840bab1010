// Part of the backend stand-in (stubs/backend, see Backend.java and the README).
package backend;

import backend.Backend.Reply;
import backend.Backend.Upload;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Wallet calls: the PIN check, the top-up (billing stand-in: its payment page always says "not
 * paid" and nothing is ever credited), the service catalogue with the user's own accounts, the
 * payment history (the user's top-ups) and the transfers with their PDF receipts.
 */
final class PayApi {
    private final Backend backend;
    private final Store store;

    PayApi(Backend backend) {
        this.backend = backend;
        this.store = backend.store;
    }

    void register() throws IOException {
        JSONArray transfers = store.list("transfers");
        for (int i = 0; i < transfers.length(); i++) {
            receipt(backend, transfers.getJSONObject(i));
        }
        backend.route("check/pin", request -> {
            JSONObject user = store.signedIn(request.field("ID"), request.field("unique"));
            if (user == null) {
                return Reply.refuse("Пользователь не найден");
            }
            if (user.optString("pin").isEmpty() || !user.getString("pin").equals(request.field("pin_code"))) {
                return Reply.refuse("Неверный PIN код!");
            }
            return Reply.ok("OK");
        });
        backend.route("pay/in", request -> {
            JSONObject user = store.signedIn(request.field("ID"), request.field("unique"));
            if (user == null) {
                return Reply.refuse("Пользователь не найден");
            }
            int amount = request.field("amount").matches("[0-9]{1,9}") ? Integer.parseInt(request.field("amount")) : 0;
            if (amount < 1000 || amount > 486000) {
                return Reply.refuse("Сумма пополнения от 1000 до 486 000 тг");
            }
            String id = String.valueOf(store.nextId("invoices", "ID"));
            store.list("invoices").put(new JSONObject().put("ID", id).put("userID", user.getString("ID"))
                    .put("amount", String.valueOf(amount)).put("created", now()));
            return Reply.json(new JSONObject().put("success", true)
                    .put("result", new JSONObject().put("redirectURL", backend.baseUrl + "api/v2/pay/page?id=" + id)));
        });
        backend.route("pay/page", request -> {
            JSONObject invoice = find("invoices", request.field("id"));
            if (invoice == null) {
                return Reply.html("<html><body><p>Счёт не найден</p></body></html>");
            }
            return Reply.html("<html><head><meta charset=\"utf-8\"></head><body><h3>Счёт №" + invoice.getString("ID") + "</h3><p>Сумма: "
                    + invoice.getString("amount") + " тг</p><p>Статус: не оплачено (not paid)</p></body></html>");
        });
        backend.route("get/pays", request -> {
            JSONObject user = store.signedIn(request.field("id"), request.field("unique"));
            if (user == null) {
                return Reply.refuse("Пользователь не найден");
            }
            JSONArray categories = new JSONArray(store.list("payCategories").toString());
            JSONArray saved = store.list("savedPays");
            for (int c = 0; c < categories.length(); c++) {
                JSONArray services = categories.getJSONObject(c).getJSONArray("dataServices");
                for (int s = 0; s < services.length(); s++) {
                    JSONObject service = services.getJSONObject(s);
                    for (int i = 0; i < saved.length(); i++) {
                        JSONObject mine = saved.getJSONObject(i);
                        if (mine.getString("userID").equals(user.getString("ID")) && mine.getInt("service") == service.getInt("id")) {
                            service.put("paymentID", mine.getString("paymentID")).put("autoPay", mine.getInt("autoPay"));
                        }
                    }
                }
            }
            return Reply.json(new JSONObject().put("success", true).put("logoURL", backend.logosUrl())
                    .put("result", new JSONObject().put("categories", categories)));
        });
        backend.route("get/payments", request -> {
            JSONObject user = store.signedIn(request.field("customerID"), request.field("unique"));
            if (user == null) {
                return Reply.refuse("Пользователь не найден");
            }
            JSONArray invoices = store.list("invoices");
            JSONArray payments = new JSONArray();
            for (int i = invoices.length() - 1; i >= 0; i--) {
                JSONObject invoice = invoices.getJSONObject(i);
                if (invoice.getString("userID").equals(user.getString("ID"))) {
                    payments.put(new JSONObject().put("logo", backend.logosUrl() + "pays/topup.png").put("account", "Пополнение баланса №" + invoice.getString("ID"))
                            .put("created", invoice.getString("created")).put("amount", invoice.getString("amount")).put("status", "Не оплачено"));
                }
            }
            return Reply.json(new JSONObject().put("success", true).put("result", new JSONObject().put("payments", payments)));
        });
        backend.route("get/transactions", request -> {
            JSONObject user = store.signedIn(request.field("customerID"), request.field("unique"));
            if (user == null) {
                return Reply.refuse("Пользователь не найден");
            }
            String me = user.getString("ID");
            JSONArray all = store.list("transfers");
            JSONArray rows = new JSONArray();
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject t = all.getJSONObject(i);
                boolean in = t.getString("to").equals(me);
                if (in || t.getString("from").equals(me)) {
                    JSONObject other = store.userById(t.getString(in ? "from" : "to"));
                    String name = other == null ? "" : other.optString("name");
                    rows.put(new JSONObject().put("ID", t.getString("ID")).put("type", in ? "in" : "out")
                            .put("avatar", other == null ? "" : other.optString("avatar"))
                            .put("description", (in ? "Перевод от " : "Перевод для ") + name)
                            .put("created", t.getString("created")).put("amount", t.getString("amount"))
                            .put("pdf", backend.filesUrl() + t.getString("pdf")));
                }
            }
            return Reply.json(new JSONObject().put("success", true).put("avatarURL", backend.filesUrl())
                    .put("result", new JSONObject().put("transactions", rows)));
        });
    }

    /**
     * Records a transfer of amount (a number as text) from one user to another, with its receipt,
     * and returns it; call it holding the store's lock (socket commands and calls do).
     */
    static JSONObject transfer(Backend backend, String fromUserId, String toUserId, String amount) throws IOException {
        JSONObject t = new JSONObject().put("ID", String.valueOf(backend.store.nextId("transfers", "ID")))
                .put("from", fromUserId).put("to", toUserId).put("amount", amount).put("created", now());
        receipt(backend, t);
        backend.store.list("transfers").put(t);
        return t;
    }

    /** Writes the transfer's PDF receipt among the served files and names it in "pdf". */
    private static void receipt(Backend backend, JSONObject t) throws IOException {
        JSONObject from = backend.store.userById(t.getString("from"));
        JSONObject to = backend.store.userById(t.getString("to"));
        byte[] pdf = pdf("Receipt No. " + t.getString("ID"), "Date: " + t.getString("created"),
                "From: +" + (from == null ? "" : from.optString("phone")), "To: +" + (to == null ? "" : to.optString("phone")),
                "Amount: " + t.getString("amount") + " KZT");
        t.put("pdf", backend.keep(new Upload("receipt_" + t.getString("ID") + ".pdf", pdf)));
    }

    /** A one-page PDF showing the given lines (ASCII) in Helvetica. */
    static byte[] pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 50 800 Td 20 TL");
        for (String line : lines) {
            text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
        }
        text.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private JSONObject find(String section, String id) {
        JSONArray rows = store.list(section);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("ID").equals(id)) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    private static String now() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date());
    }
}
