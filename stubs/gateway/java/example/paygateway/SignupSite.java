/*
 * Stand-in for the gateway's merchant sign-up pages on m.paygateway.example. signup.aspx shows
 * the form (with the setSharedBuffer script and txt_PhoneNumber field the app fills in); its post
 * creates a merchant with a new activation key and redirects to the page that shows the key, at
 * a URL holding complete=true.
 */
package example.paygateway;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

final class SignupSite {

    static final String DIR = "/security/signup/";

    private final Gateway gateway;

    SignupSite(Gateway gateway) {
        this.gateway = gateway;
    }

    void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = Gateway.params(ex, Gateway.body(ex));
        String brand = p.getOrDefault("brandName", "");
        if (path.equalsIgnoreCase(DIR + "signup.aspx")) {
            Gateway.send(ex, 200, "text/html", form(brand, p, null));
        } else if (path.equalsIgnoreCase(DIR + "SignupSubmit.aspx") && "POST".equals(ex.getRequestMethod())) {
            submit(ex, brand, p);
        } else if (path.equalsIgnoreCase(DIR + "SignupComplete.aspx")) {
            Gateway.Merchant m = gateway.signups.get(p.getOrDefault("signup", ""));
            if (m == null) {
                Gateway.send(ex, 404, "text/html", page("Sign-up not found", "<p>No such sign-up.</p>"));
            } else {
                Gateway.send(ex, 200, "text/html", page("Sign-up complete",
                        "<p>Thank you, " + Gateway.esc(m.name) + ". Your activation key is</p>\n"
                        + "<p><b id=\"ActivationKey\">" + Gateway.esc(m.key) + "</b></p>\n"
                        + "<form name=\"doneForm\" method=\"get\" action=\"signup.aspx\">\n"
                        + "<input type=\"hidden\" name=\"txt_PhoneNumber\" value=\"" + Gateway.esc(m.phone) + "\"/>\n"
                        + "<input type=\"hidden\" name=\"DeviceInfo\"/></form>"));
            }
        } else {
            Gateway.send(ex, 404, "text/html", page("Not found", "<p>No page at " + Gateway.esc(path) + "</p>"));
        }
    }

    private void submit(HttpExchange ex, String brand, Map<String, String> p) throws Exception {
        String name = p.getOrDefault("txt_BusinessName", "").trim();
        String phone = p.getOrDefault("txt_PhoneNumber", "").trim();
        String error = null;
        if (name.isEmpty()) {
            error = "Please enter the business name.";
        } else if (Gateway.digits(phone).length() < 7) {
            error = "Please enter a phone number of at least 7 digits.";
        }
        if (error != null) {
            Gateway.send(ex, 200, "text/html", form(brand, p, error));
            return;
        }
        String device = p.getOrDefault("DeviceInfo", "").trim();
        Gateway.Merchant m = gateway.addMerchant(name, phone, device.isEmpty() ? null : device);
        String id = Long.toString(gateway.sequence.incrementAndGet());
        gateway.signups.put(id, m);
        Gateway.redirect(ex, "https://" + Gateway.SIGNUP_HOST + DIR + "SignupComplete.aspx?signup=" + id + "&complete=true");
    }

    private static String form(String brand, Map<String, String> p, String error) {
        StringBuilder b = new StringBuilder();
        if (error != null) {
            b.append("<p id=\"error\" style=\"color:#c00\">").append(Gateway.esc(error)).append("</p>\n");
        }
        b.append("<p>").append(Gateway.esc(brand)).append(" merchant sign-up</p>\n");
        b.append("<form name=\"signupForm\" action=\"SignupSubmit.aspx?brandName=").append(Gateway.esc(brand))
                .append("\" method=\"post\" enctype=\"application/x-www-form-urlencoded\">\n");
        b.append(field("Business name", "txt_BusinessName", "text", p));
        b.append(field("Contact name", "txt_ContactName", "text", p));
        b.append(field("E-mail", "txt_Email", "email", p));
        b.append(field("Phone number", "txt_PhoneNumber", "tel", p));
        b.append("<input type=\"hidden\" name=\"DeviceInfo\" value=\"").append(Gateway.esc(p.get("DeviceInfo"))).append("\"/>\n");
        b.append("<input type=\"submit\" name=\"btn_SignUp\" value=\"Sign up\"/>\n</form>");
        return page("Merchant sign-up", b.toString());
    }

    private static String field(String label, String name, String type, Map<String, String> p) {
        return "<p>" + label + "<br/><input type=\"" + type + "\" name=\"" + name + "\" value=\"" + Gateway.esc(p.get(name)) + "\"/></p>\n";
    }

    /** Every page defines setSharedBuffer, which keeps the app's padded device ID in the form. */
    static String page(String title, String content) {
        return "<html><head><title>" + Gateway.esc(title) + "</title>\n"
                + "<script type=\"text/javascript\">\n"
                + "function setSharedBuffer(buf, unused, platform) {\n"
                + "  var f = document.forms[0]; if (f && f.DeviceInfo) f.DeviceInfo.value = buf;\n"
                + "}\n</script></head>\n<body>\n<h3>" + Gateway.esc(title) + "</h3>\n" + content + "\n</body></html>";
    }
}
