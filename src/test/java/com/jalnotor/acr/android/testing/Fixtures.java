/*
 * Writes test comic and book files built in memory. Every writer first resolves its target through
 * file(), which puts a relative folder under storage(), creates the folder if needed and replaces
 * any file already there. page() supplies the PNG bytes for cbz and cbr pages and for the epub
 * cover. cbr frames each page in RAR blocks through rarBlock(), while pdf() and epub() build their
 * text parts as strings before writing them. isOpen() reads this process's open descriptors from
 * /proc/self/fd.
 */
package com.jalnotor.acr.android.testing;

import android.os.Environment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Comic and book files the tests make: cbz and cbr archives of a few page images, a small PDF and
 * a small epub, written under the device's external storage unless a folder is given.
 */
public class Fixtures {

    /**
     * Relative folders given to the writers are resolved under this directory.
     */
    public static File storage() {
        return Environment.getExternalStorageDirectory();
    }

    /** A page image: a PNG of one colour, different for each page number. */
    public static byte[] page(int number) {
        // Every page is 60 by 90 pixels of one colour; TYPE_INT_RGB ignores the top byte, so only
        // the low 24 bits of the computed value show.
        BufferedImage image = new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 90; y++) {
                // Page 1 gets 0x203040 + 0x151007 = 0x354047 and page 2 gets 0x4A504E; for large
                // page numbers the sum passes 24 bits and the carry falls into the ignored top
                // byte.
                image.setRGB(x, y, 0x203040 + number * 0x151007);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Writing to a ByteArrayOutputStream does no real I/O, so the checked IOException is
            // rethrown unchecked instead of being declared.
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A zip comic with pages page01.png ... in a folder of the storage (created when missing). */
    public static File cbz(String folder, String fileName, int pages) throws IOException {
        File file = file(folder, fileName);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 1; i <= pages; i++) {
                // %02d pads to at least two digits, giving page01 to page99; page 100 becomes
                // page100.
                zip.putNextEntry(new ZipEntry(String.format("page%02d.png", i)));
                zip.write(page(i));
                zip.closeEntry();
            }
        }
        return file;
    }

    /** A RAR (4.x, stored) comic with pages page01.png ... */
    public static File cbr(String folder, String fileName, int pages) throws IOException {
        String[] names = new String[pages];
        for (int i = 1; i <= pages; i++) {
            names[i - 1] = String.format("page%02d.png", i);
        }
        // The names are built as in cbz, and the varargs overload writes them.
        return cbr(folder, fileName, names);
    }

    /** A RAR (4.x, stored) of these entries in this order, entry n holding page n's image. */
    public static File cbr(String folder, String fileName, String... names) throws IOException {
        File file = file(folder, fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            // The archive opens with a fixed 7-byte marker, then a block with six zero field
            // bytes, then one block per entry, and ends with a block that has no fields.
            out.write(new byte[]{0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00});
            out.write(rarBlock(0x73, 0, new byte[6], null));
            // Entry n (counting from 1) holds page(n), so the image follows the entry's position
            // in names, not its name; with no names only the opening and closing blocks are
            // written.
            for (int i = 1; i <= names.length; i++) {
                byte[] data = page(i);
                byte[] name = names[i - 1].getBytes(StandardCharsets.US_ASCII);
                CRC32 crc = new CRC32();
                crc.update(data);
                // The fixed fields take 25 bytes (4+4 sizes, 1, 4 CRC, 4, 1, 1, 2 for the name
                // length, and 4), followed by the name; for page01.png that is 35 bytes, or a
                // 42-byte header once rarBlock adds its 7.
                ByteBuffer fields = ByteBuffer.allocate(25 + name.length).order(ByteOrder.LITTLE_ENDIAN);
                // Both size fields hold data.length because the data is written as is; casting the
                // CRC32 value to int keeps all 32 bits, written little-endian.
                fields.putInt(data.length).putInt(data.length).put((byte) 0).putInt((int) crc.getValue())
                        .putInt(0x5A210000).put((byte) 29).put((byte) 0x30).putShort((short) name.length)
                        .putInt(0x20).put(name);
                // The page bytes are appended right after the header and are not counted in the
                // header's size field.
                out.write(rarBlock(0x74, 0x8000, fields.array(), data));
            }
            out.write(rarBlock(0x7b, 0x4000, new byte[0], null));
        }
        return file;
    }

    private static byte[] rarBlock(int type, int flags, byte[] fields, byte[] data) {
        // Header layout, all little-endian: a 2-byte CRC placeholder, a 1-byte type, 2-byte flags,
        // a 2-byte header size (7 plus the fields), then the fields.
        ByteBuffer header = ByteBuffer.allocate(7 + fields.length).order(ByteOrder.LITTLE_ENDIAN);
        header.putShort((short) 0).put((byte) type).putShort((short) flags).putShort((short) (7 + fields.length)).put(fields);
        byte[] bytes = header.array();
        CRC32 crc = new CRC32();
        // The CRC covers everything after the CRC field itself, and only its low 16 bits are
        // stored, low byte first.
        crc.update(bytes, 2, bytes.length - 2);
        bytes[0] = (byte) crc.getValue();
        bytes[1] = (byte) (crc.getValue() >> 8);
        // A block without data is the header alone; otherwise the header and data are joined into
        // one array.
        if (data == null) {
            return bytes;
        }
        byte[] block = new byte[bytes.length + data.length];
        System.arraycopy(bytes, 0, block, 0, bytes.length);
        System.arraycopy(data, 0, block, bytes.length, data.length);
        return block;
    }

    /** A PDF whose pages each show "Page n". */
    public static File pdf(String folder, String fileName, int pages) throws IOException {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        // Object numbers are fixed by position: 1 is the catalog, 2 the page tree and 3 the font,
        // then page i has a page object 4+2(i-1) and a content stream 5+2(i-1); with 2 pages the
        // kids are 4 and 6 and the streams are 5 and 7.
        for (int i = 0; i < pages; i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 1; i <= pages; i++) {
            String text = "BT /F1 24 Tf 20 100 Td (Page " + i + ") Tj ET";
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * (i - 1)) + " 0 R >>");
            // /Length uses the character count, which equals the byte count because the text is
            // ASCII and the file is written as ISO-8859-1.
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            // Each offset is the builder's length before the object, and it is a byte offset
            // because every character becomes one byte when written.
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        // The size counts the objects plus free entry 0; each entry line has exactly 20 bytes, as
        // the xref table requires.
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        File file = file(folder, fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
        return file;
    }

    /** An epub with a cover image and chapters "Chapter n", by the given author. */
    public static File epub(String folder, String fileName, String title, String author, int chapters) throws IOException {
        File file = file(folder, fileName);
        StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            ZipEntry mimetype = new ZipEntry("mimetype");
            // The mimetype entry goes first and uncompressed; ZipOutputStream needs the size and
            // CRC of a STORED entry set before putNextEntry.
            mimetype.setMethod(ZipEntry.STORED);
            byte[] type = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            CRC32 crc = new CRC32();
            crc.update(type);
            mimetype.setSize(type.length);
            mimetype.setCrc(crc.getValue());
            zip.putNextEntry(mimetype);
            zip.write(type);
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            zip.putNextEntry(new ZipEntry("OEBPS/cover.png"));
            // The cover reuses page(0), the image for page number 0.
            zip.write(page(0));
            // Each chapter's manifest item, spine reference and navigation point are collected
            // here and written into toc.ncx and content.opf after the loop.
            for (int i = 1; i <= chapters; i++) {
                put(zip, "OEBPS/chapter" + i + ".xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\">"
                        + "<head><title>Chapter " + i + "</title></head><body><h1>Chapter " + i + "</h1><p>Text of chapter " + i + ".</p></body></html>");
                manifest.append("<item id=\"c").append(i).append("\" href=\"chapter").append(i).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
                spine.append("<itemref idref=\"c").append(i).append("\"/>");
                nav.append("<navPoint id=\"n").append(i).append("\" playOrder=\"").append(i).append("\"><navLabel><text>Chapter ").append(i)
                        .append("</text></navLabel><content src=\"chapter").append(i).append(".xhtml\"/></navPoint>");
            }
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">"
                    + "<head/><docTitle><text>" + title + "</text></docTitle><navMap>" + nav + "</navMap></ncx>");
            // The file name serves as dc:identifier, and the cover meta names the manifest item
            // with id cover.
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title><dc:creator>" + author
                    + "</dc:creator><dc:identifier id=\"id\">" + fileName + "</dc:identifier><meta name=\"cover\" content=\"cover\"/></metadata>"
                    + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                    + "<item id=\"cover\" href=\"cover.png\" media-type=\"image/png\"/>" + manifest + "</manifest>"
                    + "<spine toc=\"ncx\">" + spine + "</spine></package>");
        }
        return file;
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        // The entry is not closed here; the next putNextEntry, or closing the stream, closes it.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Whether this process still holds the file (a path or a file:// address) open. */
    public static boolean isOpen(String path) throws IOException {
        String file = new File(path.replace("file://", "")).getCanonicalPath();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    // Each entry under /proc/self/fd is a link to what that descriptor holds, so
                    // this check works only where /proc exists, as on Linux.
                    if (Files.readSymbolicLink(fd).toString().equals(file)) {
                        return true;
                    }
                } catch (IOException closedMeanwhile) {
                    // the descriptor went away while listing
                }
            }
        }
        return false;
    }

    private static File file(String folder, String fileName) {
        // A folder that starts with the separator is taken as absolute; mkdirs changes nothing
        // when the folder already exists.
        File dir = folder.startsWith(File.separator) ? new File(folder) : new File(storage(), folder);
        dir.mkdirs();
        return new File(dir, fileName);
    }
}
