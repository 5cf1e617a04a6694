/*
 * Wraps one image file for chained in-memory processing. readInMemory decodes it into a
 * BufferedImage; later calls scale it, let a Watermark draw on it, or write it out, and each
 * returns this. Every operation works on the current bufImg field, so readInMemory must run first.
 * Scaling replaces that field with the ImageHelper result, and the save methods pick PNG or JPEG
 * either explicitly or by whether the image has alpha.
 */
package v.server.unit;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import v.common.number.Int2;
import v.server.helper.ImageHelper;

public final class ImageHandler {
    public interface Watermark {
        void drawWatermark(BufferedImage bufImg);
    }

    /**
     * The source file; only readInMemory reads from it.
     */
    protected final File imagefile;

    /**
     * Null until readInMemory succeeds, and replaced by each scale call.
     */
    protected BufferedImage bufImg;

    public ImageHandler(String imgfile) {
        this(new File(imgfile));
    }

    public ImageHandler(File imgfile) {
        this.imagefile = imgfile;
    }

    public ImageHandler readInMemory() throws IOException {
        this.bufImg = ImageIO.read(imagefile);
        // ImageIO.read returns null when no registered reader accepts the file; that is turned
        // into an IOException so later calls never see a null image.
        if (this.bufImg == null) throw new IOException("no image reader for " + imagefile);
        return this;
    }

    /**
     * Writes the current size into the caller's Int2 (x is width, y is height), which after
     * scaling is the scaled size.
     */
    public ImageHandler getWidthHeight(Int2 wh) {
        wh.x = bufImg.getWidth();
        wh.y = bufImg.getHeight();
        return this;
    }

    public ImageHandler scaleImage(int width, int height, boolean autoRatio, boolean forceJpg) {
        this.bufImg = ImageHelper.scaleBufImg(bufImg, width, height, autoRatio, forceJpg);
        return this;
    }

    public ImageHandler scaleImage(double ratio) {
        this.bufImg = ImageHelper.scaleBufImg(bufImg, ratio);
        return this;
    }

    public ImageHandler watermark(Watermark wm) {
        // The watermark draws straight onto the held image, so the change carries into every later
        // save.
        wm.drawWatermark(this.bufImg);
        return this;
    }

    public ImageHandler saveAsJpg(File file, float quality) throws IOException {
        ImageHelper.saveBufImgAsJpg(bufImg, quality, file);
        return this;
    }

    public ImageHandler saveAsJpg(String file, float quality) throws IOException {
        ImageHelper.saveBufImgAsJpg(bufImg, quality, file);
        return this;
    }

    public ImageHandler saveAsJpg(OutputStream stream, float quality) throws IOException {
        ImageHelper.saveBufImgAsJpg(bufImg, quality, stream);
        return this;
    }

    public ImageHandler saveAsPng(OutputStream stream) throws IOException {
        ImageHelper.saveBufImgAsPng(bufImg, stream);
        return this;
    }

    public ImageHandler saveAsPng(File file) throws IOException {
        ImageHelper.saveBufImgAsPng(bufImg, file);
        return this;
    }

    public ImageHandler saveAsPng(String file) throws IOException {
        ImageHelper.saveBufImgAsPng(bufImg, file);
        return this;
    }

    /**
     * <h3>保存内存中的图片，带透明通道的存为png，否则存为jpg</h3>
     *
     * @param file
     * @param quality
     * @return
     * @throws IOException
     */
    public ImageHandler save(String file, float quality) throws IOException {
        // try-with-resources closes the file stream after writing; the OutputStream overloads
        // leave closing to the caller.
        try (OutputStream stream = new FileOutputStream(file)) {
            return save(stream, quality);
        }
    }

    /**
     * <h3>保存内存中的图片，带透明通道的存为png，否则存为jpg</h3>
     *
     * @param file
     * @param quality
     * @return
     * @throws IOException
     */
    public ImageHandler save(File file, float quality) throws IOException {
        try (OutputStream stream = new FileOutputStream(file)) {
            return save(stream, quality);
        }
    }

    /**
     * <h3>保存内存中的图片，带透明通道的存为png，否则存为jpg</h3>
     *
     * @param stream
     * @param quality
     * @return
     * @throws IOException
     */
    public ImageHandler save(OutputStream stream, float quality) throws IOException {
        // The four packed alpha types go straight to PNG; quality is used only on the JPEG branch.
        switch (bufImg.getType()) {
            case BufferedImage.TYPE_INT_ARGB:
            case BufferedImage.TYPE_INT_ARGB_PRE:
            case BufferedImage.TYPE_4BYTE_ABGR:
            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
                ImageHelper.saveBufImgAsPng(bufImg, stream);
                break;
            default:
                // Other types, such as indexed or custom images, still go to PNG when their color
                // model carries alpha, so only opaque images become JPEG.
                if (bufImg.getColorModel().hasAlpha()) {//调色板或自定义类型的透明图像
                    ImageHelper.saveBufImgAsPng(bufImg, stream);
                    break;
                }
                ImageHelper.saveBufImgAsJpg(bufImg, quality, stream);
                break;
        }
        return this;
    }
}
