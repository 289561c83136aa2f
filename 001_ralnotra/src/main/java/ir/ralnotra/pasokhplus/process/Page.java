/*
 * Reads a photographed answer sheet by aligning it to a template page and checking which printed
 * options are filled. The public constructor builds that template from a colour-coded image, with
 * one colour mask per kind of region: option group, answer boxes, code box, picture boxes, page
 * border and marker points. The package constructor shrinks and thresholds a photo, maps its
 * border onto the template border and warps it to the template size. It then matches markers and
 * builds one local transform per marker area, moves every template sample into the photo, and
 * either records the answers or grades them against a key page chosen by group code. Pages persist
 * through Gson under short field names; static and transient fields are skipped, so the image and
 * state are never saved.
 */
package ir.ralnotra.pasokhplus.process;

import android.content.res.AssetManager;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import ir.ralnotra.pasokhplus.activity.PasokhActivity;
import ir.ralnotra.pasokhplus.util.AppLogger;
import ir.ralnotra.pasokhplus.util.CompressedFileStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class Page {
    private static final String TAG = "process.PasokhPage";

    /**
     * State codes stored in state. A page stays at STATE_EMPTY when construction stops early,
     * becomes STATE_READY only after it finishes, and becomes STATE_MISMATCH when its group code
     * has no entry in the key table.
     */
    public static transient int STATE_EMPTY = 0;
    public static transient int STATE_READY = 1;
    public static transient int STATE_MISMATCH = 2;
    /**
     * Working image of the page: the black mask for a template, or the warped photo for a scanned
     * sheet. It is transient, so loadFromZip reads it back from storage separately.
     */
    transient ProcessImage image;
    @SerializedName("g")
    OptionGroup group;
    @SerializedName("p")
    OptionGroup[] answerBoxes;
    @SerializedName("cb")
    CodeBox codeBox;
    @SerializedName("pb")
    HashMap<String, OptionBase> picBoxes;
    @SerializedName("tr")
    public HashMap<String, String> results;
    @SerializedName("bd")
    private Rectangle border;
    @SerializedName("sz")
    private Dimension pageSize = new Dimension(20, 20);
    @SerializedName("ap")
    private List<Point2D> alamatPoints;
    @SerializedName("aa")
    private List<Rectangle> alamatAreas;
    public transient int state = STATE_EMPTY;
    @SerializedName("pageProcessTime")
    private long processTime = 0;
    /**
     * When 0, the page constructor only records answers even if a key table is given.
     */
    static public int scanMode = -1;
    /** 1 when the screen was opened only to scan answer sheets ("scan" mode), else 0. */
    static public int scanOnly = 0;
    /** Corner marker images the sheet's corners are matched against (v8_mark3 is the top-right one). */
    static public transient ProcessImage v8Mark;
    static public transient ProcessImage v8Mark3;
    static public transient ProcessImage v8MarkInside;

    /**
     * Shared images; the template constructor swaps spareImage in as currentImage during border
     * detection and restores it afterwards.
     */
    static public transient ProcessImage currentImage;
    static public transient ProcessImage sourceImage;
    static public transient ProcessImage spareImage;

    public Page() {

    }

    /**
     * Each colour mask of the template yields contours that Quadrilateral.toGrid arranges into
     * rows and columns; the grid shapes fixed below must hold or array indexing fails.
     */
    public Page(ProcessImage sourceImage) {
        AppLogger.info(TAG, "LG1");
        image = sourceImage.maskByColor(ColorPalette.black);
        pageSize = new Dimension(image.mat.size());

        AppLogger.info(TAG, "LG2");

        AppLogger.info(TAG, "LG4");

        // The same 4 by 1 size is passed to both the group and the answer box cells.
        Dimension gozinehSize = new Dimension(4, 1);
        AppLogger.info(TAG, "LG5");
        List<Quadrilateral> gozinehContours = sourceImage.maskByColor(ColorPalette.cyan).morphology(Imgproc.MORPH_DILATE, 3).getContours();
        AppLogger.info(TAG, "LGGGG  5.5");
        Quadrilateral[][] map = Quadrilateral.toGrid(gozinehContours, 11);
        AppLogger.info(TAG, "H:" + map.length + " W:" + map[0].length);
        AppLogger.info(TAG, "LGGGG  5.6");
        image.logInfo();
        group = new OptionGroup(map, image, gozinehSize);


        AppLogger.info(TAG, "LGGGGGGGGGGGGGGGGGGGGGGGG  6");
        ProcessImage fareyeImage = sourceImage.maskByColor(ColorPalette.blue).morphology(Imgproc.MORPH_DILATE, 3);
        AppLogger.info(TAG, "LGGG 6.1");
        List<Quadrilateral> fareyeContours = fareyeImage.getContours();
        Quadrilateral[][] fMap = Quadrilateral.toGrid(fareyeContours, 20);
        AppLogger.info(TAG, "LGGG 6.2");
        AppLogger.info(TAG, "LGGG 6.3");
        AppLogger.info(TAG, "Map info: W:" + fMap[0].length + " H:" + fMap.length);

        image.logInfo();
        // Every answer box is split from the blue grid against the black-mask image, so cell
        // positions are in template image coordinates.
        answerBoxes = OptionGroup.splitIntoCells(fMap, image, gozinehSize);
        AppLogger.info(TAG, "LGGG 6.4");

        AppLogger.info(TAG, "LGGGGGGGGGGGGGGGGGGGGGGGG  7");

        Quadrilateral[][] m;

        m = Quadrilateral.toGrid(sourceImage.maskByColor(ColorPalette.yellow).getContours());

        List<Quadrilateral> boxContours = sourceImage.maskByColor(ColorPalette.red).morphology(Imgproc.MORPH_DILATE, 3).getContours();
        Quadrilateral[][] boxGrid = Quadrilateral.toGrid(boxContours);
        AppLogger.info(TAG, "LGGGG  7.4");

        // Each code cell gets 10 options; the page constructor and draw both loop over exactly 10
        // pasokh cells per code cell, so this size and those loops must change together.
        Dimension codeBoxSize = new Dimension(1, 10);
        // The first row of the yellow grid supplies the code cell samples and the red grid
        // supplies their option cells.
        codeBox = new CodeBox(m[0], OptionGroup.splitIntoCells(boxGrid, image, codeBoxSize), image);


        AppLogger.info(TAG, "LGGGGGGGGGGGGGGGGGGGGGGGG  8 ");

        m = Quadrilateral.toGrid(sourceImage.maskByColor(ColorPalette.green).morphology(Imgproc.MORPH_DILATE, 3).getContours());
        // The green grid must have at least five rows and two columns. The first five keys match
        // the keys computeScores writes to results, which is how draw places each score.
        picBoxes = new HashMap<>();
        picBoxes.put("dorost", new OptionBase(m[0][0], image));
        picBoxes.put("qalat", new OptionBase(m[1][0], image));
        picBoxes.put("khali", new OptionBase(m[2][0], image));
        picBoxes.put("nomrekham", new OptionBase(m[3][0], image));
        picBoxes.put("nomre", new OptionBase(m[4][0], image));
        picBoxes.put("firstName", new OptionBase(m[0][1], image));
        picBoxes.put("lastName", new OptionBase(m[1][1], image));
        picBoxes.put("exam", new OptionBase(m[2][1], image));
        picBoxes.put("class", new OptionBase(m[3][1], image));

        AppLogger.info(TAG, "LGGGGGGGGGGGGGGGGGGGGGGGG  9");
        DebugLog.enable();
        ProcessImage borderImage = sourceImage.maskByColor(ColorPalette.black).morphology(Imgproc.MORPH_DILATE, 3);
        // the spare image stands in as the current image while the border is detected
        ProcessImage saved = currentImage;
        currentImage = spareImage;

        border = borderImage.detectRectangle(0);
        // Restoring the saved image right after detection keeps the swap local to this one call.
        currentImage = saved;

        DebugLog.disableWithNotice();

        AppLogger.info(TAG, "LGGGGGGGGGGGGGGGGGGGGGGGG  10");

        image.clearContours();
        Point2D[][] gg;
        AppLogger.info(TAG, "Setting Alamat");
        // Marker centres come from a heavily opened copy of the black mask and are gridded before
        // the border corners are appended, so the corners are not part of gg.
        alamatPoints = Quadrilateral.toCenters(image.morphology(Imgproc.MORPH_OPEN, 17).getContours());
        gg = Point2D.toGrid(alamatPoints);
        // As used below, the corners come in the order top-left, top-right, bottom-right,
        // bottom-left, and every Rectangle is built clockwise from its top-left point.
        Point2D[] bGooshh = border.getCorners();
        for (Point2D g : bGooshh)
            alamatPoints.add(g);
        AppLogger.info(TAG, "bGooshh " + Arrays.toString(bGooshh));

        AppLogger.info(TAG, "mapp H:" + gg.length + " W:" + gg[0].length);
        alamatAreas = new ArrayList<>();
        // Six upper areas: three columns (0 to 2, 2 to 3, 3 to 5) over two rows, with the page's
        // top corners closing the outer top areas.
        alamatAreas.add(new Rectangle(bGooshh[0]
                , gg[0][2], gg[1][2], gg[1][0]));
        alamatAreas.add(new Rectangle(gg[1][0]
                , gg[1][2], gg[2][2], gg[2][0]));
        alamatAreas.add(new Rectangle(gg[0][2]
                , gg[0][3], gg[1][3], gg[1][2]));
        alamatAreas.add(new Rectangle(gg[1][2]
                , gg[1][3], gg[2][3], gg[2][2]));
        alamatAreas.add(new Rectangle(gg[0][3]
                , bGooshh[1], gg[1][5], gg[1][3]));
        alamatAreas.add(new Rectangle(gg[1][3]
                , gg[1][5], gg[2][5], gg[2][3]));

        // Row 7 of the grid is given the bottom page corners so the lowest areas reach the border;
        // gg needs at least 8 rows and 6 columns.
        gg[7][0] = bGooshh[3];
        gg[7][5] = bGooshh[2];
        // Twelve lower areas: rows 3 to 7 cut into columns 0 to 1, 1 to 4 and 4 to 5, for 18 areas
        // in total.
        for (int i = 0; i < 4; i++)
            alamatAreas.add(new Rectangle(gg[3 + i][0]
                    , gg[3 + i][1], gg[4 + i][1], gg[4 + i][0]));
        for (int i = 0; i < 4; i++)
            alamatAreas.add(new Rectangle(gg[3 + i][1]
                    , gg[3 + i][4], gg[4 + i][4], gg[4 + i][1]));
        for (int i = 0; i < 4; i++)
            alamatAreas.add(new Rectangle(gg[3 + i][4]
                    , gg[3 + i][5], gg[4 + i][5], gg[4 + i][4]));

        AppLogger.info(TAG, "theme finished with <3");
        state = STATE_READY;
    }

    /**
     * Builds a scanned page from photo im using a template page. Every cancellation check and
     * every failed lookup returns with state still STATE_EMPTY. Grading uses tashihTable, whose
     * pages are keyed by group code.
     */
    Page(final ProcessImage im,
         final Page themePage,
         final HashMap<Integer, Page> tashihTable,
         final BackgroundScanner scanner) {
        AppLogger.info(TAG, "Building pasokhPage from themplate...");
        long time = System.currentTimeMillis();

        if (scanner != null && scanner.isCancelled())
            return;

        DebugLog.enable();
        double ratio = 1;
        // Photos larger than this pixel area are shrunk before border detection. The full-size im
        // is still the one warped later.
        final double MAX_AREA = 1000000;// 1MP

        DebugLog.log(TAG, "keifiat asli: " + im.area() / MAX_AREA + " MP");

        DebugLog.log(TAG, "Ts 1");
        if (im.area() > MAX_AREA) {
            ratio = Math.sqrt(MAX_AREA / im.area());
            DebugLog.log(TAG, "Resizing to 1MP");
        }

        // Example: a 4000 by 3000 photo has area 12,000,000, so ratio is the square root of
        // 1,000,000 / 12,000,000, about 0.289, and both width and height are multiplied by it.
        ProcessImage sourceImage = im.resize(new Dimension(im.mat.width() * ratio, im.mat.height() * ratio));

        if (scanner != null && scanner.isCancelled())
            return;

        DebugLog.log(TAG, "Ts 3");
        // Inverted mean thresholding runs in place on the resized copy, so dark ink becomes 255
        // before the page rectangle is searched.
        Imgproc.adaptiveThreshold(sourceImage.mat, sourceImage.mat, 255,
                Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY_INV, 31, 20);
        DebugLog.log(TAG, "Ts 4");

        DebugLog.log(TAG, "Ts 5");

        if (scanner != null && scanner.isCancelled())
            return;

        // The border is found in the shrunken image's coordinates. frame keeps those coordinates,
        // while the image warp uses the corners passed through scaled(ratio).
        border = sourceImage.detectRectangle(Math.PI / 2);

        if (scanner != null && scanner.isCancelled())
            return;


        // A missing border, template or template border only logs an error and leaves the page
        // empty.
        if (border == null)
            AppLogger.error(TAG, "PageBorder not found");
        else if (themePage == null)
            AppLogger.error(TAG, "themePage is NULL !!");
        else if (themePage.border == null)
            AppLogger.error(TAG, "themePage PageBorder is NULL !!");
        else {
            Transformer frame = new Transformer(border, themePage.border);

            if (scanner != null && scanner.isCancelled())
                return;

            DebugLog.disableWithNotice();

            AppLogger.info(TAG, "Transform Image");
            Rectangle scaledBorder1 = new Rectangle(
                    border.corners[0].scaled(1 / ratio),
                    border.corners[1].scaled(1 / ratio),
                    border.corners[2].scaled(1 / ratio),
                    border.corners[3].scaled(1 / ratio)
            );
            AppLogger.info(TAG, "this.border " + Arrays.toString(border.corners));
            AppLogger.info(TAG, "themePage.border " + Arrays.toString(themePage.border.corners));

            // The full photo is warped so that its border lands on the template border at the
            // template size, making template coordinates valid on image.
            image = new Transformer(scaledBorder1, themePage.border)
                    .transformImage(im, themePage.pageSize);

            // Stretching the warped image to the full 0 to 255 range before the second inverted
            // threshold makes the stamp's marks 255 on a 0 background.
            Core.normalize(image.mat, image.mat, 0, 255, Core.NORM_MINMAX);
            ProcessImage stamp = new ProcessImage();
            Imgproc.adaptiveThreshold(image.mat, stamp.mat, 255,
                    Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY_INV, 71, 25);

            // frame carries the template image and this stamp into the transformSample and
            // transformPasokh calls below, all but the code cell samples'.
            frame.overlay = themePage.image;
            frame.stamp = stamp;

            if (scanner != null && scanner.isCancelled())
                return;

            AppLogger.info(TAG, "Transform other parts");
            // From here on the page lives in template coordinates, so the corners appended to
            // alamatPoints equal the template's own corners.
            border = themePage.border;

            //cloning
            AppLogger.info(TAG, "cloning");
            // The clone task runs while markers are searched. It must be joined before
            // answerBoxes, group, codeBox or picBoxes are read, because this constructor never
            // assigns them itself.
            Thread tCloning = new Thread(new PageCloneTask(this, themePage));
            tCloning.start();

            //find alamats
            AppLogger.info(TAG, "finding alamats");

            long t1 = System.currentTimeMillis();
            // Markers are searched on the warped stamp, so their positions can be compared
            // directly with the template's marker points.
            List<Point2D> gazineAlamat = stamp.findMarkerCenters();
            AppLogger.debug(TAG, "alamatPoint.size = " + gazineAlamat.size());
            alamatPoints = gazineAlamat;
            Point2D[] bGooshh = border.getCorners();
            for (Point2D g : bGooshh)
                alamatPoints.add(g);
            AppLogger.info(TAG, "Finding Alamats Time: " + (System.currentTimeMillis() - t1) + "Ms");

            DebugLog.disableWithNotice();

            AppLogger.info(TAG, "matching alamats with themePage");
            Map<Point2D, Point2D> linkIndexes = new HashMap<>();
            // Each template marker is linked to the nearest detected point, and the border corners
            // match themselves exactly.
            for (Point2D point : themePage.alamatPoints) {
                Point2D near = point.nearest(alamatPoints);
                linkIndexes.put(point, near);
            }

            try {
                tCloning.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (scanner != null && scanner.isCancelled())
                return;

            Set<Point2D> linkPoints = new HashSet<>(linkIndexes.values());
            // Two template markers linked to one detected point shrink the set. For example, 20
            // links but only 19 distinct points stop the build with the page left empty.
            if (linkPoints.size() != linkIndexes.size()) {
                AppLogger.error(TAG, "E25: Alamat match is not correct.");
                return;
            }

            AppLogger.info(TAG, "Better filled gozineh detector");
            // Dilating, eroding and dilating the stamp again builds frame's stamp. Answer cells,
            // group cells, code options and picture boxes are sampled from it, while code cell
            // samples use the plain stamp.
            frame.stamp = stamp.morphology(Imgproc.MORPH_DILATE, 3).morphology(Imgproc.MORPH_ERODE, 9)
                    .morphology(Imgproc.MORPH_DILATE, 17);

            if (scanner != null && scanner.isCancelled())
                return;

            AppLogger.info(TAG, "matching alamat Area with themePage");
            alamatAreas = new ArrayList<>(themePage.alamatAreas.size());
            for (int i = 0; i < themePage.alamatAreas.size(); i++) {
                Rectangle prevRect = themePage.alamatAreas.get(i);
                Point2D[] prevG = prevRect.getCorners();
                Point2D[] newG = new Point2D[4];

                for (int j = 0; j < 4; j++) {
                    // The lookup goes by Point2D equality, so a template area corner that is not
                    // among the template's marker points gives null here.
                    newG[j] = linkIndexes.get(prevG[j]);
                }
                DebugLog.log(TAG, "Main Goosh:" + Arrays.toString(prevG) + " New Goosh:" + Arrays.toString(newG));

                alamatAreas.add(new Rectangle(newG));
            }

            if (scanner != null && scanner.isCancelled())
                return;

            AppLogger.info(TAG, "finding local transforms");
            // Local transform i maps template area i onto the matched area i of this page.
            Transformer[] localFrames = new Transformer[alamatAreas.size()];
            for (int i = 0; i < localFrames.length; i++)
                localFrames[i] = new Transformer(themePage.alamatAreas.get(i), alamatAreas.get(i));

            AppLogger.info(TAG, "applying local transforms");

            if (scanner != null && scanner.isCancelled())
                return;

            AppLogger.info(TAG, "pasokh transforming");
            // the first three quarters are transformed on a second thread, the rest here
            int start = answerBoxes.length * 3 / 4;
            Thread tformPasokh = new Thread(new PasokhThread(this, start, frame, localFrames));
            tformPasokh.start();
            // With 40 answer boxes, start is 30, so this loop transforms boxes 30 to 39 while the
            // other thread runs.
            for (; start < answerBoxes.length; start++) {
                frame.transformPasokh(answerBoxes[start], localFrames);
            }

            AppLogger.info(TAG, "Group transforming");
            if (group != null)
                for (int i = 0; i < group.cells.length; i++)
                    frame.transformSample(group.cells[i], localFrames);

            AppLogger.info(TAG, "codeBox transforming");
            if (codeBox != null) {
                int sz = codeBox.cells.length;
                // The code cell samples read the plain stamp through a transformer of their own, so
                // frame keeps its stamp for the answer boxes the other thread is still transforming.
                Transformer sampleFrame = new Transformer(border, border);
                sampleFrame.stamp = stamp;
                for (int i = 0; i < sz; i++)
                    sampleFrame.transformSample(codeBox.cells[i].sample, localFrames);
                for (int i = 0; i < sz; i++)
                    for (int j = 0; j < 10; j++)
                        frame.transformSample(codeBox.cells[i].pasokh.cells[j], localFrames);
            }

            AppLogger.info(TAG, "PicBox transforming");
            if (picBoxes != null)
                for (Map.Entry<String, OptionBase> es : picBoxes.entrySet())
                    frame.transformSample(es.getValue(), localFrames);


            try {
                // The join must come before grading, which reads the state of every answer box.
                tformPasokh.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            //grading: detect wrong and unmarked answers
            if (scanner != null && scanner.isCancelled())
                return;

            AppLogger.info(TAG, "pasokh Tashih");

            if (tashihTable == null || scanMode == 0) {
                recordAnswers();
            } else {
                // A group code missing from the table marks the page STATE_MISMATCH and leaves it
                // without results.
                if (!tashihTable.containsKey(this.getGroupCode())) {
                    state = STATE_MISMATCH;
                    return;
                }
                computeScores(tashihTable.get(this.getGroupCode()).answerBoxes);
            }

            if (scanner != null && scanner.isCancelled())
                return;

            // processTime covers the whole build from the constructor start, including resizing
            // and both threads.
            processTime = System.currentTimeMillis() - time;
            AppLogger.info(TAG, "PasokhPage Detect Time: " + processTime + "Ms");
            AppLogger.info(TAG, "New PasokhPage FINISH");
            if (scanner != null && scanner.isCancelled())
                return;

            state = STATE_READY;
        }
    }


    /**
     * Records answers without a key: any box with at least one selected option becomes
     * STATE_SELONLY, and the rest become STATE_NOTDETECTED and get no "p_" entry. tedadekol is the
     * number of answered boxes. codeBox.value is read as it stands, without computeValue.
     */
    private void recordAnswers() {
        results = new HashMap<>();
        int tedadKol = 0;
        results.put("groupcode", group.selectedIndex() + "");
        results.put("davtalabi", "" + codeBox.value);
        for (int i = 0; i < answerBoxes.length; i++) {
            OptionGroup cg = answerBoxes[i];
            if (cg.countSelected() > 0) {
                cg.state = OptionGroup.STATE_SELONLY;
            } else
                cg.state = OptionGroup.STATE_NOTDETECTED;
            if (cg.state != OptionGroup.STATE_NOTDETECTED) {
                tedadKol += 1;
                results.put("p_" + (i + 1), cg.selectionMask() + "," + cg.state);
            }
        }
        results.put("tedadekol", String.valueOf(tedadKol));

    }


    /**
     * Grades each answer box against the key box at the same index, so keys needs at least as many
     * boxes as answerBoxes.
     */
    private void computeScores(OptionGroup[] keys) {
        results = new HashMap<>();
        for (int i = 0; i < answerBoxes.length; i++) { //update each box, and store new answers stat
            answerBoxes[i].updateStates(keys[i]);
            OptionGroup tCg = answerBoxes[i];
            if (tCg.state != OptionGroup.STATE_NOTDETECTED) {
                results.put("p_" + (i + 1), tCg.selectionMask() + "," + tCg.state);
            }
        }
        DebugLog.log(TAG, "Bml 001");
        int[] stats = new int[10];
        int tedadKol = 0;
        // States index the 10-slot stats array directly, so every state code must stay below 10.
        for (OptionGroup b : answerBoxes) {
            int state = b.state;
            stats[state]++;
            if (state != OptionGroup.STATE_NOTDETECTED)
                tedadKol++;
        }
        DebugLog.log(TAG, "Bml 002");
        // Boxes with several choices count as wrong for both the reported count and the penalty.
        stats[OptionGroup.STATE_WRONG] += stats[OptionGroup.STATE_MULTICHOICE];
        results.put("dorost", stats[OptionGroup.STATE_CORRECT] + "");
        results.put("qalat", stats[OptionGroup.STATE_WRONG] + "");
        results.put("khali", stats[OptionGroup.STATE_NOTCHOSEN] + "");
        DebugLog.log(TAG, "Bml 003");

        Double nomremanfi = PasokhActivity.getDoubleSetting("nomremanfi", 0.3333333d);
        // The question count is the number of detected boxes minus the setting soaletashvighi;
        // tedadekol reports this reduced count.
        int tedadsoal = tedadKol - PasokhActivity.getIntSetting("soaletashvighi", 0);
        Double nomreKamel = PasokhActivity.getDoubleSetting("nomrekamel", 100d);

        AppLogger.info(TAG, "setting nomrekol " + nomreKamel);
        // Example: 30 questions, 18 correct, 6 wrong, penalty 1/3 and nomrekamel 100 give prc 0.6
        // and grade 0.6 - 0.3333 × 6 / 30, about 0.5333. That yields nomrekham 60.0 and nomre
        // 53.33.
        double prc = (double) stats[OptionGroup.STATE_CORRECT] / tedadsoal;
        double grade = prc - nomremanfi * stats[OptionGroup.STATE_WRONG] / tedadsoal;
        DebugLog.log(TAG, "Bml 004");
        // Multiplying by 100, rounding and dividing by 100d keeps two decimals. The out-of-20
        // values follow the same way, for example 53.33 / 100 × 20 = 10.666, stored as 10.67.
        double nomrekham = Math.round(prc * nomreKamel * 100) / 100d;
        double nomre = Math.round(grade * nomreKamel * 100) / 100d;
        DebugLog.log(TAG, "Bml 005");

        results.put("nomrekham", String.valueOf(nomrekham));
        results.put("nomre", String.valueOf(nomre));
        double nomrekhamaz20 = Math.round((nomrekham / nomreKamel) * 20 * 100) / 100d;
        double nomreaz20 = Math.round((nomre / nomreKamel) * 20 * 100) / 100d;
        results.put("nomrekhamaz20", String.valueOf(nomrekhamaz20));
        results.put("nomreaz20", String.valueOf(nomreaz20));
        results.put("tedadekol", String.valueOf(tedadsoal));

        codeBox.computeValue();
        results.put("davtalabi", "" + codeBox.value);
        results.put("groupcode", group.selectedIndex() + "");

        DebugLog.log(TAG, "Bml 006");
    }

    /**
     * Key used to find the answer key in the table. It uses firstSelectedIndex, while the stored
     * groupcode result uses selectedIndex.
     */
    public final int getGroupCode() {
        return group.firstSelectedIndex();
    }

    /**
     * Draws the grading overlay onto this page's own image in place. The key page supplies the
     * reference answer boxes for drawStates, and nothing is drawn when it is null.
     */
    public final void draw(Page keyPage) {
        if (keyPage == null)
            return;
        AppLogger.info(TAG, "Drawing ....");
        ProcessImage d = image;

        AppLogger.info(TAG, "Dr 1");
        // colorMode is -1 when unknown, 1 for single-channel and 0 for three-channel. A grey
        // image is converted so coloured marks can be drawn.
        if (d.colorMode == -1) {
            if (d.mat.type() == CvType.CV_8UC1) {
                d.colorMode = 1;
            } else if (d.mat.type() == CvType.CV_8UC3) {
                d.colorMode = 0;
            } else
                AppLogger.error("process.ImageI", "Cant detect Mat type:" + d.mat.type());
        }
        if (d.colorMode != 0) {
            if (d.colorMode == 1) {
                Imgproc.cvtColor(d.mat, d.mat, Imgproc.COLOR_GRAY2RGB);
                d.colorMode = 0;
            } else {
                AppLogger.error("process.ImageI", "Cant convert color from:"
                        + d.colorMode + " to:" + 0);
            }
        }
        AppLogger.info(TAG, "Draw Alamat Dots");
        Point2D[] g = border.getCorners();
        for (Point2D corner : g)
            d.drawCircle(corner, ColorPalette.cyan, 1);
        for (Point2D t : alamatPoints) {
            d.drawCircle(t, ColorPalette.gray, 1);
        }


        AppLogger.info(TAG, "Draw Shomare soal");
        Point2D num;
        Scalar bgColor, txColor;
        // Each question number sits 36 pixels left of the first cell centre, inside a 30-pixel
        // circle whose colour follows the box state.
        Edge xOfs = new Edge(-36, 0);

        if (answerBoxes != null) {
            for (int i = 0; i < answerBoxes.length; i++) {
                num = answerBoxes[i].cells[0].center.plus(xOfs);
                bgColor = ColorPalette.mediumGray;
                txColor = ColorPalette.white;
                switch (answerBoxes[i].state) {
                    case OptionGroup.STATE_CORRECT:
                        bgColor = ColorPalette.successGreen;
                        break;
                    case OptionGroup.STATE_WRONG:
                    case OptionGroup.STATE_MULTICHOICE:
                        bgColor = ColorPalette.errorRed;
                        break;
                    case OptionGroup.STATE_NOTCHOSEN:
                        bgColor = ColorPalette.amber;
                        break;
                    case OptionGroup.STATE_SELONLY:
                        bgColor = ColorPalette.lightBlue;
                        break;
                    case OptionGroup.STATE_NOTDETECTED:
                        bgColor = ColorPalette.mediumGray;
                        txColor = ColorPalette.lightGray;
                        break;
                }
                d.drawCircle(num, bgColor, 30);
                // The text start is moved 7 pixels left and 6 down to centre it. From the tenth
                // question on (i >= 9) the number has two digits, so it moves 6 more pixels left.
                num.x -= 7;
                if (i >= 9)
                    num.x -= 6;
                num.y += 6;
                d.drawText((i + 1) + "", num, txColor);
            }
        }
        AppLogger.info(TAG, "Draw pasokh");
        if (answerBoxes != null)
            d.drawStates(answerBoxes, keyPage.answerBoxes);

        AppLogger.info(TAG, "Tashih Result");


        if (picBoxes == null || picBoxes.size() == 0) {
            DebugLog.log(TAG, "PicBox is null :|");
        }
        if (results != null && results.size() > 0) {

            Edge offset = new Edge(0, -10);

            for (Map.Entry<String, OptionBase> es : picBoxes.entrySet()) {
                String ekey = es.getKey();
                OptionBase pic = es.getValue();
                String eval = results.get(ekey);
                DebugLog.log(TAG, "ekey:" + ekey);
                if (pic == null) {
                    DebugLog.log(TAG, "Pic is null :|");
                }
                Region r = pic.getWindow();
                // Each result value is written 10 pixels above the bottom-left corner of its
                // picture box.
                Point2D loc2 = new Point2D(r.x, r.y + r.height).plus(offset);

                if (eval != null) {
                    d.drawText(eval, loc2, ColorPalette.red);
                }

            }
        }
        DebugLog.disableWithNotice();
        AppLogger.info(TAG, "I can read it !");

        d.drawOptionCircles(group, ColorPalette.teal);

        for (CodeCell cc : codeBox.cells)
            d.drawOptionCircles(cc.pasokh, ColorPalette.teal);

        drawFreeVersionStamp();
        DebugLog.log(TAG, "Draw tashih result");
        String st = "processing time: " + processTime + "ms";
        // The processing time line is drawn 14 pixels above the bottom edge at x = 100.
        double y = (d.mat.height() - 14d);
        d.drawText(st, new Point(100, y), ColorPalette.nearBlack);
        AppLogger.info(TAG, "Dr 100");

    }

    /**
     * Lets go of the option crops, views of the thresholded photo that are no longer read once
     * the marks are counted; the page's own image is kept for saving.
     */
    public final void finish() {
        List<OptionBase> boxes = new ArrayList<OptionBase>(picBoxes.values());
        boxes.addAll(Arrays.asList(group.cells));
        for (OptionGroup g : answerBoxes)
            boxes.addAll(Arrays.asList(g.cells));
        for (CodeCell cc : codeBox.cells) {
            boxes.add(cc.sample);
            boxes.addAll(Arrays.asList(cc.pasokh.cells));
        }
        for (OptionBase box : boxes)
            box.image = null;
    }

    /**
     * Draws Stamp.freeVersionStamp at the image centre shifted by 150 in x and -155 in y, directly
     * onto the working image.
     */
    public final void drawFreeVersionStamp() {
        AppLogger.info(TAG, "ITS FREE Version");
        AppLogger.info(TAG, "Stamp.FREE_VERSION Info: ");
        Stamp.freeVersionStamp.describe();
        Edge drawOfs = new Edge(150, -155);
        image.stampAt(new Point2D(image.mat.width() / 2, image.mat.height() / 2)
                .plus(drawOfs), Stamp.freeVersionStamp);
    }

    /**
     * Gson writes only non-static, non-transient fields under their short names. The method
     * returns true only when creating, writing and closing the file all finish without an
     * exception.
     */
    public final boolean saveAsJson(String name) {
        AppLogger.info(TAG, "Saving themePage in json");
        Gson gson = new Gson();
        AppLogger.info(TAG, "Converting to json...");
        String json = gson.toJson(this);
        boolean result = false;
        if (!name.contains("."))
            name += ".json";
        String path = ProcessImage.resolvePath(name);

        AppLogger.info(TAG, "Saving json to: " + path);
        try {
            File myFile = new File(path);
            myFile.createNewFile();

            FileOutputStream fOut = new FileOutputStream(myFile);
            OutputStreamWriter myOutWriter =
                    new OutputStreamWriter(fOut);
            myOutWriter.append(json);
            myOutWriter.close();
            fOut.close();

            result = true;
        } catch (Exception e) {
            AppLogger.error(TAG, "PasokhPage json Saving Error :" + e.getMessage());
        }

        return result;
    }

    /**
     * Reads a page from storage by passing no asset manager to loadFromJson.
     */
    public static Page loadFromSd(String name) {
        return loadFromJson(name, null);
    }

    /**
     * A name without a dot gets ".json". Storage lines are joined with no separator, while asset
     * lines each get a leading "\r\n". Empty text, a storage read error or a Gson error gives
     * null. Gson builds the page through the no-argument constructor, so state starts as
     * STATE_EMPTY and image is null.
     */
    public static Page loadFromJson(String name, AssetManager as) {
        AppLogger.info(TAG, "Loading themePage from json");
        String text = "";
        if (!name.contains("."))
            name += ".json";
        if (as == null) {
            String path = ProcessImage.resolvePath(name);
            try {
                File myFile = new File(path);
                FileInputStream fIn = new FileInputStream(myFile);
                BufferedReader myReader = new BufferedReader(
                        new InputStreamReader(fIn));

                String aDataRow;
                while ((aDataRow = myReader.readLine()) != null) {
                    text += aDataRow;
                }
                myReader.close();

            } catch (IOException e) {
                AppLogger.error(TAG, "Cant Read From SD:" + e.getMessage());
                return null;
            }
        } else {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(as.open(name)));

                String line;
                while ((line = reader.readLine()) != null) {
                    text += "\r\n" + line;
                }
                reader.close();

            } catch (IOException e) {
                e.printStackTrace();
                AppLogger.error(TAG, "Cant Read From Assets:" + e.getMessage());
            }
        }
        if (text.equals(""))
            return null;
        Page result = null;
        try {
            AppLogger.info(TAG, "Converting from json...");
            Gson gson = new Gson();
            result = gson.fromJson(text, Page.class);
        } catch (Exception e) {
            AppLogger.error(TAG, "Load PasokhPage Gson Error:" + e.getMessage());
        }

        return result;
    }

    /**
     * Points CompressedFileStore at dir before reading, since the directory is set through a
     * static call. A failure to read or parse the JSON returns null, while a failure to load the
     * image still returns the page.
     */
    public static Page loadFromZip(String dir, String filename) {
        Page pg;
        try {
            AppLogger.info(TAG, "load page data from zip");
            CompressedFileStore.setDirectory(dir);
            String json = CompressedFileStore.readFile(filename);
            Gson gson = new Gson();
            pg = gson.fromJson(json, Page.class);
            try {
                // The image is read from storage only when scanState is 1; otherwise image stays
                // null.
                if (PasokhActivity.scanState == 1) {
                    AppLogger.info(TAG, "load page img from data");
                    pg.image = new ProcessImage();
                    ProcessImage img = pg.image;
                    String path = ProcessImage.resolvePath(ProcessImage.pathFor(filename));
                    DebugLog.log("process.ImageI", "Loading....  (Path:" + path + ")");
                    img.mat = Imgcodecs.imread(path);
                    if (!img.mat.empty()) {
                        DebugLog.log("process.ImageI", "SUCCESS reading image from external storage");
                    } else {
                        AppLogger.error("process.ImageI", "Fail reading image from external storage");
                    }
                } else {
                    AppLogger.info(TAG, "dont load page img, OCV not loaded");
                }
            } catch (Exception e) {
                AppLogger.error(TAG, "cant load image from data");
                e.printStackTrace();
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "cant load PasokhPage from zip");
            e.printStackTrace();
            return null;
        }
        return pg;
    }
}
