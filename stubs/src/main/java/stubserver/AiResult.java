// PLAIN STAND-IN for the AI step (face swap, image to video), which no package here can do: the "result" is the user's
// input image, and for a video template a short clip of that image made with the served jcodec encoder.
package stubserver;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.jcodec.api.awt.AWTSequenceEncoder;

final class AiResult {
    private static final int SIDE = 240;
    private static final int FRAMES = 6;

    private AiResult() {
    }

    /** The result of a creation: the face or uploaded image it was made from, else the template's own picture. */
    static String produce(String inputImageUrl, String templateUrl) {
        return inputImageUrl != null && !inputImageUrl.isEmpty() ? inputImageUrl : templateUrl;
    }

    /** A few frames of the picture, scaled down to even sides and drifting slightly, as an MP4 (H.264) clip. */
    static byte[] video(byte[] picture) throws IOException {
        BufferedImage in = ImageIO.read(new ByteArrayInputStream(picture));
        double scale = Math.min(1.0, (double) SIDE / Math.max(in.getWidth(), in.getHeight()));
        int w = Math.max(2, (int) (in.getWidth() * scale) & ~1);
        int h = Math.max(2, (int) (in.getHeight() * scale) & ~1);
        File out = File.createTempFile("stub-work", ".mp4");
        try {
            AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(out, FRAMES);
            for (int i = 0; i < FRAMES; i++) {
                BufferedImage frame = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
                Graphics2D g = frame.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                int grow = i * 2;
                g.drawImage(in, -grow, -grow, w + 2 * grow, h + 2 * grow, null);
                g.dispose();
                encoder.encodeImage(frame);
            }
            encoder.finish();
            return Files.readAllBytes(out.toPath());
        } finally {
            Files.deleteIfExists(out.toPath());
        }
    }
}
