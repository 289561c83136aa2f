/*
 * Wraps a perspective matrix that maps four source points onto four target points, and uses it to
 * move option samples and option groups. When several transformers are offered, each item is moved
 * by the first one whose source rectangle contains its reference point. Only a transformer built
 * from two Rectangles has a source for that test.
 */
package ir.ralnotra.pasokhplus.process;

import android.util.Log;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public final class Transformer {
    private Rectangle source = null;
    private Mat matrix;
    ProcessImage overlay = null;
    ProcessImage stamp = null;

    /**
     * getPerspectiveTransform needs exactly four points in each Mat and returns the 3x3 matrix
     * kept for all later calls.
     */
    private Transformer(Mat source, Mat target) {
        matrix = Imgproc.getPerspectiveTransform(source, target);
    }

    private Transformer(Point2D[] source, Point2D[] target) {
        this(Point2D.toMat(source), Point2D.toMat(target));
    }

    Transformer(Mat mat, Point2D[] target) {
        this(mat, Point2D.toMat(target));
    }

    Transformer(Rectangle source, Rectangle target) {
        this(source.getCorners(), target.getCorners());
        this.source = source;
    }

    public final ProcessImage transformImage(ProcessImage input, Dimension outputSize) {
        Mat result = new Mat();
        Imgproc.warpPerspective(input.mat, result, matrix, outputSize);
        return new ProcessImage(result);
    }

    private Point2D transformPoint(Point2D source) {
        Mat result = new Mat();
        // Core.perspectiveTransform takes points as a two-channel float Mat, so one point goes
        // into a 1x1 CV_32FC2 Mat.
        Mat input = new Mat(1, 1, CvType.CV_32FC2);
        input.put(0, 0, source.x, source.y);
        Core.perspectiveTransform(input, result, matrix);
        return new Point2D(result);
    }

    // Uses the first transformer whose source region contains the sample's center.
    public final void transformSample(OptionBase holder, Transformer[] availableTransformers) {
        Transformer selectedTransformer = null;
        Point2D centerPoint = holder.center;
        for (Transformer candidate : availableTransformers) {
            // Every candidate must have a source Rectangle, which only the Rectangle constructor
            // sets; an entry without one throws here.
            if (candidate.source.containsPoint(centerPoint)) {
                selectedTransformer = candidate;
                break;
            }
        }

        if (selectedTransformer == null) {
            Log.e("process.Transformer", "bestTransform is NULL");
        } else {
            // refresh gets the displacement from the center to its transformed position, together
            // with this transformer's stamp rather than the selected one's.
            holder.refresh(new Edge(centerPoint, selectedTransformer.transformPoint(centerPoint)), stamp);
        }
    }

    // Picks the transformer by the group's middle option, then moves every option with it.
    public final void transformPasokh(OptionGroup group, Transformer[] availableTransformers) {
        Transformer selectedTransformer = null;
        Option[] options = group.cells;
        // The middle option chooses the transformer: five options use index 2, four use index 2 as
        // well, and an empty group throws.
        Point2D anchorPoint = options[options.length / 2].center;
        for (Transformer candidate : availableTransformers) {
            if (candidate.source.containsPoint(anchorPoint)) {
                selectedTransformer = candidate;
                break;
            }
        }

        if (selectedTransformer == null) {
            Log.e("process.Transformer", "bestTransform is NULL");
        } else {
            for (Option option : options) {
                option.refresh(new Edge(option.center, selectedTransformer.transformPoint(option.center)), stamp);
            }
        }
    }
}
