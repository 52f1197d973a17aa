/**
 * 图片解码: stored or downloaded picture bytes to bytes Image.createImage accepts. PNG, JPEG and GIF pass as
 * they are; of other data the part from the first PNG/JPEG signature on is taken (a wrapped picture).
 */
public final class ImageDecoder {
    public final byte[] decode(byte[] data) {
        if (data == null || data.length < 4 || isImageAt(data, 0)) {
            return data;
        }
        for (int i = 1; i < data.length - 3; i++) {
            if (isImageAt(data, i)) {
                byte[] image = new byte[data.length - i];
                System.arraycopy(data, i, image, 0, image.length);
                return image;
            }
        }
        return data;
    }

    private static boolean isImageAt(byte[] d, int i) {
        return (d[i] == (byte) 0x89 && d[i + 1] == 'P' && d[i + 2] == 'N' && d[i + 3] == 'G')
                || (d[i] == (byte) 0xFF && d[i + 1] == (byte) 0xD8 && d[i + 2] == (byte) 0xFF)
                || (i == 0 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F');
    }
}
