/*
 * Stand-in for the gateway's XML web services on ws.paygateway.example: branding, activation,
 * peripheral pairing and signature upload. Requests are bare XML POSTs; answers are flat XML, the
 * root element first and one child a line, as the app's response parsers read them.
 */
package example.paygateway;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class WebServices {

    private final Gateway gateway;

    WebServices(Gateway gateway) {
        this.gateway = gateway;
    }

    void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (!"POST".equals(ex.getRequestMethod())) {
            Gateway.send(ex, 405, "text/plain", "POST only");
            return;
        }
        Document request;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(Gateway.body(ex).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            Gateway.send(ex, 400, "text/plain", "Request is not XML: " + e.getMessage());
            return;
        }
        String answer;
        if (path.equalsIgnoreCase("/BrandingService.svc/GetBrandingDetails")) {
            answer = branding(request);
        } else if (path.equalsIgnoreCase("/ActivateService.svc/Activate")) {
            answer = activate(request, false);
        } else if (path.equalsIgnoreCase("/ActivateService.svc/Reactivate")) {
            answer = activate(request, true);
        } else if (path.equalsIgnoreCase("/PeripheralService.svc/PeripheralPair")) {
            answer = pair(request);
        } else if (path.equalsIgnoreCase("/SignatureCaptureService.svc/UploadSignatureCapture")) {
            answer = signature(request);
        } else {
            Gateway.send(ex, 404, "text/plain", "No service at " + path);
            return;
        }
        Gateway.send(ex, 200, "text/xml", answer);
    }

    private String branding(Document request) {
        String brand = field(request, "ApplicationBrand");
        String contact = brand == null ? null : gateway.brands.get(brand.trim().toUpperCase(Locale.ROOT));
        if (contact == null) {
            return response("BrandingDetailsResponse", 1, "Unknown application brand " + brand);
        }
        return response("BrandingDetailsResponse", 0, "OK", "ContactNumber", contact);
    }

    /**
     * The merchant is found by activation key, else by the device that signed up or activated
     * before, else by phone number. A first activation of a key that another device holds is
     * refused; Reactivate moves the key to the asking device.
     */
    private String activate(Document request, boolean reactivate) {
        String key = field(request, "ActivationKey");
        String guid = field(request, "DeviceGUID");
        String phone = Gateway.digits(field(request, "DevicePhoneNum"));
        String csr = field(request, "Certificate");
        Gateway.Merchant merchant = null;
        if (key != null && !key.trim().isEmpty()) {
            merchant = gateway.merchant(key);
        } else {
            for (Gateway.Merchant m : gateway.merchants.values()) {
                if ((guid != null && guid.equals(m.deviceGuid)) || (!phone.isEmpty() && phone.equals(Gateway.digits(m.phone)))) {
                    merchant = m;
                    break;
                }
            }
        }
        if (merchant == null) {
            return response("ActivationResponse", 1, key == null ? "No merchant is registered for this device" : "Unknown activation key " + key);
        }
        if (!reactivate && merchant.deviceGuid != null && guid != null && !merchant.deviceGuid.equals(guid)) {
            return response("ActivationResponse", 3, "Activation key " + merchant.key + " is in use on another device");
        }
        if (csr == null || csr.trim().isEmpty()) {
            return response("ActivationResponse", 2, "No certificate request");
        }
        X509Certificate cert;
        try {
            cert = gateway.signRequest(csr, merchant);
        } catch (Exception e) {
            return response("ActivationResponse", 2, "Bad certificate request: " + e.getMessage());
        }
        if (guid != null) {
            merchant.deviceGuid = guid;
        }
        try {
            return response("ActivationResponse", 0, "Activated for " + merchant.name,
                    "Certificate", Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(cert.getEncoded()));
        } catch (Exception e) {
            return response("ActivationResponse", 2, "Certificate encoding failed");
        }
    }

    private String pair(Document request) {
        String serial = field(request, "SerialNumber");
        String type = field(request, "Type");
        String[] device = serial == null || type == null ? null : gateway.devices.get(Gateway.deviceKey(serial, type));
        if (device == null) {
            return response("PeripheralPairResponse", 1, "Device " + serial + " of type " + type + " is not registered");
        }
        return response("PeripheralPairResponse", 0, "OK", "BluetoothNumber", device[0], "PIN", device[1]);
    }

    private String signature(Document request) {
        String receiptId = field(request, "ReceiptID");
        byte[] png;
        try {
            png = Base64.getMimeDecoder().decode(String.valueOf(field(request, "SignatureData")).trim());
        } catch (IllegalArgumentException e) {
            png = null;
        }
        if (receiptId == null || receiptId.trim().isEmpty()) {
            return response("SignatureCaptureResponse", 1, "No ReceiptID");
        }
        if (!Gateway.isPng(png)) {
            return response("SignatureCaptureResponse", 2, "SignatureData is not a PNG image");
        }
        gateway.signatures.put(receiptId.trim(), png);
        return response("SignatureCaptureResponse", 0, "Signature stored for receipt " + receiptId.trim());
    }

    /** The text of the first element of that name, any case; null when absent. */
    private static String field(Document doc, String name) {
        NodeList all = doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            String local = e.getLocalName() != null ? e.getLocalName() : e.getTagName();
            if (local.equalsIgnoreCase(name)) {
                return e.getTextContent();
            }
        }
        return null;
    }

    /** Root element, result code, message, then name/value pairs, one element a line. */
    private static String response(String root, int code, String message, String... pairs) {
        StringBuilder b = new StringBuilder("<").append(root).append(">\n");
        b.append("<ResultCode>").append(code).append("</ResultCode>\n");
        b.append("<ResultCodeIntValue>").append(code).append("</ResultCodeIntValue>\n");
        b.append("<ResultMessage>").append(Gateway.esc(message)).append("</ResultMessage>\n");
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            b.append('<').append(pairs[i]).append('>').append(Gateway.esc(pairs[i + 1])).append("</").append(pairs[i]).append(">\n");
        }
        return b.append("</").append(root).append(">").toString();
    }
}
