/*
 * Copies the luma plane of a camera image into a packed byte array and decodes a QR code from it
 * with ZXing, trying the normal image first and then its inverse. `luminance` checks the sizes and
 * the buffer bounds before copying. `decode` reuses one reader and one hint map, resetting the
 * reader after each try.
 */
package tv.authenticator.app;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Map;

final class QrDecoder {
    private final QRCodeReader reader = new QRCodeReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    QrDecoder() {
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    static byte[] luminance(ByteBuffer plane, int width, int height, int rowStride, int pixelStride, int cropLeft, int cropTop) {
        // The pixel cap of 8,294,400 (3840×2160) keeps `width * height` inside an int for the
        // array size.
        if (width < 1 || height < 1 || (long) width * height > 8_294_400L || pixelStride < 1 || rowStride < width * pixelStride || cropLeft < 0 || cropTop < 0) {
            throw new IllegalArgumentException("Unsupported camera image.");
        }
        final int base = plane.position();
        // Uses long arithmetic to find the offset of the last byte that will be sampled, which
        // must fall below the limit; for a 2×2 crop at 0,0 with rowStride 4, pixelStride 1 and
        // base 0, that byte is at 4+1=5.
        if (base + ((cropTop + (long) height - 1) * rowStride) + ((cropLeft + (long) width - 1) * pixelStride) >= plane.limit()) {
            throw new IllegalArgumentException("Incomplete camera image.");
        }
        final byte[] data = new byte[width * height];
        for (int y = 0; y < height; y++) {
            final int row = base + ((cropTop + y) * rowStride) + (cropLeft * pixelStride);
            // Absolute `get` reads by index, so the buffer's position is left unchanged.
            for (int x = 0; x < width; x++) data[y * width + x] = plane.get(row + x * pixelStride);
        }
        return data;
    }

    String decode(byte[] data, int width, int height) {
        if (width <= 0 || height <= 0 || (long) width * height > data.length) return null;
        final LuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                return reader.decode(new BinaryBitmap(new HybridBinarizer(attempt == 0 ? source : source.invert())), hints).getText();
            } catch (ReaderException ignored) {
                // Not found: retry once with the inverted image.
            } finally {
                // Runs after both a success and a miss, so no state from this try carries into the
                // next try or the next call.
                reader.reset();
            }
        }
        return null;
    }
}
