/*
 * Turns a string into a black-and-white QR code bitmap with ZXing and writes it as a JPEG file;
 * the file's path is the result, and an encoding or file error yields null after logging.
 */
package cn.drateria.edao.doctor.zxing.encoding;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import cn.drateria.edao.doctor.constants.keeper.BaseKeeperConstants;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.nigel.library.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes QR code images.
 */
public class EncodingHandler {

    /**
     * Encodes content as a width x height QR code, saves it as a JPEG at
     * BaseKeeperConstants.QRCode_PATH and returns that path, or null when it could not be made.
     * The callers pass no logo (null), so none is drawn.
     */
    public static String createQRImage(Context context, String content, int width, int height, Bitmap logo) {
        // UTF-8 lets non-ASCII content encode, level L is ZXing's lowest error correction and
        // leaves the most room for data, and margin 1 keeps a one-module quiet zone.
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            // Pixels are row-major: module (x, y) lands at index y * width + x, with set modules
            // black and the rest white.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            File file = new File(new BaseKeeperConstants().QRCode_PATH(context));
            // Creates any missing folders so the stream can open.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                // Closing in finally releases the file even when compress throws.
                out.close();
            }
            return file.getAbsolutePath();
        } catch (WriterException | IOException e) {
            LogUtil.error(e.getMessage());
            return null;
        }
    }
}
