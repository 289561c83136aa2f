package ir.ralnotra.pasokhplus.process;

import android.content.Context;
import android.os.Environment;

import ir.ralnotra.pasokhplus.activity.PasokhActivity;
import ir.ralnotra.pasokhplus.util.AppLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * A wrapper around an OpenCV Mat that provides domain-specific image processing
 * operations for answer sheet analysis, including contour detection, template
 * matching and mark drawing.
 */
public final class ProcessImage {
    /**
     * The underlying OpenCV matrix holding the pixel data.
     */
    public transient Mat mat;

    /**
     * Lazily populated cache of contours detected in this image.
     */
    private transient List<Quadrilateral> contours = null;

    int colorMode = -1;

    /**
     * Constructs an empty ProcessImage with a new empty Mat.
     */
    public ProcessImage() {
        this.mat = new Mat();
    }

    /**
     * Constructs a ProcessImage wrapping the given Mat.
     *
     * @param mat the OpenCV matrix to wrap
     */
    public ProcessImage(Mat mat) {
        this.mat = mat;
    }

    /**
     * Creates a new ProcessImage resized to the given dimension.
     *
     * @param dimension the target size
     * @return a new resized ProcessImage
     */
    public final ProcessImage resize(Dimension dimension) {
        Mat resizedMat = new Mat(dimension, mat.type());
        Imgproc.resize(mat, resizedMat, dimension);
        return new ProcessImage(resizedMat);
    }

    /**
     * Returns a new ProcessImage containing a sub-matrix of this image.
     *
     * @param region the rectangular region to crop
     * @return a new ProcessImage of the cropped sub-matrix
     */
    public final ProcessImage crop(Region region) {
        return new ProcessImage(mat.submat(region));
    }

    /**
     * Returns the cached contours, or finds them if not already cached.
     *
     * @return list of detected contours as Quadrilateral objects
     */
    public final List<Quadrilateral> getContours() {
        DebugLog.log("process.ImageI", "MLOG 1");
        List<Quadrilateral> list;
        if (contours == null) {
            DebugLog.log("process.ImageI", "MLOG 2");
            // findContours stores its result in the cache, so later calls return this list until
            // it is cleared.
            list = findContours(false, 3, 300);
        } else {
            DebugLog.log("process.ImageI", "MLOG 3");
            list = contours;
        }
        return list;
    }

    /**
     * Finds contours in the image using OpenCV's findContours and wraps each
     * valid contour (matching the size criteria) into a Quadrilateral object.
     *
     * @param retExternal   if true, retrieves only external contours
     * @param minPointsSize minimum number of points in a valid contour
     * @param maxPointsSize maximum number of points in a valid contour
     * @return the list of detected Quadrilateral contours
     */
    private List<Quadrilateral> findContours(boolean retExternal, int minPointsSize, int maxPointsSize) {
        DebugLog.log("process.ImageI", "FCL 1");
        // Replaces the cache on every call, so the most recent size limits win.
        contours = new ArrayList<>(1000);
        List<MatOfPoint> matOfPoints = new ArrayList<>(2000);

        DebugLog.log("process.ImageI", "FCL 2");
        if (retExternal)
            Imgproc.findContours(mat.clone(), matOfPoints, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE, new Point());
        else
            Imgproc.findContours(mat.clone(), matOfPoints, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE, new Point());

        DebugLog.log("process.ImageI", "FCL 3");
        for (int i = 0; i < matOfPoints.size(); i++) {
            MatOfPoint matPoint = matOfPoints.get(i);
            long matPointSize = matPoint.total();
            // Both bounds are strict: a contour with exactly minPointsSize or maxPointsSize points
            // is rejected.
            if (matPointSize > minPointsSize && matPointSize < maxPointsSize) {
                Quadrilateral quadrilateral = new Quadrilateral(matPoint);
                this.contours.add(quadrilateral);
            }
        }
        DebugLog.log("process.ImageI", "FCL 100");
        DebugLog.log("process.ImageI", "chandZelliList.size: " + contours.size());
        DebugLog.log("process.ImageI", "Contours.size: " + matOfPoints.size());

        matOfPoints.clear();

        return this.contours;
    }

    /**
     * Clears the cached contour list, so the next search finds the contours again.
     */
    public final void clearContours() {
        if (contours != null) {
            contours.clear();
            contours = null;
        }
    }

    /**
     * Detects the corner marks of a scanned answer sheet by template-matching
     * candidate contours against the two mark templates.
     *
     * <p>This method works in several steps:</p>
     * <ol>
     *   <li>Find contours in the image with specific size criteria.</li>
     *   <li>Match each four-point contour against both mark templates in its own thread.</li>
     *   <li>Sort matches by score; the best for the second template is mark 3, the best
     *   three remaining for the first template are the other marks.</li>
     *   <li>Build a Rectangle from the four mark centers.</li>
     * </ol>
     *
     * @param angle an angle that is only logged
     * @return a Rectangle of the detected mark centers, or null if they do not form a rectangle
     */
    public final Rectangle detectRectangle(double angle) {
        DebugLog.log("process.ImageI", "MLOG 80");
        DebugLog.log("process.ImageI", "MLOG 1");

        if (contours == null) {
            DebugLog.log("process.ImageI", "MLOG 2");
            // The 5..60 limits apply only when nothing is cached; a cache built by getContours
            // with 3..300 is reused unchanged.
            findContours(false, 5, 60);
        }
        DebugLog.log("process.ImageI", "MLOG 3");

        DebugLog.log("process.ImageI", "MLOG 90");
        ProcessImage markTemplate = Page.v8Mark;

        // Template corners: top-left, top-right, bottom-right, bottom-left
        int imageWidth = markTemplate.mat.width();
        int imageHeight = markTemplate.mat.height();
        Rectangle templateRectangle = new Rectangle(
                new Point2D(0, 0),
                new Point2D(imageWidth, 0),
                new Point2D(imageWidth, imageHeight),
                new Point2D(0, imageHeight));

        Dimension targetSize = new Dimension(imageWidth, imageHeight); // Reference size of the image

        // Map for storing similarity scores for each contour
        HashMap<Quadrilateral, Double> markScores = new HashMap<>();
        ProcessImage mark3Template = Page.v8Mark3;
        HashMap<Quadrilateral, Double> mark3Scores = new HashMap<>();

        if (contours == null)
            AppLogger.error("process.ImageI", "Pooooof! : chandZelliList==null");

        // Create a thread for each eligible contour and perform matching asynchronously
        List<Thread> threads = new ArrayList<>(100);
        DebugLog.log("process.ImageI", "MLOG 95");

        for (Quadrilateral cz : this.contours) {
            if (cz == null)
                AppLogger.error("process.ImageI", "Pooooof! : cz==null");

            // Only four-point contours with an area strictly between 8 and 5000 are matched.
            if (cz != null
                    && cz.area > 8
                    && cz.area < 5000
                    && cz.getContourSize() == 4
            ) {
                Thread t = new Thread(
                        new MatchTask(this, cz, templateRectangle, targetSize, markTemplate, markScores, mark3Template, mark3Scores)
                );
                t.start();
                threads.add(t);
            }
        }

        // Wait for all threads to finish
        while (!threads.isEmpty()) {
            // Every task is joined before the score maps are read, so the sorting below sees all
            // results.
            Thread t2 = threads.remove(0);
            try {
                t2.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        DebugLog.log("process.ImageI", "MLOG 98");
        // Sort contours based on their similarity scores for the mark 3 template
        ValueComparator<Quadrilateral> mark3Order = new ValueComparator<>(mark3Scores);
        // The order comes from ValueComparator over the mark-3 scores.
        TreeMap<Quadrilateral, Double> sortedMark3 = new TreeMap<>(mark3Order);
        DebugLog.log("process.ImageI", "MLOG 98.0");
        DebugLog.log("process.ImageI", "MLOG 98.0 mark3Scores==null" + " " + (mark3Scores == null));
        DebugLog.log("process.ImageI", "MLOG 98.2, mark3Scores.size():" + mark3Scores.size());
        sortedMark3.putAll(mark3Scores);
        DebugLog.log("process.ImageI", "MLOG 98.1");
        Quadrilateral[] sortedMark3Key = sortedMark3.keySet().toArray(new Quadrilateral[mark3Scores.size()]);
        DebugLog.log("process.ImageI", "MLOG 98.2, sortedMark3.size():" + sortedMark3.size());
        DebugLog.log("process.ImageI", "MLOG 98.2, Mark3Size:" + sortedMark3Key.length);

        // Takes the first key in that order. If no contour scored above 5, there is no sheet in
        // view and no border.
        if (sortedMark3Key.length == 0)
            return null;
        Quadrilateral mark3ChandZelli = sortedMark3Key[0];
        Point2D mark3ChandZelliCenter = mark3ChandZelli.center;
        // Removed so the mark-3 contour cannot also be picked as one of the other marks.
        markScores.remove(mark3ChandZelli);

        // Sort contours based on their similarity scores
        ValueComparator<Quadrilateral> markOrder = new ValueComparator<>(markScores);
        TreeMap<Quadrilateral, Double> sortedMark = new TreeMap<>(markOrder);
        DebugLog.log("process.ImageI", "MLOG 98.0");
        sortedMark.putAll(markScores);
        DebugLog.log("process.ImageI", "MLOG 98.1");
        Quadrilateral[] sortedMarkKey = sortedMark.keySet().toArray(new Quadrilateral[markScores.size()]);
        DebugLog.log("process.ImageI", "MLOG 98.2, markScores.size():" + markScores.size());
        DebugLog.log("process.ImageI", "MLOG 98.2, sorted_mark.size():" + sortedMark.size());
        DebugLog.log("process.ImageI", "MLOG 98.2, MarkSize:" + sortedMarkKey.length);

        // Compute the corners of the three best marks; fewer than three candidates is no sheet.
        if (sortedMarkKey.length < 3)
            return null;
        for (int j = 0; j < 3; j++)
            sortedMarkKey[j].computeCorners();

        DebugLog.log("process.ImageI", "MLOG 98.3.1");
        mark3ChandZelli.computeCorners();
        DebugLog.log("process.ImageI", "MLOG 98.3.2");

        // Compute the average center
        Point2D[] markCenters = new Point2D[4];
        markCenters[0] = sortedMarkKey[0].center;
        markCenters[1] = sortedMarkKey[1].center;
        markCenters[2] = sortedMarkKey[2].center;
        // The fourth corner is always the mark-3 center, so the corners are built from three
        // markScores entries plus mark 3.
        markCenters[3] = mark3ChandZelliCenter;

        DebugLog.log("process.ImageI", "MLOG 98.3.3");
        Point2D center = Point2D.average(markCenters);
        DebugLog.log("process.ImageI", "MLOG 98.3.4");
        double mark3Zavieh = mark3ChandZelliCenter.angleTo(center);
        AppLogger.info("process.ImageI", "center = " + center);
        AppLogger.info("process.ImageI", "mark3ChandZelli.getCenter() = " +
                mark3ChandZelliCenter);
        AppLogger.info("process.ImageI", "mark3Zavieh = " + mark3Zavieh);
        AppLogger.info("process.ImageI", "angle = " + angle);

        Rectangle bGoosh = new Rectangle(markCenters);
        DebugLog.log("process.ImageI", "MLOG 99");

        // Orders the corners relative to mark 3, which anchors the sheet's orientation.
        bGoosh.alignCornersTo(mark3ChandZelliCenter);
        DebugLog.log("process.ImageI", "MLOG 100");

        // Callers get null when the four centers do not form a rectangle.
        if (!bGoosh.isRect()) {
            AppLogger.error("process.ImageI", "marks is not rect");
            bGoosh = null;
        } else {
            DebugLog.log("process.ImageI", "bGoosh.length (res):" + bGoosh.corners.length);
        }

        return bGoosh;
    }

    /**
     * Finds the center points of all rectangular markers in the image.
     *
     * @return a list of center points of detected markers
     */
    public final List<Point2D> findMarkerCenters() {
        List<Point2D> markerCenters = new ArrayList<>();
        // Looks at external contours only and replaces any cached list.
        findContours(true, 3, 300);
        if (contours == null)
            AppLogger.error("process.ImageI", "Pooooof! : chandZelliList==null");

        for (Quadrilateral cz : this.contours) {
            if (cz == null)
                AppLogger.error("process.ImageI", "Pooooof! : cz==null");

            // Markers are four-point contours with an area strictly between 200 and 700 whose
            // corners pass isRectangle(0.4, 1.5).
            double area = cz.area;
            if (cz.getContourSize() == 4
                    && area > 200
                    && area < 700
            ) {
                cz.computeCorners();
                if (cz.isRectangle(0.4, 1.5)) {
                    markerCenters.add(cz.center);
                }
            }
        }
        return markerCenters;
    }

    /**
     * Logs basic image information (width, height, type) to the info log.
     */
    public final void logInfo() {
        AppLogger.info("process.ImageI", "Image: " + "W:" + this.mat.width() + " H:" + this.mat.height() + "  Type:" + this.mat.type());
    }

    /**
     * Builds a binary mask of the pixels that exactly match the given color.
     *
     * @param color the color to match
     * @return a new ProcessImage holding the mask
     */
    public final ProcessImage maskByColor(Scalar color) {
        Mat maskedMatMark = this.mat.clone();
        // Lower and upper bounds are the same color, so only exact matches become 255 in the mask
        // and everything else becomes 0.
        Core.inRange(maskedMatMark, color, color, maskedMatMark);
        return new ProcessImage(maskedMatMark);
    }

    /**
     * Applies a morphological operation (open, close, etc.) to the image.
     * Useful for noise reduction and filling gaps in binary images.
     *
     * @param operation morphological operation type (Imgproc.MORPH_OPEN, MORPH_CLOSE, etc.)
     * @param size      the kernel size for the structuring element
     * @return a new ProcessImage with the morphological operation applied
     */
    public final ProcessImage morphology(int operation, int size) {
        Mat filterOut = new Mat(mat.size(), mat.type());
        Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(size, size));
        // Anchor is size/2 on each axis, the kernel's centre; for example, size 3 gives anchor (1,1).
        Imgproc.morphologyEx(mat, filterOut, operation, element, new Point(size / 2, size / 2), 1);
        return new ProcessImage(filterOut);
    }

    /**
     * Draws circles at the center of each filled option in the group.
     *
     * @param optionGroup the option group containing options to draw
     * @param color       the color to use for the circles
     */
    public final void drawOptionCircles(OptionGroup optionGroup, Scalar color) {
        if (optionGroup != null) {
            for (Option option : optionGroup.cells) {
                if (option.isFilled()) {
                    drawCircle(option.center, color, 2);
                }
            }
        }
    }

    /**
     * Draws grading stamps on the image to indicate correctness of answers.
     * Each question group gets a visual indicator based on its state:
     *
     * <ul>
     *   <li>State 1: Line across the row (key has no answer)</li>
     *   <li>State 2: True stamp (correct answer) + key stamps</li>
     *   <li>State 3: False stamp (incorrect answer) + key stamps</li>
     *   <li>State 4: Line + not-accepted stamps (multiple answers)</li>
     *   <li>State 5: Key stamps (no answer selected)</li>
     *   <li>State 6: Key stamps on the selected options</li>
     * </ul>
     *
     * @param groups    the option groups being graded
     * @param keyGroups the answer key groups
     */
    public final void drawStates(OptionGroup[] groups, OptionGroup[] keyGroups) {
        // Stops at the shorter of the two arrays.
        for (int i = 0; i < groups.length && i < keyGroups.length; i++) {
            OptionGroup optionGroup = groups[i];
            OptionGroup keyGroup = keyGroups[i];

            Option[] option = optionGroup.cells;
            Option[] key = keyGroup.cells;
            // firstSelectedIndex returns -1 when nothing is selected.
            int optionAnswerIs = optionGroup.firstSelectedIndex();
            int keyAnswerIs = keyGroup.firstSelectedIndex();
            int lastIndex = option.length - 1;
            DebugLog.log("process.ImageI", "Gozineh[]: " + Arrays.toString(option));
            DebugLog.log("process.ImageI", "StampTrue is null ?: " + (Stamp.trueStamp == null));
            DebugLog.log("process.ImageI", "Dp1");

            switch (optionGroup.state) {
                case OptionGroup.STATE_NOTDETECTED:
                    // State 1: The key has no answer - draw a horizontal line across the row.
                    Region firstWindow = option[0].getWindow();
                    Point2D lineStart = new Point2D(
                            firstWindow.x,
                            firstWindow.y + firstWindow.height / 2);
                    Region lastWindow = option[lastIndex].getWindow();
                    Point2D lineEnd = new Point2D(
                            lastWindow.x + lastWindow.width,
                            lastWindow.y + lastWindow.height / 2);

                    drawLine(lineStart, lineEnd, ColorPalette.nearBlack, 1);
                    break;
                case OptionGroup.STATE_CORRECT:
                    // State 2: Correct answer - draw "true" stamp + key stamps for other key options.
                    DebugLog.log("process.ImageI", "Dp2");
                    // State 2 means exactly one option is selected, so this index is never -1
                    // here.
                    stampContour(option[optionAnswerIs], Stamp.trueStamp);
                    for (int k = 0; k < option.length; k++) {
                        if (k != optionAnswerIs && key[k].isFilled()) {
                            stampContour(option[k], Stamp.trueKeyStamp);
                        }
                    }
                    break;
                case OptionGroup.STATE_WRONG:
                    // State 3: Incorrect answer - draw "false" stamp + key stamps for the key options.
                    DebugLog.log("process.ImageI", "Dp3");

                    // In state 3 the index can be -1, so the false stamp is drawn only when an
                    // option is selected.
                    if (optionAnswerIs >= 0)
                        stampContour(option[optionAnswerIs], Stamp.falseStamp);

                    for (int k = 0; k < option.length; k++) {
                        if (k != optionAnswerIs && key[k].isFilled()) {
                            stampContour(option[k], Stamp.trueKeyStamp);
                        }
                    }
                    break;
                case OptionGroup.STATE_MULTICHOICE:
                    // State 4: Multiple answers selected - draw line + "not accepted" stamps.
                    DebugLog.log("process.ImageI", "Dp4");
                    Quadrilateral firstGoosh = option[0];
                    Quadrilateral lastGoosh = option[lastIndex];
                    Scalar orangeColor = ColorPalette.orange;
                    drawLine(firstGoosh.center, lastGoosh.center, orangeColor, 3);
                    for (Option goosh : option) {
                        if (goosh.isFilled()) {
                            stampContour(goosh, Stamp.notAcceptedStamp);
                        }
                    }
                    break;
                case OptionGroup.STATE_NOTCHOSEN:
                    // State 5: Student selected none - stamp the key's options.
                    DebugLog.log("process.ImageI", "Dp1.2");
                    for (int index = 0; index < key.length; index++) {
                        if (key[index].isFilled()) {
                            stampContour(option[index], Stamp.trueKeyStamp);
                        }
                    }
                    break;
                case OptionGroup.STATE_SELONLY:
                    // State 6: Stamp the student's selected options.
                    DebugLog.log("process.ImageI", "Dp1.1");
                    for (Option goosh : option) {
                        if (goosh.isFilled()) {
                            stampContour(goosh, Stamp.trueKeyStamp);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws text on the image at the specified position.
     *
     * @param str   the text to draw
     * @param loc   the bottom-left corner of the text string
     * @param color the text color
     */
    public final void drawText(String str, Point loc, Scalar color) {
        Imgproc.putText(mat, str, loc, Imgproc.FONT_HERSHEY_COMPLEX_SMALL, 1.0, color);
    }

    /**
     * Draws a circle of radius 3 at the specified center point.
     *
     * @param center    the center of the circle
     * @param color     the color of the circle
     * @param thickness the thickness of the circle outline
     */
    public final void drawCircle(Point center, Scalar color, int thickness) {
        Imgproc.circle(mat, center, 3, color, thickness);
    }

    /**
     * Draws a line between two points.
     *
     * @param first     the starting point
     * @param second    the ending point
     * @param color     the line color
     * @param thickness the line thickness
     */
    private void drawLine(Point2D first, Point2D second, Scalar color, int thickness) {
        Imgproc.line(mat, first, second, color, thickness);
    }

    /**
     * Stamps a grading indicator at the center of the given quadrilateral.
     *
     * @param quadrilateral the contour to stamp
     * @param stamp         the stamp to apply
     */
    private void stampContour(Quadrilateral quadrilateral, Stamp stamp) {
        stampAt(quadrilateral.center, stamp);
    }

    /**
     * Stamps a grading indicator at the specified center point.
     *
     * @param center the center point where to apply the stamp
     * @param stamp  the stamp to apply
     */
    public final void stampAt(Point2D center, Stamp stamp) {
        Mat markMat = stamp.mask.mat;
        // Centers the stamp on the point; for example, a 20-pixel-wide mask at x=100 starts at
        // x=90. submat throws if the area falls outside the image.
        int posx = (int) (center.x - (markMat.width() / 2));
        int posy = (int) (center.y - (markMat.height() / 2));
        Rect area = new Rect(posx, posy, markMat.width(), markMat.height());
        Mat subInput = this.mat.submat(area);
        subInput.setTo(stamp.color, markMat);
    }

    /**
     * Returns the file name prefixed with the activity's base path.
     *
     * @param fileName the file name
     * @return the full path
     */
    public static String pathFor(String fileName) {
        return PasokhActivity.dataDir + fileName;
    }

    /**
     * Returns the full path for an image file in the external pictures directory.
     *
     * @param fileName the file name
     * @return the full path
     */
    public static String externalPath(String fileName) {
        // The directory is created if it is missing; the result of mkdirs is not checked.
        String basePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/PasokhPlus/";
        File dir = new File(basePath);
        dir.mkdirs();
        return basePath + fileName;
    }

    /**
     * Resolves a partial path to a full path, adding .jpg extension if needed.
     *
     * @param fileFullName the file name or full path
     * @return the resolved full path
     */
    public static String resolvePath(String fileFullName) {
        // Add .jpg extension if no extension is present
        if (!fileFullName.contains(".")) {
            fileFullName += ".jpg";
        }
        // If no path separators, save to external directory
        if (!fileFullName.contains("\\") && !fileFullName.contains("/")) {
            fileFullName = externalPath(fileFullName);
        }
        return fileFullName;
    }

    /**
     * Saves the image to the resolved path.
     *
     * @param path the file path where to save the image
     * @return true if the image was saved successfully
     */
    public final boolean save(String path) {
        path = resolvePath(path);
        DebugLog.log("process.ImageI", "Saving....  (Path:" + path + ")");

        boolean saved;
        if (path.endsWith(".jpg")) {
            // JPEG files are written at quality 50; other extensions use the encoder defaults.
            MatOfInt params = new MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, 50);
            saved = Imgcodecs.imwrite(path, mat, params);
        } else {
            saved = Imgcodecs.imwrite(path, mat);
        }

        if (saved) DebugLog.log("process.ImageI", "SUCCESS writing image to external storage");
        else AppLogger.error("process.ImageI", "Fail writing image to external storage");

        return saved;
    }

    /**
     * Loads an image from an Android resource ID.
     *
     * @param resourceId the resource ID of the image (e.g., R.drawable.image)
     * @param context    the application context
     * @return true if the image was loaded successfully
     */
    private boolean loadResource(int resourceId, Context context) {
        boolean result;
        DebugLog.log("process.ImageI", "ghj 01");
        try {
            mat = Utils.loadResource(context, resourceId);
            DebugLog.log("process.ImageI", "ghj 02");
            if (mat == null) {
                AppLogger.error("process.ImageI", "LoadingDrawable: Mat is null");
            }
            DebugLog.log("process.ImageI", "ghj 03");
            result = (mat != null);
        } catch (IOException e) {
            result = false;
            AppLogger.error("process.ImageI", "loadResource Error: " + e.getMessage());
        }
        return result;
    }

    /**
     * Creates a new ProcessImage from an Android resource ID.
     *
     * @param resource the resource ID of the image
     * @param context  the application context
     * @return the loaded ProcessImage, or null if loading failed
     */
    public static ProcessImage fromResource(int resource, Context context) {
        DebugLog.log("process.ImageI", "BooooooooooBBBB");
        ProcessImage image = new ProcessImage();
        DebugLog.log("process.ImageI", "Boooooooooob");
        return (image.loadResource(resource, context))
                ? image
                : null;
    }

    /**
     * Returns the area of the image in pixels.
     *
     * @return the area (width * height)
     */
    public final double area() {
        // The product is computed as an int and only then widened to double.
        return mat.width() * mat.height();
    }
}
