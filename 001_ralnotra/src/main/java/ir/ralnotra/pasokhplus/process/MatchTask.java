package ir.ralnotra.pasokhplus.process;

import java.util.HashMap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Asynchronous template-match used to find the rectangle (corner marker) of the sheet.
 * <p>
 * This task performs template matching on a detected contour to determine
 * how well it matches the expected corner marker shape. It calculates similarity
 * scores for both the primary and the secondary template.
 *
 * <p>The matching process:
 * <ol>
 *   <li>The contour is transformed to align with the template rectangle</li>
 *   <li>OpenCV's {@code matchTemplate} calculates the normalized squared difference</li>
 *   <li>Scores are stored in shared maps for later comparison</li>
 * </ol>
 *
 * <p>Scores are calculated as: {@code 100.0 - (matchResult * 100.0)}, so a smaller
 * difference gives a higher score.
 */
final class MatchTask implements Runnable {
    /**
     * Reference to the source image containing the contour.
     */
    final ProcessImage scannedImg;

    /**
     * The contour to be transformed and matched against the template.
     */
    final Quadrilateral chandZelli;

    /**
     * The rectangular region defining the target shape for transformation.
     */
    final Rectangle goosh;

    /**
     * The target dimensions for the transformed image.
     */
    final Dimension size;

    /**
     * The primary template image defining the expected corner marker shape.
     */
    final ProcessImage markTemplate;

    /**
     * Shared map storing contour-to-score mappings for the primary template.
     * Only scores above 5 are stored.
     */
    final HashMap<Quadrilateral, Double> markScores;

    /**
     * The secondary template image.
     */
    final ProcessImage mark3Template;

    /**
     * Shared map storing contour-to-score mappings for the secondary template.
     * Only scores above 5 are stored.
     */
    final HashMap<Quadrilateral, Double> mark3Scores;

    /**
     * Constructs a MatchTask to perform template matching on a contour.
     *
     * @param scannedImg    the source image containing the contour
     * @param chandZelli    the contour to match against templates
     * @param goosh         the rectangular region defining the transformation target
     * @param size          the target dimensions for the transformed image
     * @param markTemplate  the primary template
     * @param markScores    shared map to store primary template scores
     * @param mark3Template the secondary template
     * @param mark3Scores   shared map to store secondary template scores
     */
    MatchTask(ProcessImage scannedImg, Quadrilateral chandZelli, Rectangle goosh,
              Dimension size, ProcessImage markTemplate, HashMap<Quadrilateral, Double> markScores,
              ProcessImage mark3Template, HashMap<Quadrilateral, Double> mark3Scores) {
        this.scannedImg = scannedImg;
        this.chandZelli = chandZelli;
        this.goosh = goosh;
        this.size = size;
        this.markTemplate = markTemplate;
        this.markScores = markScores;
        this.mark3Template = mark3Template;
        this.mark3Scores = mark3Scores;
    }

    /**
     * Executes the template matching operation.
     *
     * <p>This method is run in a separate thread to parallelize
     * the matching of multiple contours. The process:
     *
     * <ol>
     *   <li>Initialize the contour corners</li>
     *   <li>Check if the contour is rectangle-like</li>
     *   <li>Transform the contour to fit the rectangular target</li>
     *   <li>Match against primary template and store score</li>
     *   <li>Match against secondary template and store score</li>
     * </ol>
     */
    @Override
    public final void run() {
        // Corners must be computed before the rectangle test and the transform.
        chandZelli.computeCorners();
        // Non-rectangular contours leave no entry in either map.
        if (chandZelli.isRectangleDefault()) {
            Transformer transformer = new Transformer(
                    chandZelli.getApproxContour(),
                    goosh.getCorners());
            ProcessImage threshedMark = transformer.transformImage(scannedImg, size);
            // Each 1x1 result comes from warping the contour to the template's own size, so the
            // template covers the whole warped image. The same Mat is reused for the second match.
            Mat match = new Mat(1, 1, CvType.CV_32FC1);
            Imgproc.matchTemplate(threshedMark.mat, markTemplate.mat, match, Imgproc.TM_SQDIFF_NORMED);
            // With TM_SQDIFF_NORMED, 0 is a perfect match and scores 100; for example, 0.2 scores
            // 80.
            double score = 100 - match.get(0, 0)[0] * 100;
            // Scores of 5 or less are not stored, so they can never be selected as marks.
            // The maps are shared by every task's thread, so each put holds the map's lock.
            if (score > 5) {
                synchronized (markScores) {
                    markScores.put(chandZelli, score);
                }
            }
            Imgproc.matchTemplate(threshedMark.mat, mark3Template.mat, match, Imgproc.TM_SQDIFF_NORMED);
            double mark3Score = 100 - match.get(0, 0)[0] * 100;
            if (mark3Score > 5) {
                synchronized (mark3Scores) {
                    mark3Scores.put(chandZelli, mark3Score);
                }
            }
            match.release();
            threshedMark.mat.release();
        }
    }
}
