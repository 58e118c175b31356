// Stand-in for the APW PDFWriter: writes a PDF 1.4 (Type1 text, RGB images) as a String, one char per byte.
package crl.android.pdfwriter;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.Deflater;

public class PDFWriter {
    private final int width;
    private final int height;
    private final List<String> fonts = new ArrayList<>();   // "Subtype BaseFont"; name /F{index+1}
    private final List<Image> images = new ArrayList<>();   // name /Im{index+1}
    private final List<Page> pages = new ArrayList<>();
    private String font = "Type1 Helvetica";

    private static final class Page {
        final StringBuilder content = new StringBuilder();
        final Set<Integer> fonts = new LinkedHashSet<>();
        final Set<Integer> images = new LinkedHashSet<>();
    }

    private static final class Image {
        final int width;
        final int height;
        final String data; // deflated RGB, one char per byte

        Image(int width, int height, String data) {
            this.width = width;
            this.height = height;
            this.data = data;
        }
    }

    /** A document whose pages are width x height points; it starts with one page. */
    public PDFWriter(int width, int height) {
        this.width = width;
        this.height = height;
        newPage();
    }

    public void newPage() {
        pages.add(new Page());
    }

    /** The font for the following text, e.g. ("Type1", "Courier"). */
    public void setFont(String subtype, String baseFont) {
        font = subtype + " " + baseFont;
    }

    /** Writes one line of text with its baseline starting at (left, bottom). */
    public void addText(int left, int bottom, int size, String text) {
        if (!fonts.contains(font)) {
            fonts.add(font);
        }
        int f = fonts.indexOf(font) + 1;
        Page page = current();
        page.fonts.add(f);
        page.content.append("BT /F").append(f).append(' ').append(size).append(" Tf ")
                .append(left).append(' ').append(bottom).append(" Td (").append(escape(text)).append(") Tj ET\n");
    }

    /**
     * Draws the bitmap at one point per pixel. transformation is the "a b c d" part of the matrix
     * that places the image; (left, bottom) is where the image's lower-left corner goes, e.g.
     * "0 -1 1 0" at (0, height) turns it a quarter turn clockwise, its top edge along the page's right.
     */
    public void addImage(int left, int bottom, Bitmap bitmap, String transformation) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] rgb = new byte[w * h * 3];
        for (int i = 0; i < argb.length; i++) {
            int a = argb[i] >>> 24;
            for (int c = 0; c < 3; c++) {
                int v = (argb[i] >> (16 - 8 * c)) & 0xff;
                rgb[i * 3 + c] = (byte) ((v * a + 255 * (255 - a)) / 255); // over white
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(rgb);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        images.add(new Image(w, h, new String(out.toByteArray(), StandardCharsets.ISO_8859_1)));
        int im = images.size();
        Page page = current();
        page.images.add(im);
        page.content.append("q ").append(transformation.trim()).append(' ').append(left).append(' ').append(bottom)
                .append(" cm ").append(w).append(" 0 0 ").append(h).append(" 0 0 cm /Im").append(im).append(" Do Q\n");
    }

    /** The whole file; each char is one byte (write it with ISO-8859-1). */
    public String asString() {
        // Objects: 1 catalog, 2 page tree, then fonts, images, and a page + contents pair per page.
        int firstFont = 3;
        int firstImage = firstFont + fonts.size();
        int firstPage = firstImage + images.size();
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(i == 0 ? "" : " ").append(firstPage + 2 * i).append(" 0 R");
        }
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size()
                + " /MediaBox [0 0 " + width + " " + height + "] >>");
        for (String f : fonts) {
            String[] parts = f.split(" ", 2);
            objects.add("<< /Type /Font /Subtype /" + parts[0] + " /BaseFont /" + parts[1]
                    + " /Encoding /WinAnsiEncoding >>");
        }
        for (Image im : images) {
            objects.add(stream("/Type /XObject /Subtype /Image /Width " + im.width + " /Height " + im.height
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode", im.data));
        }
        for (int i = 0; i < pages.size(); i++) {
            Page p = pages.get(i);
            StringBuilder res = new StringBuilder("<< /ProcSet [/PDF /Text /ImageC]");
            if (!p.fonts.isEmpty()) {
                res.append(" /Font <<");
                for (int f : p.fonts) {
                    res.append(" /F").append(f).append(' ').append(firstFont + f - 1).append(" 0 R");
                }
                res.append(" >>");
            }
            if (!p.images.isEmpty()) {
                res.append(" /XObject <<");
                for (int im : p.images) {
                    res.append(" /Im").append(im).append(' ').append(firstImage + im - 1).append(" 0 R");
                }
                res.append(" >>");
            }
            res.append(" >>");
            objects.add("<< /Type /Page /Parent 2 0 R /Resources " + res + " /Contents "
                    + (firstPage + 2 * i + 1) + " 0 R >>");
            objects.add(stream("", p.content.toString()));
        }

        StringBuilder pdf = new StringBuilder("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        int[] offsets = new int[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString();
    }

    private Page current() {
        return pages.get(pages.size() - 1);
    }

    private static String stream(String dict, String data) {
        return "<< " + dict + (dict.isEmpty() ? "" : " ") + "/Length " + data.length() + " >>\nstream\n"
                + data + "\nendstream";
    }

    /** A PDF literal string body: chars outside Latin-1 become '?'. */
    private static String escape(String text) {
        StringBuilder s = new StringBuilder();
        for (char ch : text.toCharArray()) {
            if (ch == '(' || ch == ')' || ch == '\\') {
                s.append('\\').append(ch);
            } else if (ch < 32 || ch > 255) {
                s.append(ch == '\t' ? ' ' : '?');
            } else {
                s.append(ch);
            }
        }
        return s.toString();
    }
}
