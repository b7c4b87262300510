/*
 * Draws an animated ring of 18 overlapping closed curves around the view's center, driven by audio
 * from a playback session, with an optional bitmap shown inside a circle in the middle.
 * attachToAudioSession starts a Visualizer. Its waveform callback stores the raw bytes and a
 * loudness target, and its FFT callback sets a treble target. Each onDraw moves the current values
 * part way toward those targets, builds each layer from 48 points, smooths the points into cubic
 * curves and draws the image. It then schedules the next frame itself, so the view redraws without
 * stopping. release stops and frees the Visualizer, and each attach calls it first.
 */
package tagalog.moviex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

public class CircularWaveView extends View {

    private static final int NUM_LAYERS = 18;
    private static final int POINTS_COUNT = 48;

    private Path path;
    private Paint wavePaint;
    private Paint imagePaint;

    /**
     * At most one Visualizer is held, because attachToAudioSession releases the previous one
     * before creating another.
     */
    private Visualizer visualizer;

    /**
     * Latest waveform capture, replaced whole by the callback and read by onDraw to push points in
     * and out. While it is null or empty, the curves use only their sinusoidal shape.
     */
    private byte[] waveformBytes;

    /**
     * Current values chase the targets written by the capture callbacks, so a sudden change in
     * sound spreads over several frames instead of jumping.
     */
    private float magnitude = 0f;
    private float targetMagnitude = 0f;

    /**
     * Eased the same way as magnitude; its target is capped at 1.5 by the FFT callback.
     */
    private float highTrebleBoost = 0f;
    private float targetTrebleBoost = 0f;

    /**
     * Advances by 0.03 per drawn frame, not by clock time, so motion speed follows the frame rate.
     */
    private float animationTime = 0f;

    // Circle image support
    private Bitmap centerBitmap;
    private BitmapShader bitmapShader;
    private Matrix imageMatrix = new Matrix();

    public CircularWaveView(Context context) {
        super(context);
        init();
    }

    public CircularWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wavePaint.setStyle(Paint.Style.STROKE);

        imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        imagePaint.setFilterBitmap(true);

        path = new Path();
    }

    /**
     * Set a Bitmap to display inside the circle
     * @param bitmap The image bitmap to draw inside the circle
     */
    public void setCenterImageBitmap(Bitmap bitmap) {
        // Passing null hides the image, because onDraw requires centerBitmap; the old shader stays
        // on the paint but is not drawn.
        this.centerBitmap = bitmap;
        if (bitmap != null) {
            bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            imagePaint.setShader(bitmapShader);
        }
        postInvalidate();
    }

    /**
     * Set a Drawable to display inside the circle
     * @param drawable The image drawable to display; only BitmapDrawable is supported
     */
    public void setCenterImageDrawable(Drawable drawable) {
        // Other drawable types are ignored and leave the current image in place.
        if (drawable instanceof BitmapDrawable) {
            setCenterImageBitmap(((BitmapDrawable) drawable).getBitmap());
        }
    }

    public void attachToAudioSession(int audioSessionId) {
        release();

        try {
            visualizer = new Visualizer(audioSessionId);
            // Uses the smallest capture size the device supports.
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);

            // Captures at half the maximum rate, with both waveform and FFT callbacks enabled.
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {

                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                    waveformBytes = waveform;

                    float sum = 0f;
                    for (byte b : waveform) {
                        // Waveform bytes are unsigned 8-bit samples centered on 128. For example,
                        // bytes that are all 138 give val 10, rms 10 and a target of 0.5; an rms
                        // of 20 or more caps the target at 1.0.
                        float val = (b & 0xFF) - 128;
                        sum += val * val;
                    }

                    float rms = (float) Math.sqrt(sum / waveform.length);
                    targetMagnitude = Math.min(1.0f, rms / 20f);

                    postInvalidateOnAnimation();
                }

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {

                    // Inputs shorter than 16 bytes leave the previous treble target unchanged.
                    if (fft == null || fft.length < 16) return;

                    float highFreqSum = 0f;
                    int halfIdx = fft.length / 2;

                    // Sums the magnitude of each byte pair in the upper half. With a length of
                    // 128, i runs 64, 66 … 126, giving 32 pairs, and the divisor 128/4 is also 32,
                    // so avgHigh is the mean pair magnitude. An average of 18 gives a target of
                    // 1.0, and 27 or more gives the 1.5 cap.
                    for (int i = halfIdx; i < fft.length - 1; i += 2) {
                        float rfk = fft[i];
                        float ifk = fft[i + 1];

                        float pairMagnitude = (float) Math.hypot(rfk, ifk);
                        highFreqSum += pairMagnitude;
                    }

                    float avgHigh = highFreqSum / (fft.length / 4f);

                    targetTrebleBoost = Math.min(1.5f, avgHigh / 18f);

                }

            }, Visualizer.getMaxCaptureRate() / 2, true, true);

            visualizer.setEnabled(true);

        } catch (Exception e) {
            // Setup failures are only printed, and the view keeps animating on the values it
            // already has.
            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;

        // For example, a 1000×800 view gives centerY 400 and a base radius of 192.
        float radius = Math.min(centerX, centerY) * 0.48f;

        // Each frame closes 22% of the remaining gap. Going from 0 toward a target of 1, magnitude
        // becomes 0.22, then about 0.39.
        magnitude += (targetMagnitude - magnitude) * 0.22f;
        highTrebleBoost += (targetTrebleBoost - highTrebleBoost) * 0.25f;

        animationTime += 0.03f;

        // Given the caps, this ranges from 0 (silence) to 1 + 1.5×1.8 = 3.7.
        float totalDynamics = magnitude + (highTrebleBoost * 1.8f);

        for (int i = 0; i < NUM_LAYERS; i++) {

            path.reset();

            // Even layers turn one way and odd layers the other, so neighboring layers
            // counter-rotate.
            boolean clockwise = (i % 2 == 0);

            float baseOrbitSpeed = 0.7f + (i * 0.08f);

            // Layer 0 turns at +0.77 per unit of time. Layer 1 turns at −0.702 and starts 0.35 rad
            // ahead.
            float orbitAngleOffset =
                    (clockwise ? baseOrbitSpeed * 1.1f : -baseOrbitSpeed * 0.9f) * animationTime
                            + (i * 0.35f);

            // Cycles every five layers through 3, 4.2, 5.4, 6.6 and 7.8 lobes.
            float baseFreq = 3 + (i % 5) * 1.2f;

            float maxAmplitude =
                    (20f + i * 8f)
                            + (highTrebleBoost * 120f);

            // Thins from 3.8 at layer 0 to 1.76 at layer 17, so with 18 layers the 1.5 floor is
            // never reached.
            float strokeW = 3.8f - (i * 0.12f);
            strokeW = Math.max(1.5f, strokeW);
            wavePaint.setStrokeWidth(strokeW);

            int baseAlpha = 230 - (i * 9);
            // The base falls from 230 to 77 across the layers, and sound adds up to 45 per unit of
            // dynamics. For example, layer 0 at dynamics 1 gives 275, which is clamped to 255.
            int alpha = (int) (baseAlpha + (totalDynamics * 45));
            alpha = Math.max(25, Math.min(255, alpha));

            wavePaint.setColor(Color.parseColor("#FF0022"));
            wavePaint.setAlpha(alpha);

            float[] px = new float[POINTS_COUNT + 1];
            float[] py = new float[POINTS_COUNT + 1];

            for (int step = 0; step <= POINTS_COUNT; step++) {

                float ratio = step / (float) POINTS_COUNT;

                double angle = (Math.toRadians(360.0 * ratio) + orbitAngleOffset);

                float waveSample = 0f;

                if (waveformBytes != null && waveformBytes.length > 0) {

                    // Each layer reads the buffer at its own offset. For example, step 10 on layer
                    // 3 reads index 35, wrapping around the buffer length.
                    int sampleIdx =
                            (step * 2 + i * 5) % waveformBytes.length;

                    // Maps a byte to about −1…+1, with 128 becoming 0.
                    waveSample =
                            ((waveformBytes[sampleIdx] & 0xFF) - 128f) / 128f;
                }

                double sinusoidal =
                        Math.sin(baseFreq * angle + animationTime * 1.8f)
                                + Math.cos(baseFreq * 0.6f * angle - animationTime * 0.9f);

                // The sinusoidal sum lies between −2 and 2. In silence the factor is 0.35, so
                // layer 0 still moves by up to ±14 px around the radius.
                float jumpsScale =
                        (0.35f + totalDynamics * 2.2f)
                                * (maxAmplitude * (float) sinusoidal);

                // Zero in silence, since totalDynamics is 0. This term adds sharp per-point spikes
                // that follow the raw waveform.
                float trebleSpikes =
                        (80f + highTrebleBoost * 150f)
                                * waveSample
                                * totalDynamics;

                float distFromCenter =
                        radius + jumpsScale + trebleSpikes;

                px[step] =
                        centerX + (distFromCenter * (float) Math.cos(angle));

                py[step] =
                        centerY + (distFromCenter * (float) Math.sin(angle));
            }

            path.moveTo(px[0], py[0]);

            // Treats points 0…47 as a closed ring. Each segment runs from point step to point
            // next, and the last segment returns to point 0.
            for (int step = 0; step < POINTS_COUNT; step++) {

                int next = (step + 1) % POINTS_COUNT;

                float x0 = px[(step - 1 + POINTS_COUNT) % POINTS_COUNT];
                float y0 = py[(step - 1 + POINTS_COUNT) % POINTS_COUNT];

                float x1 = px[step];
                float y1 = py[step];

                float x2 = px[next];
                float y2 = py[next];

                float x3 = px[(step + 2) % POINTS_COUNT];
                float y3 = py[(step + 2) % POINTS_COUNT];

                float tangentStrength = 0.20f;

                // Control points follow the direction from the previous point to the next, scaled
                // by 0.2, so segments join without corners.
                path.cubicTo(
                        x1 + (x2 - x0) * tangentStrength,
                        y1 + (y2 - y0) * tangentStrength,

                        x2 - (x3 - x1) * tangentStrength,
                        y2 - (y3 - y1) * tangentStrength,

                        x2,
                        y2
                );
            }

            path.close();

            canvas.drawPath(path, wavePaint);
        }

        // Draw center image if provided
        if (centerBitmap != null && bitmapShader != null) {
            // Calculate circle around the image
            float circleRadius = radius * 0.82f;
            
            // Scale image to fit in circle
            float scaleX = (circleRadius * 2) / Math.min(centerBitmap.getWidth(), centerBitmap.getHeight());
            // Scales the bitmap so its shorter side fills the circle's diameter, and the longer
            // side is cut off. For example, radius 100 gives a circle radius of 82; a 400×300
            // bitmap then scales by 164/300 ≈ 0.547 to about 219×164, centered on the view.
            float scaleY = scaleX;
            
            imageMatrix.reset();
            imageMatrix.setScale(scaleX, scaleY);
            imageMatrix.postTranslate(
                    centerX - (centerBitmap.getWidth() * scaleX) / 2,
                    centerY - (centerBitmap.getHeight() * scaleY) / 2
            );
            // The shader maps the scaled, centered bitmap onto canvas coordinates, and drawCircle
            // paints only the circular part of it.
            bitmapShader.setLocalMatrix(imageMatrix);
            
            canvas.drawCircle(centerX, centerY, circleRadius, imagePaint);
        }

        // Requesting the next frame here keeps the animation running even when no audio data
        // arrives.
        postInvalidateOnAnimation();
    }

    /**
     * Safe to call repeatedly: after the first call the field is null and later calls do nothing.
     */
    public void release() {
        if (visualizer != null) {
            visualizer.setEnabled(false);
            visualizer.release();
            visualizer = null;
        }
    }
}
