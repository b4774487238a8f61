// Replacement of the tenant API for running the app here: the files it serves under /media/ (logo,
// photos, labels, ID proofs drawn as plain PNG shapes with a word; payment QR codes; the NDA PDF;
// uploaded files as received).
package tenantapi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import tenantapi.TenantApi.Reply;
import tenantapi.TenantApi.Upload;

final class Media {

    private static final Pattern ITEM = Pattern.compile("^([a-z-]+)/(.+?)(?:-(\\d+))?\\.(png|pdf)$");

    private Media() {
    }

    static Reply serve(Store s, String rest) throws IOException {
        if (rest.equals("logo.png")) {
            return png(picture(s.tenant().get("logo_word").getAsString(), s.tenant().get("domain").getAsString(), 256, 256, true));
        }
        if (rest.startsWith("uploads/")) {
            Upload u = s.uploads.get(rest.substring(8));
            if (u == null) return Reply.error(404, "Not found.");
            return Reply.bytes(contentType(u), u.bytes);
        }
        Matcher m = ITEM.matcher(rest);
        if (!m.matches()) return Reply.error(404, "Not found.");
        String kind = m.group(1);
        String key = m.group(2);
        String number = m.group(3);
        JsonObject o;
        switch (kind) {
            case "members":
            case "guests":
                o = s.byId(kind, number == null ? key : key + "-" + number);
                if (o == null) return Reply.error(404, "Not found.");
                return png(picture(initials(o.get("name").getAsString()), o.get("name").getAsString(), 240, 240, false));
            case "id-proofs":
                o = s.byId("guests", key);
                if (o == null) return Reply.error(404, "Not found.");
                return png(picture("ID " + initials(o.get("name").getAsString()), "id" + key, 400, 250, true));
            case "labels":
                o = s.byId("deliveries", key);
                if (o == null) return Reply.error(404, "Not found.");
                JsonObject member = s.byId("members", o.get("member").getAsString());
                return png(picture("PARCEL " + initials(member.get("name").getAsString()), "label" + key, 400, 300, true));
            case "locations":
            case "resource-types":
                o = s.find(kind.equals("locations") ? "locations" : "resource_types", "slug", key);
                if (o == null || number == null) return Reply.error(404, "Not found.");
                return png(picture(o.get("name").getAsString(), key + number, 640, 400, true));
            case "payment":
                int i = number == null ? 0 : Integer.parseInt(number);
                if (!key.equals("qr") || i < 1 || i > s.root.getAsJsonObject("payment").getAsJsonArray("qr").size()) {
                    return Reply.error(404, "Not found.");
                }
                return png(qr(s.root.getAsJsonObject("payment").getAsJsonArray("qr").get(i - 1).getAsJsonObject()
                        .get("text").getAsString(), 360));
            case "nda":
                JsonObject l = s.find("locations", "slug", key);
                JsonElement nda = l == null ? null : l.get("nda");
                if (nda == null || nda.isJsonNull() || !nda.getAsJsonObject().get("id").getAsString().equals(number)) {
                    return Reply.error(404, "Not found.");
                }
                return Reply.bytes("application/pdf", Routes.ndaPdf(nda.getAsJsonObject()));
            default:
                return Reply.error(404, "Not found.");
        }
    }

    private static String contentType(Upload u) {
        String name = u.fileName.toLowerCase(Locale.ROOT);
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".pdf")) return "application/pdf";
        return u.contentType.startsWith("multipart/") ? "application/octet-stream" : u.contentType;
    }

    private static String initials(String name) {
        StringBuilder b = new StringBuilder();
        for (String w : name.trim().split("\\s+")) {
            if (!w.isEmpty() && b.length() < 2) b.append(Character.toUpperCase(w.charAt(0)));
        }
        return b.toString();
    }

    private static Reply png(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return Reply.bytes("image/png", out.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A solid background in a colour taken from the seed, a white shape (box or disc) and a word on it. */
    static BufferedImage picture(String word, String seed, int width, int height, boolean box) {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor((seed.hashCode() & 0xffff) / 65535f, 0.45f, 0.75f));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        int inset = Math.min(width, height) / 8;
        if (box) g.fillRoundRect(inset, inset, width - 2 * inset, height - 2 * inset, inset, inset);
        else g.fillOval(inset, inset, width - 2 * inset, height - 2 * inset);
        try {
            g.setColor(Color.DARK_GRAY);
            int size = Math.min(height / 4, (width - 3 * inset) * 10 / Math.max(6, word.length() * 7));
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, size)));
            FontMetrics fm = g.getFontMetrics();
            g.drawString(word, (width - fm.stringWidth(word)) / 2, (height - fm.getHeight()) / 2 + fm.getAscent());
        } catch (RuntimeException | Error e) {
            // Without fonts the shape alone is served.
        }
        g.dispose();
        return image;
    }

    static BufferedImage qr(String text, int size) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
            return image;
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A one-page PDF (A4, Helvetica) with a title and lines of text. */
    static byte[] pdf(String title, List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 18 Tf 56 780 Td (" + pdfText(title) + ") Tj /F1 11 Tf 0 -20 TL");
        for (String line : lines) text.append(" T* (").append(pdfText(line)).append(") Tj");
        text.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String pdfText(String s) {
        return s.replaceAll("[^\\x20-\\x7E]", "-").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }
}
