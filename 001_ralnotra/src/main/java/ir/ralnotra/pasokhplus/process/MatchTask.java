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
    final ProcessImage templateMatcha;

    /**
     * Shared map storing contour-to-score mappings for the primary template.
     * Only scores above 5 are stored.
     */
    final HashMap<Quadrilateral, Double> matchScore;

    /**
     * The secondary template image.
     */
    final ProcessImage templateMatcha2;

    /**
     * Shared map storing contour-to-score mappings for the secondary template.
     * Only scores above 5 are stored.
     */
    final HashMap<Quadrilateral, Double> matchScore2;

    /**
     * Constructs a MatchTask to perform template matching on a contour.
     *
     * @param scannedImg    the source image containing the contour
     * @param chandZelli    the contour to match against templates
     * @param goosh         the rectangular region defining the transformation target
     * @param size          the target dimensions for the transformed image
     * @param templateMatcha the primary template
     * @param markList      shared map to store primary template scores
     * @param templateMatcha2 the secondary template
     * @param markList2     shared map to store secondary template scores
     */
    MatchTask(ProcessImage scannedImg, Quadrilateral chandZelli, Rectangle goosh,
              Dimension size, ProcessImage templateMatcha, HashMap<Quadrilateral, Double> markList,
              ProcessImage templateMatcha2, HashMap<Quadrilateral, Double> markList2) {
        this.scannedImg = scannedImg;
        this.chandZelli = chandZelli;
        this.goosh = goosh;
        this.size = size;
        this.templateMatcha = templateMatcha;
        this.matchScore = markList;
        this.templateMatcha2 = templateMatcha2;
        this.matchScore2 = markList2;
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
            Imgproc.matchTemplate(threshedMark.mat, templateMatcha.mat, match, Imgproc.TM_SQDIFF_NORMED);
            // With TM_SQDIFF_NORMED, 0 is a perfect match and scores 100; for example, 0.2 scores
            // 80.
            double e = 100 - match.get(0, 0)[0] * 100;
            // Scores of 5 or less are not stored, so they can never be selected as marks.
            // The maps are shared by every task's thread, so each put holds the map's lock.
            if (e > 5) {
                synchronized (matchScore) {
                    matchScore.put(chandZelli, e);
                }
            }
            Imgproc.matchTemplate(threshedMark.mat, templateMatcha2.mat, match, Imgproc.TM_SQDIFF_NORMED);
            double e2 = 100 - match.get(0, 0)[0] * 100;
            if (e2 > 5) {
                synchronized (matchScore2) {
                    matchScore2.put(chandZelli, e2);
                }
            }
            match.release();
            threshedMark.mat.release();
        }
    }
}
