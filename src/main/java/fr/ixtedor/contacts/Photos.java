/*
 * Keeps one JPEG per contact in the app's files/photos folder, named from the contact id and photo
 * version, and syncAll keeps that folder in step with the store. avatar renders square or round
 * thumbnails from that file, or a coloured tile with initials, and holds them in a byte-bounded
 * LRU memory cache. bytes feeds the export to the phone. encodeForUpload downsamples, rotates and
 * recompresses a picked image into base64.
 */
package fr.ixtedor.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class Photos {
    private Photos() {}

    /**
     * Fallback tile colours chosen by colorFor.
     */
    private static final int[] PALETTE = {
            0xFF0D9488, 0xFF2563EB, 0xFF7C3AED, 0xFFDB2777, 0xFFEA580C,
            0xFF16A34A, 0xFF0891B2, 0xFFCA8A04, 0xFF4F46E5, 0xFFDC2626 };

    /** Dossier des photos téléchargées localement (une par contact, dans l'espace de l'app). */
    static File dir(Context context) {
        File d = new File(context.getFilesDir(), "photos");
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    /** Photo locale d'un contact (ou null s'il n'en a pas). */
    static File file(Context context, Model.Contact contact) {
        // A null photoV means the contact has no photo.
        if (contact.photoV == null) return null;
        return new File(dir(context),
                contact.id + "_" + contact.photoV.replaceAll("[^a-f0-9]", "") + ".jpg");
    }

    /**
     * Synchronise le cache des photos.
     * Le nom de fichier contient l'identifiant et le jeton de version de la photo du contact :
     * si le jeton change, un nouveau fichier est téléchargé et l'ancien est supprimé.
     */
    static void syncAll(Context context) {
        List<Model.Contact> contacts;
        // The list is copied under the store lock so downloads run without holding it.
        synchronized (Store.I) { contacts = new ArrayList<>(Store.I.contacts); }

        Set<String> keep = new HashSet<>();
        Api api = new Api(new Prefs(context));
        for (Model.Contact c : contacts) {
            File f = file(context, c);
            if (f == null) continue; // ce contact n'a pas de photo
            // Recorded before the cache check so already cached files survive the cleanup below.
            keep.add(f.getName());
            // An empty file counts as missing and is fetched again.
            if (f.isFile() && f.length() > 0) continue; // déjà en cache

            try {
                byte[] bytes = api.bytes("photo", "id=" + c.id);
                // A response that does not decode as an image is never written, so it is retried
                // next time.
                if (BitmapFactory.decodeByteArray(bytes, 0, bytes.length) == null) continue;
                // Written to a .tmp file then renamed, so a partial write never sits under the
                // final name that the cache check would accept. A leftover .tmp is not in keep, so
                // the cleanup deletes it.
                File tmp = new File(dir(context), f.getName() + ".tmp");
                try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(bytes); }
                tmp.renameTo(f);
            } catch (Exception ignored) {
                // Téléchargement raté : on retentera à la prochaine synchronisation.
            }
        }
        // Nettoyage : les fichiers qui ne correspondent plus à aucun contact sont supprimés.
        File[] all = dir(context).listFiles();
        if (all != null) {
            for (File f : all) {
                if (!keep.contains(f.getName())) f.delete();
            }
        }
        // Evicting the rendered avatars makes new files show on the next draw.
        MEM.evictAll();
    }

    /* ---------------------------- Cache mémoire ---------------------------- */
    private static final LruCache<String, Bitmap> MEM = new LruCache<String, Bitmap>(6 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap bmp) { return bmp.getByteCount(); }
    };

    /** Vide les photos disque + mémoire. */
    static void clear(Context context) {
        File[] all = dir(context).listFiles();
        if (all != null) for (File f : all) f.delete();
        MEM.evictAll();
    }

    static Bitmap photo(Context context, Model.Contact contact) {
        File f = file(context, contact);
        // Decodes the whole file on every call; only avatar caches its rendered result.
        return (f != null && f.isFile()) ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
    }

    /** Octets de la photo locale (pour l'export vers le téléphone). */
    static byte[] bytes(Context context, Model.Contact contact) {
        File f = file(context, contact);
        if (f == null || !f.isFile()) return null;
        // A read error returns null, so the export goes ahead without a photo.
        try { return Files.readAllBytes(f.toPath()); } catch (Exception e) { return null; }
    }

    /** Couleur de secours : stable pour un même contact (repose sur id + nom). */
    static int colorFor(Model.Contact contact) {
        // Picks a palette slot from the hash of name followed by id, modulo 10, so a rename can
        // change the colour.
        return PALETTE[Math.abs((contact.name() + contact.id).hashCode()) % PALETTE.length];
    }

    /** Vignette carrée (carré arrondi ou cercle). Photo ou initiales selon le cas. */
    static Bitmap avatar(Context context, Model.Contact contact, int size, boolean circle) {
        // The key holds the photo version, size, shape and initials, so changing any of them
        // renders a new bitmap, and old entries age out of the LRU.
        String key = contact.id + "|" + contact.photoV + "|" + size + "|" + circle + "|" + contact.initials();
        Bitmap cached = MEM.get(key);
        if (cached != null) return cached;

        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        RectF area = new RectF(0, 0, size, size);
        // A radius of half the size turns the rounded square into a circle; otherwise corners are
        // 22% of the side.
        float corner = circle ? size / 2f : size * 0.22f;

        Bitmap photo = photo(context, contact);
        if (photo != null) {
            Bitmap cropped = Bitmap.createScaledBitmap(centerSquare(photo), size, size, true);
            // Drawing the scaled photo as a shader through drawRoundRect clips it to the tile's
            // shape.
            paint.setShader(new BitmapShader(cropped, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(area, corner, corner, paint);
        } else {
            paint.setColor(colorFor(contact));
            canvas.drawRoundRect(area, corner, corner, paint);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xffffffff);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            paint.setTextAlign(Paint.Align.CENTER);
            String initials = contact.initials();
            // Two or more initials get 38% of the size, one gets 46%: at 96 px that is 36.48 vs
            // 44.16.
            paint.setTextSize(size * (initials.length() > 1 ? 0.38f : 0.46f));
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // ascent is negative, so subtracting half of ascent + descent moves the baseline to
            // centre the glyphs vertically.
            canvas.drawText(initials, size / 2f, size / 2f - (metrics.ascent + metrics.descent) / 2f, paint);
        }
        MEM.put(key, out);
        return out;
    }

    private static Bitmap centerSquare(Bitmap src) {
        int side = Math.min(src.getWidth(), src.getHeight());
        // Keeps the centred square: 400 × 300 gives side 300 from offset (50, 0).
        return Bitmap.createBitmap(src, (src.getWidth() - side) / 2, (src.getHeight() - side) / 2, side, side);
    }

    /* --------------------------- Photo de la fiche --------------------------- */
    /** Redimensionne + recompresse une photo choisie (max 800 px, JPEG q86) -> base64. */
    static String encodeForUpload(Context context, Uri uri) throws Exception {
        // The first pass reads only the bounds; a width of zero or less means the stream is not a
        // decodable image.
        BitmapFactory.Options probe = new BitmapFactory.Options();
        probe.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, probe);
        }
        if (probe.outWidth <= 0) throw new Exception(S.t(R.string.s_image_illisible_2));
        int sample = 1;
        while (Math.max(probe.outWidth, probe.outHeight) / (sample * 2) >= 800) sample *= 2;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bmp;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bmp = BitmapFactory.decodeStream(in, null, options);
        }
        if (bmp == null) throw new Exception(S.t(R.string.s_image_illisible_2));

        // Rotation comes before the final scale, so the 800 px limit applies to the image as
        // displayed.
        bmp = rotateFromExif(context, uri, bmp);
        // Scaled down only, never up: 1000 px gives 0.8, producing 800 px.
        float scale = Math.min(1f, 800f / Math.max(bmp.getWidth(), bmp.getHeight()));
        if (scale < 1f) bmp = Bitmap.createScaledBitmap(bmp,
                Math.round(bmp.getWidth() * scale), Math.round(bmp.getHeight() * scale), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 86, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Reopens the stream to read EXIF; flipped or unknown orientations and any read error return
     * the bitmap unchanged.
     */
    private static Bitmap rotateFromExif(Context context, Uri uri, Bitmap src) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            int orientation = new ExifInterface(in).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int deg = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (deg == 0) return src;
            Matrix matrix = new Matrix();
            matrix.postRotate(deg);
            return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        } catch (Exception e) {
            return src;
        }
    }
}
