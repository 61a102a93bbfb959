package com.lorrolor;

import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.Type;

/**
 * The {@link RSBlurProcessor} class blurs a {@link Bitmap} by applying Gaussian
 * blur to it.
 *
 * Blurring requires API level 17 or above.
 */
public class RSBlurProcessor {

    /**
     * ScriptIntrinsicBlur needs API 17, so below that blur returns null without using
     * RenderScript.
     */
    private static final boolean IS_BLUR_SUPPORTED =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    /**
     * ScriptIntrinsicBlur accepts radii in (0, 25]. A radius of zero or less is not clamped, and
     * setRadius throws for it.
     */
    private static final int MAX_RADIUS = 25;
    private RenderScript rs;

    /**
     * Constructs a {@link RSBlurProcessor} using the
     * {@link RenderScript} provided.
     *
     * @param rs the {@link RenderScript} to use
     */
    public RSBlurProcessor(RenderScript rs) {

        this.rs = rs;
    }

    /**
     * Applies a blur filter to the given {@link Bitmap} once, followed by the
     * specified number of extra passes.
     *
     * @param bitmap the {@link Bitmap} on which the blur is going to be applied
     * @param radius the radius to use. Anything above 25 will be clamped to 25
     * @param passes the number of extra times the blur filter is applied
     * @return the blurred {@link Bitmap}, or null if blurring is not supported
     */
    public Bitmap blur(Bitmap bitmap, float radius,
                       int passes) {

        if (!IS_BLUR_SUPPORTED) return null;

        if (radius > MAX_RADIUS) radius = MAX_RADIUS;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Create an allocation matching the bitmap
        Type t = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width)
                .setY(height).setMipmaps(false).create();

        Allocation input = Allocation.createTyped(rs, t);
        Allocation output = Allocation.createTyped(rs, t);
        RenderScript rs_l = rs;

        // Create an Intrinsic Blur Script using the Renderscript
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs_l,
                Element.U8_4(rs_l));
        blur.setRadius(radius);

        // Perform the Renderscript
        input.copyFrom(bitmap);
        blur.setInput(input);

        // The intrinsic cannot write into its own input, hence two allocations. Each extra pass
        // copies the last result back into input, so passes = 2 runs the filter three times.
        blur.forEach(output);

        for (int i = 0; i < passes; i++) {
            input.copy2DRangeFrom(0, 0, width, height, output, 0, 0);
            blur.forEach(output);
        }

        // Copy the output back into the bitmap
        output.copyTo(bitmap);

        // Clean up
        input.destroy();
        output.destroy();
        blur.destroy();

        return bitmap;
    }
}
