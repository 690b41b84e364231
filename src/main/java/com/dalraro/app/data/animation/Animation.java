/*
 * Builds an HTML page that animates the letters of one phrase of an anagram rearranging into the
 * other phrase and back. The constructor pulls letters and punctuation, with rescaled column
 * positions, out of both phrases. It asks the subclass's init for the intermediate steps and wraps
 * them in spaced, gathered and wave steps to form one round-trip timeline. buildHtmlData turns
 * that timeline into timed pixel keyframes per letter, prunes redundant ones, and emits CSS
 * keyframes, JSON arrays and HTML divs. generateHtml adds colour, font and image entries and
 * substitutes everything into the template asset.
 */
package com.dalraro.app.data.animation;

import android.content.Context;
import android.util.Log;

import com.dalraro.app.data.DalraroDataManager;
import com.dalraro.app.data.data.Anagram;
import com.dalraro.app.util.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Animation {

    /**
     * Uppercased letters of the second phrase (string2) in order; index i names letter div le{i}
     * and selects element i of every step's posX and posY.
     */
    private String letters;
    /**
     * Whole timeline: spaced first-phrase layout, its wave, real's layout, the subclass steps,
     * spaced second-phrase layout and its wave, then the steps in reverse and back to the opening
     * layout.
     */
    private List<AnimationStep> anim;
    /**
     * For each letter, its column in the first phrase with spaces and punctuation kept, in
     * filterString's rescaled units; also the delay basis for the opening wave (wave 2).
     */
    private List<Number> startSpacedX;
    /**
     * Pixels per position unit before screen scaling: 65 times the larger of the two phrases'
     * length-to-letter ratios.
     */
    private double letterWidth;
    /**
     * Punctuation of the first phrase (string1); character j pairs with punctPos1 element j and is
     * visible at the start, fading after the opening wave.
     */
    private String punctStr1;
    private List<Double> punctPos1;
    /**
     * Punctuation of the second phrase, paired with punctPos2 and visible only around the middle
     * of the timeline; its div ids continue after those of punctPos1.
     */
    private String punctStr2;
    private List<Double> punctPos2;
    /**
     * Rescaled columns of the second phrase's letters in letter order; the closing spaced layout
     * and the delay basis for wave 1.
     */
    private List<Number> intPos1;
    protected Anagram anagram;

    /**
     * Base length in seconds of a wave; a full wave lasts this plus WAVE_TIME_STEP_PER_LETTER for
     * each position unit past the first.
     */
    protected static final double WAVE_DURATION = 0.5;
    /**
     * Seconds used for punctuation fades and as the hold added to several spacing steps.
     */
    protected static final double SPAN_TIME = 0.3;
    /**
     * Delay in seconds per position unit between neighbouring bounces, so a wave ripples from left
     * to right.
     */
    protected static final double WAVE_TIME_STEP_PER_LETTER = 0.1;

    /**
     * Extracts letters and punctuation from both phrases, lets init build the rearrangement and
     * assembles the round trip; both phrases are uppercased first.
     */
    protected Animation(Anagram anagram) {
        String in1 = anagram.string1.toUpperCase();
        String in2 = anagram.string2.toUpperCase();
        ArrayList<Double> posX1 = new ArrayList<>();
        ArrayList<Double> posX2 = new ArrayList<>();
        ArrayList<Double> pPosX1 = new ArrayList<>();
        ArrayList<Double> pPosX2 = new ArrayList<>();
        double coef[] = new double[2];
        // str1, posX1 and pPosX1 come from string2, while str2, posX2 and pPosX2 come from
        // string1; the field assignments at the end swap the punctuation pairs so punctStr1 holds
        // string1's marks.
        String str1 = filterString(in2, posX1, coef, 0);
        String pStr1 = punctuationInString(in2, pPosX1, coef[0]);
        String str2 = filterString(in1, posX2, coef, 1);
        String pStr2 = punctuationInString(in1, pPosX2, coef[1]);
        // Each phrase's positions are compressed by its own ratio, so the larger ratio restores 65
        // px per original character for the wider phrase: ratio 5/3 gives letterWidth 108.3, and a
        // letter at 2.4 lands at 260 px, column 4 times 65.
        double coef2 = Math.max(coef[0], coef[1]);
        double letterWidth = 65 * coef2;
        // startSpacedX below reads posX2 at each real.posX value taken as an integer, so those
        // values must be valid indices into str2's letters.
        AnimationStep real = AnimationStep.fromStrings(str1, str2);
        // init runs inside the superclass constructor, before a subclass's own field initialisers;
        // it must return at least one step, since the last one is read below.
        List<AnimationStep> steps = init(real);

        // Places each letter on the first-phrase column of the str2 letter that real assigns it
        // to.
        startSpacedX = new ArrayList<Number>();
        for (Number n : real.posX) {
            startSpacedX.add(posX2.get(n.intValue()));
        }
        intPos1 = new ArrayList<Number>();
        for (Double rawInt : posX1) {
            intPos1.add(rawInt);
        }

        // Largest position over all layouts and punctuation, used here only for the wave length: a
        // rightmost item at 5 gives 0.5 + 4 * 0.1 = 0.9 s.
        double maxX = Double.NEGATIVE_INFINITY;
        for (AnimationStep step : steps) {
            for (Number n : step.posX) {
                if (n.doubleValue() > maxX) {
                    maxX = n.doubleValue();
                }
            }
        }
        for (Number n : startSpacedX) {
            if (n.doubleValue() > maxX) {
                maxX = n.doubleValue();
            }
        }
        for (Number n : intPos1) {
            if (n.doubleValue() > maxX) {
                maxX = n.doubleValue();
            }
        }
        for (Number n : pPosX1) {
            if (n.doubleValue() > maxX) {
                maxX = n.doubleValue();
            }
        }
        for (Number n : pPosX2) {
            if (n.doubleValue() > maxX) {
                maxX = n.doubleValue();
            }
        }


        // startSpaced1 and startSpaced2 share one layout, so the letters stand still while the
        // opening wave runs in startSpaced2's extra time; startSpaced3 then moves them into real's
        // layout. Every added step reuses real.posY, so only the subclass steps change rows.
        AnimationStep startSpaced1 = new AnimationStep(startSpacedX, real.posY);
        AnimationStep startSpaced2 = new AnimationStep(startSpacedX, real.posY);
        AnimationStep startSpaced3 = new AnimationStep(real.posX, real.posY);
        // endSpaced1 and endSpaced2 spread the result to the second phrase's columns and hold it
        // for wave 1; endSpaced3 returns to the last init step so the reversed steps can replay,
        // and endSpaced4 restores the opening layout.
        AnimationStep endSpaced1 = new AnimationStep(intPos1, real.posY);
        AnimationStep endSpaced2 = new AnimationStep(intPos1, real.posY);
        AnimationStep endSpaced3 = new AnimationStep(steps.get(steps.size() - 1).posX, real.posY);
        AnimationStep endSpaced4 = new AnimationStep(startSpacedX, real.posY);
        double mWaveDuration = WAVE_DURATION + (maxX - 1) * WAVE_TIME_STEP_PER_LETTER;
        startSpaced2.extraTime = mWaveDuration;
        startSpaced2.wave = 2;
        endSpaced2.extraTime = mWaveDuration;
        endSpaced2.wave = 1;
        endSpaced1.extraTime = endSpaced3.extraTime = endSpaced4.extraTime = SPAN_TIME;
        startSpaced3.extraTime = SPAN_TIME;

        List<AnimationStep> animationSteps = new ArrayList<AnimationStep>();
        animationSteps.add(startSpaced1);
        animationSteps.add(startSpaced2);
        animationSteps.add(startSpaced3);
        animationSteps.addAll(steps);
        animationSteps.add(endSpaced1);
        animationSteps.add(endSpaced2);
        animationSteps.add(endSpaced3);
        // Reversing must follow the first addAll, which has already copied the forward order;
        // reversing earlier would make both halves play backwards.
        Collections.reverse(steps);
        animationSteps.addAll(steps);
        animationSteps.add(endSpaced4);

        this.anim = animationSteps;
        this.letters = str1;
        this.letterWidth = letterWidth;
        this.punctStr1 = pStr2;
        this.punctPos1 = pPosX2;
        this.punctStr2 = pStr1;
        this.punctPos2 = pPosX1;
        this.anagram = anagram;
    }

    /**
     * Subclass hook: given real, which places each letter of str1 onto str2, returns the
     * intermediate steps of the rearrangement. Each step needs an x and y for every letter index;
     * the constructor reverses the returned list in place after copying it.
     */
    protected abstract List<AnimationStep> init(AnimationStep start);

    /**
     * Fills the template with the layout data for a screen of sw by sh pixels plus colour, font
     * and image URLs from DalraroDataManager.
     */
    public String generateHtml(Context context, int sw, int sh) {
        Map<String, String> payload = buildHtmlData(sw, sh);
        // %06x prints the colour as six hex digits, zero-padded. The mask keeps the low 24 RGB bits
        // and drops alpha.
        payload.put("font_color", String.format(Locale.ENGLISH, "%06x", DalraroDataManager.getInstance(context).getAnagramTextColor(anagram.animationConfig.tileType) & 0xFFFFFF));
        payload.put("font_family", anagram.animationConfig.fontName);
        // The font file is looked up in the assets font folder as the font name plus .ttf.
        payload.put("font_family_url", String.format(Locale.ENGLISH, "file:///android_asset/font/%s.ttf", anagram.animationConfig.fontName));
        payload.put("tile_url", DalraroDataManager.getInstance(context).getAnagramTilesUri(anagram.animationConfig.tileType).toString());
        payload.put("background_url", DalraroDataManager.getInstance(context).getAnagramBackgroundUri(anagram.animationConfig.backgroundType).toString());
        String template = readHtmlFile(context);
        // Each key becomes the literal placeholder {$key}: for font_size the pattern
        // \{\$font_size\} replaces every {$font_size}. quoteReplacement keeps $ and backslashes in
        // values from being read as group references; keys go into the regex unescaped, so they
        // must contain no regex metacharacters.
        for (String key : payload.keySet()) {
            template = template.replaceAll(String.format(Locale.ENGLISH, "\\{\\$%s\\}", key), Matcher.quoteReplacement(payload.get(key)));
        }
        return template;
    }

    private String readHtmlFile(Context context) {
        String result;
        try {
            // UTF-8 is a charset every Java platform must support, so the branch that yields an
            // empty template is not expected in practice.
            result = new String(Utils.readAsset(context, "template.html"), "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(getClass().getSimpleName(), e.getLocalizedMessage(), e);
            result = "";
        }
        return result;
    }

    /**
     * Turns the stored timeline into timed pixel keyframes for each letter and returns the
     * template values, except the colour, font and image entries that generateHtml adds. Times are
     * kept in seconds and converted to percentages of the total at output.
     */
    public Map<String, String> buildHtmlData(int screenWidth, int screenHeight) {
        // Rows are 45 px apart and each tile is 90 px square before scaling.
        int spacing = 45;
        int letterSize = 90;
        double maxX = Double.NEGATIVE_INFINITY;
        for (AnimationStep step : anim) {
            for (Number n : step.posX) {
                if (n.doubleValue() > maxX) {
                    maxX = n.doubleValue();
                }
            }
        }
        for (Number n : punctPos1) {
            if (n.doubleValue() > maxX) {
                maxX = n.doubleValue();
            }
        }
        for (Number n : punctPos2) {
            if (n.doubleValue() > maxX) {
                maxX = n.doubleValue();
            }
        }
        double coef = 1;
        double padding = letterWidth / 2;
        // Width needed at scale 1: columns 0 to maxX, half a letter of padding per side, and the
        // tile's overhang past one column. With letterWidth 65 and maxX 4: 325 + 65 + 25 = 415 px.
        int summaryWidth = (int) (letterWidth * (maxX + 1) + padding * 2 + letterSize - letterWidth + 0.5);
        if (summaryWidth < screenWidth) {
            // Narrow content is centred; the surplus is halved with integer division, so 1080 -
            // 415 adds 332 px of padding.
            padding += (screenWidth - summaryWidth) / 2;
        } else {
            // Wide content keeps the padding and is shrunk as a whole by coef, including speed,
            // sizes and bounce heights.
            coef = (double) screenWidth / summaryWidth;
        }
        // Centres one tile vertically, then lifts it by 8 px.
        double originTop = (screenHeight - letterSize * coef) / 2 - 8;
        List<List<TXY>> letterOrigins = new ArrayList<List<TXY>>();
        for (int i = 0; i < letters.length(); i++) {
            letterOrigins.add(new ArrayList<TXY>());
        }
        double start = 0.0;
        double defSpeed = 300 * coef;
        // start accumulates the timeline in seconds. Each keyframe gets its time only when the
        // next step is processed, so the interval leading into step k lasts step k's extraTime
        // plus its travel time.
        for (AnimationStep step : anim) {
            int index = 0;
            float by = 0.0F;
            int count = 0;
            for (List<TXY> arr: letterOrigins) {
                Number x = step.posX.get(index);
                Number y = step.posY.get(index);
                TXY txy = new TXY();
                txy.wave = step.wave;
                txy.x = (x.doubleValue() * letterWidth + padding) * coef;
                txy.y = y.doubleValue() * spacing * coef + originTop;
                if (arr.size() > 0) {
                    TXY txyPrev = arr.get(arr.size() - 1);
                    txyPrev.t = start;
                    double dx = txy.x - txyPrev.x;
                    double dy = txy.y - txyPrev.y;
                    double dist = (dx * dx + dy * dy);
                    // Squared distance; letters that move 1 px or less are left out so they don't
                    // dilute the average.
                    if (dist > 1) {
                        by += Math.sqrt(dist);
                        count++;
                    }
                }
                arr.add(txy);
                index++;
            }
            start += step.extraTime;
            // Travel time is the mean distance of the moving letters over the speed: moves of 150
            // and 450 px at coef 1 give 600 / (2 * 300) = 1 s. A step where nothing moves adds
            // only its extraTime.
            if (count > 0) {
                start += by / (count * defSpeed);
            }
        }
        // Each letter's final keyframe ends at the total duration.
        for (List<TXY> arr: letterOrigins) {
            if (arr.size() > 0) {
                TXY txyPrev = arr.get(arr.size() - 1);
                txyPrev.t = start;
            }
            // Drop keyframes that lie (almost) on a straight line in (t, x, y) between their neighbours
            for (int i = 1; i < arr.size() - 1; i++) {
                TXY t1 = arr.get(i - 1);
                TXY t2 = arr.get(i);
                TXY t3 = arr.get(i + 1);
                double x1 = t1.t - t2.t;
                double y1 = t1.x - t2.x;
                double z1 = t1.y - t2.y;
                double x2 = t2.t - t3.t;
                double y2 = t2.x - t3.x;
                double z2 = t2.y - t3.y;
                // Cross product of the two difference vectors; it is zero when they are parallel,
                // including a letter standing still across three keyframes. Its size also grows
                // with segment length, so the test is not purely on angle.
                double x3 = y1 * z2 - z1 * y2;
                double y3 = x1 * z2 - x2 * z1;
                double z3 = x1 * y2 - x2 * y1;
                double dist = x3 * x3 + y3 * y3 + z3 * z3;
                // Wave keyframes are kept even when collinear, because their bounce frames are
                // placed relative to their times.
                if (dist < 1 && t2.wave == 0) {
                    arr.remove(i);
                    // Steps back so the keyframe now at i is tested against its new neighbours.
                    i--;
                }
            }
        }

        // Same formula as in the constructor, here over the stored steps and punctuation; bounce
        // frames are placed in a window of this length ending at the wave keyframe's time.
        double waveDuration = WAVE_DURATION + (maxX - 1) * WAVE_TIME_STEP_PER_LETTER;
        Map<String, String> data = new HashMap<String, String>();
        data.put("device_width", String.format(Locale.ENGLISH, "%d", screenWidth));
        // Sizes are rounded to whole pixels by adding 0.5 before the cast.
        data.put("letter_width", String.format(Locale.ENGLISH, "%d", (int)(letterSize * coef + 0.5)));
        data.put("letter_height", String.format(Locale.ENGLISH, "%d", (int)(letterSize * coef + 0.5)));
        data.put("line_height", String.format(Locale.ENGLISH, "%d", (int)(letterSize * 0.9 * coef + 0.5)));
        data.put("font_size", String.format(Locale.ENGLISH, "%d", (int)(30 * coef + 0.5)));
        data.put("animation_duration", String.format(Locale.ENGLISH, "%f", start));
        StringBuilder cssStream = new StringBuilder();
        StringBuilder letterJsonStream = new StringBuilder();
        StringBuilder punctJsonStream = new StringBuilder();

        // Converts seconds to CSS percentages: an 8 s timeline gives 12.5 per second, so a
        // keyframe at 2 s sits at 25.00%.
        double percentPerSecond = 100 / start;
        // CSS is written once per prefix in dialects; JSON carries no prefix and is produced only
        // on the first pass.
        boolean shouldGenerateJson = true;
        String[] dialects = new String[]{"-webkit-"};
        int index;
        for (String p : dialects) {
            if (shouldGenerateJson) {
                letterJsonStream.append(String.format(Locale.ENGLISH, "{"));
            }
            for (int i = 0; i < letters.length(); i++) {
                cssStream.append(String.format(Locale.ENGLISH, "@%skeyframes fe%d{\n", p, i));
                if (shouldGenerateJson)
                    letterJsonStream.append(String.format(Locale.ENGLISH, "\"le%d\":[", i));
                List<TXY> arr = letterOrigins.get(i);
                for (TXY txy : arr) {
                    // A wave keyframe first gets four frames, rest, rise, dip and rest, starting
                    // wd seconds into its window. The delay uses the letter's column in the phrase
                    // being waved (intPos1 for wave 1, startSpacedX for wave 2), so a letter at
                    // column 3 starts 0.3 s in and settles 0.8 s in.
                    if (txy.wave != 0) {
                        double wd = txy.wave == 1 ? (intPos1.get(i).doubleValue() * WAVE_TIME_STEP_PER_LETTER) :
                                (startSpacedX.get(i).doubleValue() * WAVE_TIME_STEP_PER_LETTER);
                        double wd1 = wd + 0.165f;
                        double wd2 = wd + 0.335f;
                        double wd3 = wd + 0.5f;
                        double p1 = percentPerSecond * (txy.t - waveDuration + wd);
                        cssStream.append(String.format(Locale.ENGLISH, "%.2f%%{%stransform:translate(%.3fpx,%.3fpx);}\n", p1, p, txy.x, txy.y));
                        if (shouldGenerateJson)
                            letterJsonStream.append(String.format(Locale.ENGLISH, "[%.3f,%.3f,%.3f],", p1, txy.x, txy.y));
                        p1 = percentPerSecond * (txy.t - waveDuration + wd1);
                        // The cast truncates toward zero: at coef 1 the rise is (int) -29.5 = -29
                        // px and the dip (int) 12.5 = 12 px.
                        cssStream.append(String.format(Locale.ENGLISH, "%.2f%%{%stransform:translate(%.3fpx,%.3fpx);}\n", p1, p, txy.x, txy.y + (int) (-30 * coef + 0.5)));
                        if (shouldGenerateJson)
                            letterJsonStream.append(String.format(Locale.ENGLISH, "[%.3f,%.3f,%.3f],", p1, txy.x, txy.y + (int) (-30 * coef + 0.5)));
                        p1 = percentPerSecond * (txy.t - waveDuration + wd2);
                        cssStream.append(String.format(Locale.ENGLISH, "%.2f%%{%stransform:translate(%.3fpx,%.3fpx);}\n", p1, p, txy.x, txy.y + (int) (12 * coef + 0.5)));
                        if (shouldGenerateJson)
                            letterJsonStream.append(String.format(Locale.ENGLISH, "[%.3f,%.3f,%.3f],", p1, txy.x, txy.y + (int) (12 * coef + 0.5)));
                        p1 = percentPerSecond * (txy.t - waveDuration + wd3);
                        cssStream.append(String.format(Locale.ENGLISH, "%.2f%%{%stransform:translate(%.3fpx,%.3fpx);}\n", p1, p, txy.x, txy.y));
                        if (shouldGenerateJson)
                            letterJsonStream.append(String.format(Locale.ENGLISH, "[%.3f,%.3f,%.3f],", p1, txy.x, txy.y));
                    }
                    // Every keyframe, wave or not, then records its position at its own time.
                    double p1 = percentPerSecond * (txy.t);
                    cssStream.append(String.format(Locale.ENGLISH, "%.2f%%{%stransform:translate(%.3fpx,%.3fpx);}\n", p1, p, txy.x, txy.y));
                    if (shouldGenerateJson)
                        letterJsonStream.append(String.format(Locale.ENGLISH, "[%.3f,%.3f,%.3f],", p1, txy.x, txy.y));
                }
                // Letters start at left 0 and are placed only by translate.
                cssStream.append(String.format(Locale.ENGLISH, "}\n#le%d{%sanimation-name:fe%d;left:0px;}\n", i, p, i));
                // Drops the comma after the last frame so the array closes as valid JSON.
                if (shouldGenerateJson && letterJsonStream.charAt(letterJsonStream.length() - 1) == ',') {
                    letterJsonStream.deleteCharAt(letterJsonStream.length() - 1);
                }
                if (shouldGenerateJson)
                    letterJsonStream.append(String.format(Locale.ENGLISH, "],"));
            }
            if (shouldGenerateJson && letterJsonStream.charAt(letterJsonStream.length() - 1) == ',') {
                letterJsonStream.deleteCharAt(letterJsonStream.length() - 1);
            }
            if (shouldGenerateJson)
                letterJsonStream.append("}");


            // Punctuation JSON rows are [percent, opacity, vertical offset].
            if (shouldGenerateJson)
                punctJsonStream.append("{");
            // First-phrase marks are visible at the start, bounce from time zero with a delay from
            // their own column, fade out over SPAN_TIME after the wave window ends, and fade back
            // in during the last SPAN_TIME of the loop.
            for (int i = 0; i < punctPos1.size(); i++) {
                Number x = punctPos1.get(i);
                cssStream.append(String.format(Locale.ENGLISH, "@%skeyframes pa%d{\n", p, i));
                if (shouldGenerateJson)
                    punctJsonStream.append(String.format(Locale.ENGLISH, "\"pa%d\":[", i));
                double dx = 0.0;
                double p1;
                cssStream.append(String.format(Locale.ENGLISH, "0%%{opacity:1;%stransform:translateY(%.3fpx);}\n", p, dx));
                if (shouldGenerateJson)
                    punctJsonStream.append(String.format(Locale.ENGLISH, "[0,1,0.0],"));
                double wd = x.doubleValue() * WAVE_TIME_STEP_PER_LETTER;
                double wd1 = wd + 0.165f;
                double wd2 = wd + 0.335f;
                double wd3 = wd + 0.5f;

                p1 = percentPerSecond * (wd);
                cssStream.append(String.format(Locale.ENGLISH, "%.2f%%{opacity:1;%stransform:translateY(%.3fpx);}\n", p1, p, dx));
                if (shouldGenerateJson)
                    punctJsonStream.append(String.format(Locale.ENGLISH, "[%.3f,1,%.3f],", p1, dx));
                // Unlike the letter offsets these are not cast, so at coef 1 the rise is -29.5 px
                // and the dip 12.5 px.
                dx = -30 * coef + 0.5;
                p1 = percentPerSecond * (wd1);
                cssStream.append(String.format(Locale.ENGLISH, "%.2f%%{opacity:1;%stransform:translateY(%.3fpx);}\n", p1, p, dx));
                if (shouldGenerateJson)
                    punctJsonStream.append(String.format(Locale.ENGLISH, "[%.3f,1,%.3f],", p1, dx));
                dx = 12 * coef + 0.5;
                p1 = percentPerSecond * (wd2);
                cssStream.append(String.format(Locale.ENGLISH, "%.2f%%{opacity:1;%stransform:translateY(%.3fpx);}\n", p1, p, dx));
                if (shouldGenerateJson)
                    punctJsonStream.append(String.format(Locale.ENGLISH, "[%.3f,1,%.3f],", p1, dx));
                dx = 0.0;
                p1 = percentPerSecond * (wd3);
                cssStream.append(String.format(Locale.ENGLISH, "%.2f%%{opacity:1;%stransform:translateY(%.3fpx);}\n", p1, p, dx));
                if (shouldGenerateJson)
                    punctJsonStream.append(String.format(Locale.ENGLISH, "[%.3f,1,%.3f],", p1, dx));
                p1 = percentPerSecond * (waveDuration);
                cssStream.append(String.format(Locale.ENGLISH, "%.2f%%{opacity:1;%stransform:translateY(%.3fpx);}\n", p1, p, dx));
                if (shouldGenerateJson)
                    punctJsonStream.append(String.format(Locale.ENGLISH, "[%.2f,1,0.0],", p1));
                p1 = percentPerSecond * (waveDuration + SPAN_TIME);
                cssStream.append(String.format(Locale.ENGLISH, "%.2f%%{opacity:0;%stransform:translateY(%.3fpx);}\n", p1, p, dx));
                if (shouldGenerateJson)
                    punctJsonStream.append(String.format(Locale.ENGLISH, "[%.2f,0,0.0],", p1));
                p1 = 100 - SPAN_TIME * percentPerSecond;
                cssStream.append(String.format(Locale.ENGLISH, "%.2f%%{opacity:0;%stransform:translateY(%.3fpx);}\n", p1, p, dx));
                if (shouldGenerateJson)
                    punctJsonStream.append(String.format(Locale.ENGLISH, "[%.2f,0,0.0],", p1));
                cssStream.append(String.format(Locale.ENGLISH, "100%%{opacity:1;%stransform:translateY(%.3fpx);}\n", p, dx));
                if (shouldGenerateJson)
                    punctJsonStream.append(String.format(Locale.ENGLISH, "[100,1,0.0]"));
                cssStream.append(String.format(Locale.ENGLISH, "}\n#p%d{%sanimation-name:pa%d;}\n", i, p, i));
                if (shouldGenerateJson)
                    punctJsonStream.append("],");
            }

            for (int i = 0; i < punctPos2.size(); i++) {
                Number x = punctPos2.get(i);
                // Ids continue after the first group: with 2 first-phrase marks, the first
                // second-phrase mark is pa2 and #p2.
                cssStream.append(String.format(Locale.ENGLISH, "@%skeyframes pa%d{\n", p, punctPos1.size() + i));
                if (shouldGenerateJson)
                    punctJsonStream.append(String.format(Locale.ENGLISH, "\"pa%d\":[", punctPos1.size() + i));
                double dx = 0.0;
                double p1;
                cssStream.append(String.format(Locale.ENGLISH, "0%%{opacity:0;%stransform:translateY(%.3fpx);}\n", p, dx));
                if (shouldGenerateJson)
                    punctJsonStream.append(String.format(Locale.ENGLISH, "[0,0,0.0],"));
                // Second-phrase marks are timed from the midpoint start/2: they fade in over the
                // SPAN_TIME before it, bounce after it, hold until the wave window ends, then fade
                // out and stay hidden to the end.
                p1 = percentPerSecond * ((start / 2) - SPAN_TIME);
                cssStream.append(String.format(Locale.ENGLISH, "%.2f%%{opacity:0;%stransform:translateY(%.3fpx);}\n", p1, p, dx));
                if (shouldGenerateJson)
                    punctJsonStream.append(String.format(Locale.ENGLISH, "[%.2f,0,0.0],", p1));
                p1 = percentPerSecond * ((start / 2) - 0.0);
                cssStream.append(String.format(Locale.ENGLISH, "%.2f%%{opacity:1;%stransform:translateY(%.3fpx);}\n", p1, p, dx));
                if (shouldGenerateJson)
                    punctJsonStream.append(String.format(Locale.ENGLISH, "[%.2f,1,0.0],", p1));
                double wd = x.doubleValue() * WAVE_TIME_STEP_PER_LETTER;
                double wd1 = wd + 0.165f;
                double wd2 = wd + 0.335f;
                double wd3 = wd + 0.5f;
                p1 = percentPerSecond * ((start / 2) + wd);
                cssStream.append(String.format(Locale.ENGLISH, "%.2f%%{opacity:1;%stransform:translateY(%.3fpx);}\n", p1, p, dx));
                if (shouldGenerateJson)
                    punctJsonStream.append(String.format(Locale.ENGLISH, "[%.3f,1,%.3f],", p1, dx));
                dx = -30 * coef + 0.5;
                p1 = percentPerSecond * ((start / 2) + wd1);
                cssStream.append(String.format(Locale.ENGLISH, "%.2f%%{opacity:1;%stransform:translateY(%.3fpx);}\n", p1, p, dx));
                if (shouldGenerateJson)
                    punctJsonStream.append(String.format(Locale.ENGLISH, "[%.3f,1,%.3f],", p1, dx));
                dx = 12 * coef + 0.5;
                p1 = percentPerSecond * ((start / 2) + wd2);
                cssStream.append(String.format(Locale.ENGLISH, "%.2f%%{opacity:1;%stransform:translateY(%.3fpx);}\n", p1, p, dx));
                if (shouldGenerateJson)
                    punctJsonStream.append(String.format(Locale.ENGLISH, "[%.3f,1,%.3f],", p1, dx));
                dx = 0.0;
                p1 = percentPerSecond * ((start / 2) + wd3);
                cssStream.append(String.format(Locale.ENGLISH, "%.2f%%{opacity:1;%stransform:translateY(%.3fpx);}\n", p1, p, dx));
                if (shouldGenerateJson)
                    punctJsonStream.append(String.format(Locale.ENGLISH, "[%.3f,1,%.3f],", p1, dx));
                p1 = percentPerSecond * ((start / 2) + waveDuration);
                cssStream.append(String.format(Locale.ENGLISH, "%.2f%%{opacity:1;%stransform:translateY(%.3fpx);}\n", p1, p, dx));
                if (shouldGenerateJson)
                    punctJsonStream.append(String.format(Locale.ENGLISH, "[%.2f,1,0.0],", p1));
                p1 = percentPerSecond * ((start / 2) + waveDuration + SPAN_TIME);
                cssStream.append(String.format(Locale.ENGLISH, "%.2f%%{opacity:0;%stransform:translateY(%.3fpx);}\n", p1, p, dx));
                if (shouldGenerateJson)
                    punctJsonStream.append(String.format(Locale.ENGLISH, "[%.2f,0,0.0],", p1));
                cssStream.append(String.format(Locale.ENGLISH, "100%%{opacity:0;%stransform:translateY(%.3fpx);}\n", p, dx));
                if (shouldGenerateJson)
                    punctJsonStream.append(String.format(Locale.ENGLISH, "[100,0,0.0]"));
                cssStream.append(String.format(Locale.ENGLISH, "}\n#p%d{%sanimation-name:pa%d;}\n", punctPos1.size() + i, p, punctPos1.size() + i));
                if (shouldGenerateJson)
                    punctJsonStream.append("],");
            }

            // Removes the comma after the last punctuation array; with no punctuation in either
            // phrase the object is just {}.
            if (shouldGenerateJson && punctJsonStream.charAt(punctJsonStream.length() - 1) == ',') {
                punctJsonStream.deleteCharAt(punctJsonStream.length() - 1);
            }
            if (shouldGenerateJson)
                punctJsonStream.append("}");
            shouldGenerateJson = false;
        }

        data.put("css_animation", cssStream.toString());
        data.put("letters_animation", letterJsonStream.toString());
        data.put("p_animation", punctJsonStream.toString());

        StringBuilder htmlStream = new StringBuilder();
        index = 0;
        // Each mark sits on the tile row at its rescaled column, with the same padding and scale
        // as the letters; ids match the #p rules above.
        for (Double p : punctPos1) {
            // punctStr1 and punctPos1 were built in parallel, one character per position, so index
            // selects the matching mark.
            String c = punctStr1.substring(index, 1 + index);
            double top = originTop;
            double left = (p * letterWidth + padding) * coef;
            htmlStream.append(String.format(Locale.ENGLISH, "<div class=\"punct\" id=\"p%d\" style=\"top:%.3fpx;left:%.3fpx\">%s</div>", index, top, left, c));
            index++;
        }
        index = 0;
        for (Double p : punctPos2) {
            String c = punctStr2.substring(index, 1 + index);
            double top = originTop;
            double left = (p * letterWidth + padding) * coef;
            htmlStream.append(String.format(Locale.ENGLISH, "<div class=\"punct\" id=\"p%d\" style=\"top:%.3fpx;left:%.3fpx\">%s</div>", punctPos1.size() + index, top, left, c));
            index++;
        }
        data.put("puncts_block", htmlStream.toString());

        htmlStream = new StringBuilder();
        // One div per letter, with id le{i} matching the CSS rule and JSON key for letter i.
        for (int i = 0; i < letters.length(); i++) {
            String c = letters.substring(i, 1 + i);
            htmlStream.append(String.format(Locale.ENGLISH, "<div class=\"letter\" id=\"le%d\">%s</div>", i, c));
        }
        data.put("letters_block", htmlStream.toString());
        return data;
    }

    /**
     * Collects the word characters of in with their indices, divided by k = length / letter count,
     * and stores k in coef[i]. For "AB, C": letters ABC at 0, 1, 4, k = 5/3, positions 0, 0.6,
     * 2.4.
     */
    protected String filterString(String in, List<Double> posX, double[] coef, int i) {
        StringBuilder result = new StringBuilder();
        // Without the UNICODE_CHARACTER_CLASS flag, \w matches only ASCII letters, digits and
        // underscore; any other letter is picked up by punctuationInString instead.
        Pattern r = Pattern.compile("\\w");
        Matcher m = r.matcher(in);
        while (m.find()) {
            result.append(m.group(0));
            posX.add(Double.valueOf(m.start(0)));
        }
        double k = ((double) in.length()) / result.length();
        for (int j = 0; j < posX.size(); j++) {
            double val = posX.get(j);
            posX.set(j, val / k);
        }
        coef[i] = k;
        return result.toString();
    }

    /**
     * Collects characters that are neither word characters nor whitespace, dividing their indices
     * by the same ratio as the phrase's letters so both share one scale: in "AB, C" the comma at 2
     * becomes 1.2.
     */
    protected String punctuationInString(String in, List<Double> posX, double coef) {
        StringBuilder result = new StringBuilder();
        // Intersection of \W and \S, matching one non-word, non-space character at a time.
        Pattern r = Pattern.compile("[[\\W]&&[\\S]]");
        Matcher m = r.matcher(in);
        while (m.find()) {
            result.append(m.group(0));
            posX.add(Double.valueOf(m.start(0) / coef));
        }
        return result.toString();
    }
}
