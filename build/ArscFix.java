// Outil de build lancé par Maven comme programme source (java build/ArscFix.java ...), hors de l'appli.
//
// aapt v1 (Debian) donne toujours le type 0x7f01 à `attr`, alors que R.java, figé, numérote
// color 0x7f01, drawable 0x7f02, ..., xml 0x7f08. On contourne en deux temps :
//   shift <res> <copie>       copie res/ en montant d'un cran les types de values/public.xml
//                             (color 0x7f02, ..., xml 0x7f09) : aapt accepte alors la copie ;
//   fix <in.apk> <out.apk>    dans le paquet produit, retire le type attr (vide) et redescend
//                             d'un cran les types de l'appli : chunks typeSpec/type et pool des noms
//                             de types de resources.arsc, et toute référence 0x7fTTEEEE (valeurs,
//                             parents et items de styles, XML compilés dont le manifeste).
// Formats : frameworks/base/libs/androidfw/include/androidfw/ResourceTypes.h (little-endian).

import java.io.*;
import java.nio.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public final class ArscFix {

    public static void main(String[] a) throws IOException {
        if (a.length == 3 && a[0].equals("shift")) shift(Path.of(a[1]), Path.of(a[2]));
        else if (a.length == 3 && a[0].equals("fix")) fix(a[1], a[2]);
        else throw new IllegalArgumentException("usage: shift <res> <copie> | fix <in.apk> <out.apk>");
    }

    // ---- shift : copie de res/ avec public.xml décalé ----

    static void shift(Path src, Path dst) throws IOException {
        Pattern id = Pattern.compile("id=\"0x7f(\\p{XDigit}{2})");
        if (Files.exists(dst)) {                              // pas de reste d'un build précédent
            try (Stream<Path> old = Files.walk(dst)) {
                old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        try (Stream<Path> all = Files.walk(src)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path q = dst.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) { Files.createDirectories(q); continue; }
                if (!p.getFileName().toString().equals("public.xml")) {
                    Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
                    continue;
                }
                String xml = id.matcher(Files.readString(p)).replaceAll(m ->
                        String.format("id=\"0x7f%02x", Integer.parseInt(m.group(1), 16) + 1));
                Files.writeString(q, xml);
            }
        }
    }

    // ---- fix : réécriture de l'apk ----

    static void fix(String in, String out) throws IOException {
        try (ZipFile zin = new ZipFile(in);
             ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(out))) {
            for (ZipEntry e : Collections.list(zin.entries())) {
                byte[] data = zin.getInputStream(e).readAllBytes();
                if (e.getName().equals("resources.arsc")) data = fixTable(data);
                else if (e.getName().endsWith(".xml") && u16(le(data), 0) == 0x0003) fixXml(data);
                ZipEntry n = new ZipEntry(e.getName());
                n.setMethod(e.getMethod());
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    n.setSize(data.length);
                    n.setCrc(crc.getValue());
                }
                zout.putNextEntry(n);
                zout.write(data);
                zout.closeEntry();
            }
        }
    }

    /** Type 0x7f01 = attr, vide ; les types 0x7f02.. de l'appli redescendent d'un cran. */
    static int fixId(int id) {
        return (id >>> 24) == 0x7f && ((id >>> 16) & 0xff) > 1 ? id - 0x10000 : id;
    }

    /** Res_value (size u16, res0 u8, dataType u8, data u32) : références et attributs (aussi dynamiques). */
    static void fixValue(ByteBuffer b, int at) {
        int type = b.get(at + 3);
        if (type == 1 || type == 2 || type == 7 || type == 8) b.putInt(at + 4, fixId(b.getInt(at + 4)));
    }

    /** ResTable : en-tête, pool global recopié, puis le(s) paquet(s) réécrit(s). */
    static byte[] fixTable(byte[] in) {
        ByteBuffer b = le(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(in, 0, u16(b, 2));
        for (int pos = u16(b, 2); pos < in.length; pos += b.getInt(pos + 4)) {
            byte[] chunk = slice(in, pos, b.getInt(pos + 4));
            out.writeBytes(u16(b, pos) == 0x0200 ? fixPackage(chunk) : chunk);
        }
        byte[] r = out.toByteArray();
        le(r).putInt(4, r.length);
        return r;
    }

    static byte[] fixPackage(byte[] in) {
        ByteBuffer b = le(in);
        int header = u16(b, 2), typeStrings = b.getInt(268), keyStrings = b.getInt(276);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(in, 0, header);
        int newKeyStrings = keyStrings;
        for (int pos = header; pos < in.length; pos += b.getInt(pos + 4)) {
            byte[] chunk = slice(in, pos, b.getInt(pos + 4));
            ByteBuffer c = le(chunk);
            int type = u16(c, 0);
            if (pos == typeStrings) chunk = dropFirstString(chunk);
            else if (pos == keyStrings) newKeyStrings = out.size();
            else if (type == 0x0202 || type == 0x0201) {      // typeSpec / type
                if (chunk[8] == 1) continue;                  // attr : rien à garder
                chunk[8]--;
                if (type == 0x0201) fixEntries(c);
            }
            out.writeBytes(chunk);
        }
        byte[] r = out.toByteArray();
        ByteBuffer o = le(r);
        o.putInt(4, r.length);
        o.putInt(276, newKeyStrings);
        if (o.getInt(272) > 0) o.putInt(272, o.getInt(272) - 1);  // lastPublicType
        return r;
    }

    /** Pool de chaînes sans sa première entrée ("attr") : on ôte son offset, les données restent. */
    static byte[] dropFirstString(byte[] in) {
        ByteBuffer b = le(in);
        int header = u16(b, 2), count = b.getInt(8), stringsStart = b.getInt(20);
        if (b.getInt(12) != 0 || count == 0) throw new IllegalStateException("pool des types inattendu");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(in, 0, header);
        out.write(in, header + 4, in.length - header - 4);
        byte[] r = out.toByteArray();
        ByteBuffer o = le(r);
        o.putInt(4, r.length);
        o.putInt(8, count - 1);
        o.putInt(20, stringsStart - 4);
        return r;
    }

    /** ResTable_type : chaque entrée simple (Res_value) ou complexe (parent + ResTable_map[]). */
    static void fixEntries(ByteBuffer c) {
        int header = u16(c, 2), count = c.getInt(12), entries = c.getInt(16);
        for (int i = 0; i < count; i++) {
            int off = c.getInt(header + 4 * i);
            if (off == -1) continue;
            int e = entries + off, size = u16(c, e);
            if ((u16(c, e + 2) & 1) == 0) { fixValue(c, e + size); continue; }
            c.putInt(e + 8, fixId(c.getInt(e + 8)));          // parent
            for (int m = 0, at = e + size; m < c.getInt(e + 12); m++, at += 12) {
                c.putInt(at, fixId(c.getInt(at)));            // name (attribut)
                fixValue(c, at + 4);
            }
        }
    }

    /** XML compilé : table des ids d'attributs, valeurs typées des attributs et des CDATA. */
    static void fixXml(byte[] in) {
        ByteBuffer b = le(in);
        for (int pos = u16(b, 2); pos < in.length; pos += b.getInt(pos + 4)) {
            int type = u16(b, pos), header = u16(b, pos + 2);
            if (type == 0x0180) {
                for (int at = pos + header; at < pos + b.getInt(pos + 4); at += 4) b.putInt(at, fixId(b.getInt(at)));
            } else if (type == 0x0102) {
                int ext = pos + header, start = u16(b, ext + 8), size = u16(b, ext + 10), n = u16(b, ext + 12);
                for (int i = 0; i < n; i++) fixValue(b, ext + start + i * size + 12);
            } else if (type == 0x0104) {
                fixValue(b, pos + header + 4);
            }
        }
    }

    static ByteBuffer le(byte[] a) {
        return ByteBuffer.wrap(a).order(ByteOrder.LITTLE_ENDIAN);
    }

    static int u16(ByteBuffer b, int at) {
        return b.getShort(at) & 0xffff;
    }

    static byte[] slice(byte[] a, int from, int len) {
        byte[] r = new byte[len];
        System.arraycopy(a, from, r, 0, len);
        return r;
    }
}
